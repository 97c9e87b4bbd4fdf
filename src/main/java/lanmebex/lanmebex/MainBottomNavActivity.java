/*
 * Launcher activity that switches its main container between three tab fragments. A click maps a
 * button id to a tab index, and showTab records it, highlights the matching button and replaces
 * the fragment. markTab relies on navButtons being in the same order as the TAB_ constants. The
 * public static fields are app-wide state that other screens read, such as the sound flag.
 */
package lanmebex.lanmebex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import lanmebex.lanmebex.Fragments.DailyReportFragment;
import lanmebex.lanmebex.Fragments.ReprintFragment;
import lanmebex.lanmebex.Fragments2.SingleRFragment;

import java.util.Date;

/**
 * The launcher. A bottom bar of three entries (Reprint, Results, Daily report) shows one tab's
 * fragment at a time in the container.
 */
public class MainBottomNavActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * These are indexes into navButtons and must match the order of the array built in onCreate.
     */
    private static final int TAB_REPRINT = 0;
    public static final int TAB_RESULTS = 1;
    private static final int TAB_DAILY_REPORT = 2;

    /**
     * Static, so the sound setting holds across screens and recreations for as long as the process
     * lives.
     */
    public static boolean isGSoundOn = true;
    public static Date mGSelectedDate = new Date();
    public static Date nGSelectedDate = new Date();
    /**
     * Static, so that after a recreation onCreate can re-highlight the tab whose fragment was
     * restored.
     */
    public static int selectedBottomTab = TAB_RESULTS;

    private Button[] navButtons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_bottom_nav);

        navButtons = new Button[]{
                findViewById(R.id.nav_reprint),
                findViewById(R.id.nav_results),
                findViewById(R.id.nav_daily_report)};
        for (Button navButton : navButtons) {
            navButton.setOnClickListener(this);
        }

        if (savedInstanceState == null) {
            // A fresh start resets both shared dates to now; a recreation keeps the dates already
            // chosen.
            mGSelectedDate = new Date();
            nGSelectedDate = new Date();
            showTab(TAB_RESULTS);
        } else {
            // The fragment manager restores the shown fragment itself, so only the buttons need
            // marking; calling showTab here would swap in a new instance.
            markTab(selectedBottomTab);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nav_reprint:
                showTab(TAB_REPRINT);
                break;
            case R.id.nav_results:
                showTab(TAB_RESULTS);
                break;
            case R.id.nav_daily_report:
                showTab(TAB_DAILY_REPORT);
                break;
        }
    }

    private void showTab(int tab) {
        selectedBottomTab = tab;
        markTab(tab);

        Fragment fragment;
        if (tab == TAB_REPRINT) {
            fragment = new ReprintFragment();
        } else if (tab == TAB_RESULTS) {
            fragment = new SingleRFragment();
        } else {
            fragment = new DailyReportFragment();
        }
        // A new fragment is made even when the current tab is tapped again, so its state starts
        // over.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
    }

    private void markTab(int tab) {
        for (int i = 0; i < navButtons.length; i++) {
            navButtons[i].setSelected(i == tab);
        }
    }
}
