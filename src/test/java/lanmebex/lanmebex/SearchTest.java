/*
 * Drives the Reprint and Daily report forms of the main activity against a MockWebServer. Each
 * test opens a form from the bottom bar, picks a search kind in the spinner, fills fields or picks
 * dates and taps search. It then reads the POST that reached the server and the activity started
 * with the answer. setUp writes the mock's URL into the "settings" preferences, so every search
 * lands there, and refusal tests check that the request count stays at zero. Both forms share the
 * same view ids, so most tests loop over FORMS and expect identical behavior.
 */
package lanmebex.lanmebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import lanmebex.lanmebex.FragmentsActivity.DailyReportActivity;
import lanmebex.lanmebex.FragmentsActivity.ReprintActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Reprint and Daily report: the forms build the back office's request, open the answer, and
 * refuse what they check.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * The two bottom-bar items whose forms share one set of view ids; looping tests run the same
     * steps on each.
     */
    private static final int[] FORMS = {R.id.nav_reprint, R.id.nav_daily_report};

    private MockWebServer server;
    private ActivityController<MainBottomNavActivity> controller;
    private MainBottomNavActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        controller = Robolectric.buildActivity(MainBottomNavActivity.class).setup();
        activity = controller.get();
        // The URL is stored only after launch, so these tests rely on the app reading base_url
        // when a search is sent; takeForm expects the request at this path followed by "search".
        setting("base_url", server.url("/backoffice/").toString());
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        // Cancels the static timer that outlives the destroyed activity, before the server it may
        // call is shut down.
        TestSupport.stopPolling();
        server.shutdown();
    }

    private void setting(String key, String value) {
        // commit() writes synchronously, so the value is in place before the next click reads it;
        // apply() would write in the background.
        activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    private void openForm(int navId) throws Exception {
        activity.findViewById(navId).performClick();
        // The search button id marks a loaded form, so waiting for it covers the fragment
        // transaction that the click schedules.
        TestSupport.idleUntil(() -> activity.findViewById(R.id.btnreprint) != null);
    }

    /** Touches the spinner, then picks. No view holds the focus: getCurrentFocus() is null. */
    private void choose(int position) throws Exception {
        Spinner spinner = activity.findViewById(R.id.spinner_choice);
        // A down followed by a cancel delivers a touch without a click, so no dropdown opens, and
        // the selection below comes after a touch.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        spinner.setSelection(position);
        // An always-true condition runs the looper once, so work the selection posts has run
        // before fields are typed.
        TestSupport.idleUntil(() -> true);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void search() {
        activity.findViewById(R.id.btnreprint).performClick();
    }

    private Map<String, String> takeForm() throws Exception {
        // Waits at most five seconds. On a timeout takeRequest gives null, and the test then fails
        // on getPath.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/backoffice/search", request.getPath());
        return TestSupport.formOf(request);
    }

    private Intent nextStartedActivity() throws Exception {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the first non-null one is kept.
        // The answer arrives asynchronously, so the looper is idled until the start is recorded.
        TestSupport.idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private void waitForToast(String start) throws Exception {
        // Reset first so an earlier toast can't end the wait; only a toast starting with the
        // prefix does, which lets callers match messages that end in server details.
        ShadowToast.reset();
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith(start));
    }

    private static String today(String pattern) {
        // Locale.US keeps the digits ASCII whatever the default locale is.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    private static void assertSignedByAgent01(Map<String, String> form) throws Exception {
        // The expected password is the MD5 of three parts joined by dots: the agent's hashed
        // password, the request's own unixtime and the shared key. Using the sent unixtime makes
        // the check hold for whatever time the app used. setUp stores no agent, so agent01 and its
        // password are what the app sends on its own.
        String hashed = TestSupport.md5("secret01");
        assertEquals(TestSupport.md5(hashed + "." + form.get("unixtime") + ".lanmebex-backoffice-key"), form.get("password"));
        assertEquals("agent01", form.get("userid"));
        assertEquals("1.0", form.get("version"));
    }

    @Test
    public void reprintSearchOpensTheAnswer() throws Exception {
        server.enqueue(new MockResponse().setBody("2026-12-14 #1004 bid 500104 4321 0123456789 RM 20.00\n"));
        openForm(R.id.nav_reprint);
        // Position 2 is the id-range kind on today's date. With ids 1004 and 1006 and the default
        // format 1 (ddMMyyyy), ids becomes "D" plus today plus "+,1004*1006".
        choose(2);
        type(R.id.ed_id_1, "1004");
        type(R.id.ed_id_2, "1006");
        search();

        Map<String, String> form = takeForm();
        assertSignedByAgent01(form);
        assertEquals("1", form.get("format"));
        assertEquals("reprint", form.get("type"));
        assertEquals("D" + today("ddMMyyyy") + "+,1004*1006", form.get("ids"));

        Intent started = nextStartedActivity();
        assertEquals(ReprintActivity.class.getName(), started.getComponent().getClassName());
        // The extra is the spinner position plus one: position 2 gives 3 here.
        // eachKindBuildsItsIds finds 2 to 6 for positions 1 to 5, and the answer activity labels
        // kind 3 "ID".
        assertEquals(3, started.getIntExtra("response_body_int", 0));
        ReprintActivity answer = Robolectric.buildActivity(ReprintActivity.class, started).setup().get();
        assertEquals("ID", ((TextView) answer.findViewById(R.id.txt_response_kind)).getText().toString());
        assertTrue(((TextView) answer.findViewById(R.id.txt_response_body)).getText().toString().contains("#1004 bid 500104"));
        // Once the answer has come, the search button shows its "Search" label again.
        assertEquals("Search", ((TextView) activity.findViewById(R.id.btnreprint)).getText().toString());
    }

    @Test
    public void dailyReportSearchOpensTheAnswer() throws Exception {
        server.enqueue(new MockResponse().setBody("2026-12-14 3 tickets RM 33.00\nTotal 3 tickets RM 33.00\n"));
        openForm(R.id.nav_daily_report);
        // No spinner touch here. The default kind sends the bare "D", which the daily report
        // activity labels "Nearest", and the extra is 1: default position 0 plus one.
        search();

        Map<String, String> form = takeForm();
        assertSignedByAgent01(form);
        assertEquals("dailyreport", form.get("type"));
        assertEquals("D", form.get("ids"));

        Intent started = nextStartedActivity();
        assertEquals(DailyReportActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("response_body_int", 0));
        DailyReportActivity answer = Robolectric.buildActivity(DailyReportActivity.class, started).setup().get();
        assertEquals("Daily report", answer.getTitle().toString());
        assertEquals("Nearest", ((TextView) answer.findViewById(R.id.txt_response_kind)).getText().toString());
        assertTrue(((TextView) answer.findViewById(R.id.txt_response_body)).getText().toString().contains("Total 3 tickets"));
    }

    /** Each kind's "ids" in format 2 (yyyyMMdd), on both forms. */
    @Test
    public void eachKindBuildsItsIds() throws Exception {
        // Format 2 turns every date in ids into yyyyMMdd. It is stored as an int, while base_url
        // is a string, both in "settings".
        activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("format", 2).commit();
        for (int nav : FORMS) {
            openForm(nav);

            choose(1);
            activity.findViewById(R.id.btn_date_picker_from).performClick();
            TestSupport.pickDate(2026, Calendar.DECEMBER, 13);
            activity.findViewById(R.id.btn_date_picker_to).performClick();
            TestSupport.pickDate(2026, Calendar.DECEMBER, 14);
            // Position 1 is a date range: from 13 and to 14 December 2026 give D20261213*20261214.
            assertIds("D20261213*20261214", 2);

            choose(2);
            type(R.id.ed_id_1, "1004");
            type(R.id.ed_id_2, "");
            // An empty second id drops the "*" part, leaving a single id on today's date.
            assertIds("D" + today("yyyyMMdd") + "+,1004", 3);

            choose(3);
            type(R.id.txt_selected_bid, "500104");
            assertIds("500104", 4);
            // A bid goes out bare, with no D prefix, and the bid field is cleared once the search
            // is sent.
            assertEquals("", ((EditText) activity.findViewById(R.id.txt_selected_bid)).getText().toString());

            choose(4);
            activity.findViewById(R.id.btn_date_picker).performClick();
            TestSupport.pickDate(2026, Calendar.DECEMBER, 14);
            type(R.id.txt_selected_number, "1234");
            // The number kind carries the date picked with btn_date_picker. The phone kind below
            // sends that same date without picking again.
            assertIds("D20261214+1234", 5);

            choose(5);
            type(R.id.txt_selected_phone, "0123456789");
            assertIds("D20261214+0123456789", 6);
        }
    }

    private void assertIds(String ids, int kind) throws Exception {
        // Each call queues its own answer. The final check both verifies the kind and drains the
        // started intent, so the next call sees a fresh one.
        server.enqueue(new MockResponse().setBody("ok"));
        search();
        Map<String, String> form = takeForm();
        assertEquals("2", form.get("format"));
        assertEquals(ids, form.get("ids"));
        assertEquals(kind, nextStartedActivity().getIntExtra("response_body_int", 0));
    }

    @Test
    public void emptyFieldsAreRefused() throws Exception {
        for (int nav : FORMS) {
            openForm(nav);
            // Each pair is a spinner position and the field that kind requires. A single space
            // must count as empty, and ed_id_2 is filled each time so that only the required field
            // is blank.
            int[][] kindAndField = {{2, R.id.ed_id_1}, {3, R.id.txt_selected_bid}, {4, R.id.txt_selected_number}, {5, R.id.txt_selected_phone}};
            for (int[] kind : kindAndField) {
                choose(kind[0]);
                type(kind[1], " ");
                type(R.id.ed_id_2, "1006");
                ShadowToast.reset();
                // The refusal is synchronous: with no looper idling, the toast is already there,
                // the button stays enabled and the progress bar stays gone.
                search();
                assertEquals("Please fill in the field", ShadowToast.getTextOfLatestToast());
                assertTrue(activity.findViewById(R.id.btnreprint).isEnabled());
                assertEquals(View.GONE, activity.findViewById(R.id.progressBarMain).getVisibility());
            }
        }
        // Across all eight refusals on both forms, no request may reach the server.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void fromDateAfterToDateIsRefusedUntilMended() throws Exception {
        // Tomorrow is later than the to date the form starts with, so picking it as the from date
        // must be refused.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        int requests = 0;
        for (int nav : FORMS) {
            openForm(nav);
            choose(1);
            activity.findViewById(R.id.btn_date_picker_from).performClick();
            TestSupport.pickDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
            // The refusal toasts as soon as the date is picked, and again when search is tapped.
            assertEquals("The from date must not be after the to date", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
            search();
            assertEquals("The from date must not be after the to date", ShadowToast.getTextOfLatestToast());
            // requests counts the searches sent in earlier rounds of the loop, since the server's
            // count covers the whole test.
            assertEquals(requests, server.getRequestCount());

            activity.findViewById(R.id.btn_date_picker_to).performClick();
            TestSupport.pickDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
            server.enqueue(new MockResponse().setBody("ok"));
            search();
            String day = new SimpleDateFormat("ddMMyyyy", Locale.US).format(tomorrow.getTime());
            // With both dates on tomorrow the range is accepted; the default format 1 writes it as
            // ddMMyyyy.
            assertEquals("D" + day + "*" + day, takeForm().get("ids"));
            // Drains the started intent so it can't be mistaken for the next form's answer.
            nextStartedActivity();
            requests++;
        }
    }

    @Test
    public void anAnswerAfterLeavingTheFormIsDropped() throws Exception {
        int[] leaveTo = {R.id.nav_daily_report, R.id.nav_reprint};
        for (int i = 0; i < FORMS.length; i++) {
            openForm(FORMS[i]);
            // The headers are held back 500 ms, so the answer is still pending when the test
            // switches tab.
            server.enqueue(new MockResponse().setBody("ok").setHeadersDelay(500, TimeUnit.MILLISECONDS));
            search();
            takeForm();
            // leaveTo pairs each form with the other one, so the form that sent the search is
            // replaced before its answer lands.
            activity.findViewById(leaveTo[i]).performClick();
            // 1.5 s leaves the delayed answer time to arrive and be handled; no activity may be
            // started for it.
            long answered = System.currentTimeMillis() + 1500;
            TestSupport.idleUntil(() -> System.currentTimeMillis() > answered);
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void offlineIsRefused() throws Exception {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the form must refuse before sending, toasting at once.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        for (int nav : FORMS) {
            openForm(nav);
            ShadowToast.reset();
            search();
            assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void refusalsAndFailuresAreShown() throws Exception {
        for (int nav : FORMS) {
            openForm(nav);
            // The body is not checked; waitForToast matches only the toast's start, and no answer
            // activity may follow.
            server.enqueue(new MockResponse().setResponseCode(401).setBody("wrong agent or password"));
            search();
            waitForToast("The server answered with code 401");
            assertTrue(activity.findViewById(R.id.btnreprint).isEnabled());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        // Nothing normally listens on port 1 of the loopback address, so the request fails with a
        // ConnectException instead of an HTTP status.
        setting("base_url", "http://127.0.0.1:1/backoffice/");
        for (int nav : FORMS) {
            openForm(nav);
            search();
            // This is checked before any idling: the button is disabled as soon as the search
            // starts, and enabled again once the failure toast shows.
            assertFalse(activity.findViewById(R.id.btnreprint).isEnabled());
            waitForToast("Could not reach the server: java.net.ConnectException");
            assertTrue(activity.findViewById(R.id.btnreprint).isEnabled());
        }
    }
}
