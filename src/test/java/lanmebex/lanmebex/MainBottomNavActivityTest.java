/*
 * Launches the main activity under Robolectric and walks its bottom bar. It first checks the start
 * state: tab index 1, the Results title and the results views already laid out. It then clicks the
 * other two items in turn. Each click must swap the fragment in the main container, set the title
 * and update the static selected-tab index.
 */
package lanmebex.lanmebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import lanmebex.lanmebex.Fragments.DailyReportFragment;
import lanmebex.lanmebex.Fragments.ReprintFragment;
import lanmebex.lanmebex.Fragments2.SingleRFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: the launcher opens on Results and its bottom bar shows each tab's fragment.
 */
@RunWith(RobolectricTestRunner.class)
public class MainBottomNavActivityTest {

    private ActivityController<MainBottomNavActivity> controller;

    @After
    public void tearDown() {
        // Runs the launched activity to its destroyed state so the next test starts from a fresh
        // launch.
        controller.pause().stop().destroy();
    }

    @Test
    public void launcherOpensEveryTab() {
        controller = Robolectric.buildActivity(MainBottomNavActivity.class).setup();
        MainBottomNavActivity activity = controller.get();
        // setup() only takes the activity to resumed; work posted to the paused main looper, such
        // as fragment transactions, runs when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, MainBottomNavActivity.selectedBottomTab);
        // Launching also leaves a static index on SingleRFragment; 9 is the value the start state
        // must have there.
        assertEquals(9, SingleRFragment.selectedTab);
        assertEquals("Results", activity.getTitle().toString());
        assertTrue(activity.findViewById(R.id.txt_m_c_10).isShown());
        // The first result field must still hold its four-dot text right after launch.
        assertEquals("....", ((TextView) activity.findViewById(R.id.txt_M_1)).getText().toString());

        // Clicks go through the bottom bar's item views, and the looper is idled after each so the
        // fragment replacement has committed before the checks.
        activity.findViewById(R.id.nav_reprint).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, MainBottomNavActivity.selectedBottomTab);
        assertEquals("Reprint", activity.getTitle().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof ReprintFragment);
        assertTrue(activity.findViewById(R.id.spinner_choice).isShown());

        activity.findViewById(R.id.nav_daily_report).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, MainBottomNavActivity.selectedBottomTab);
        assertEquals("Daily report", activity.getTitle().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof DailyReportFragment);
        assertTrue(activity.findViewById(R.id.btnreprint).isShown());
        // The Results fragment's views leave the hierarchy once another tab replaces it, so
        // findViewById gives null rather than a hidden view.
        assertNull(activity.findViewById(R.id.txt_M_1));
    }
}
