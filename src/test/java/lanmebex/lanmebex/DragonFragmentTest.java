/*
 * Robolectric tests of the live-results screen against a MockWebServer bound to the live-result
 * host and port. The dispatcher records every request and answers from the draws map and
 * liveStatus, so each test sets the server's answers before acting. open starts
 * MainBottomNavActivity, which lands on the results tab's DragonFragment, then stops polling so
 * only explicit refreshes and readyTimer reach the server. Cells are found by id names built at
 * runtime, and media players are captured as they are made so sounds can be counted.
 */
package lanmebex.lanmebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimationHandler;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import lanmebex.lanmebex.Fragments2.DragonFragment;
import lanmebex.lanmebex.Fragments2.HitAnalyticPopup;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Live results: DragonFragment asks the live-result server (a MockWebServer on its address) and
 * shows, refreshes, flashes, polls, shares and opens hits.
 */
@RunWith(RobolectricTestRunner.class)
public class DragonFragmentTest {

    /**
     * Computed once when the class loads, in the format that the date field and the date label
     * use.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

    /**
     * Keyed by the request's date field; concurrent because the dispatcher reads it on the
     * server's thread while tests write it.
     */
    private final Map<String, String> draws = new ConcurrentHashMap<>();
    /**
     * Filled from the server thread; tests poll it with a timeout.
     */
    private final BlockingQueue<RecordedRequest> requests = new LinkedBlockingQueue<>();
    /**
     * Volatile so the dispatcher thread sees a status that a test sets.
     */
    private volatile int liveStatus = 200;
    /**
     * Filled by the create listener; its size is the number of sounds played.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    private Application context;
    private MockWebServer server;
    private ActivityController<MainBottomNavActivity> controller;
    private MainBottomNavActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                if (request.getPath().equals("/live/hit")) {
                    String number = TestSupport.formOf(request).get("number");
                    // Only "1234" has hits: two lines with a trailing newline, which the popup
                    // trims. Any other number gets an empty body.
                    return new MockResponse().setBody(number.equals("1234") ? "2026-12-13 1st\n2026-12-14 2nd\n" : "");
                }
                // An unknown date answers "{}", a valid object with no groups, so every cell shows
                // a placeholder.
                String draw = draws.get(TestSupport.formOf(request).get("date"));
                // liveStatus applies only to draw requests; hit requests always get 200.
                return new MockResponse().setResponseCode(liveStatus).setBody(draw == null ? "{}" : draw);
            }
        });
        // Starting fails if this port is already taken.
        server.start(InetAddress.getByName("127.0.0.1"), 18765);

        context = RuntimeEnvironment.getApplication();
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Registers the default notification sound as a known source of 500 ms with no preparation
        // delay, so ShadowMediaPlayer can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, notification), new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The flag is static and one test turns it off, so it is reset before each test.
        MainBottomNavActivity.isGSoundOn = true;
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // DragonFragment keeps its timer in a static field, so polling is stopped here as well as
        // in open.
        TestSupport.stopPolling();
        server.shutdown();
    }

    /** A draw whose cells are the prefix and their place: first 1..3, then specials and consolations. */
    private static String draw(String date, String prefix) {
        // With prefix "12", the cells are "1201" to "1203", specials "1211" to "1223" and
        // consolations "1231" to "1240".
        StringBuilder json = new StringBuilder("{\"DrawDate\":\"" + date + "\"");
        json.append(",\"1\":[\"").append(prefix).append("01\"],\"2\":[\"").append(prefix).append("02\"],\"3\":[\"").append(prefix).append("03\"]");
        json.append(",\"P\":[");
        for (int i = 1; i <= 13; i++) {
            json.append(i > 1 ? "," : "").append("\"").append(prefix).append(10 + i).append("\"");
        }
        json.append("],\"C\":[");
        for (int i = 1; i <= 10; i++) {
            json.append(i > 1 ? "," : "").append("\"").append(prefix).append(30 + i).append("\"");
        }
        return json.append("]}").toString();
    }

    private void open() throws Exception {
        // setup runs the lifecycle through resume, which opens the results tab and sends the first
        // draw request.
        controller = Robolectric.buildActivity(MainBottomNavActivity.class).setup();
        activity = controller.get();
        // Stops automatic polling at once, so only the test's own refreshes ask the server.
        TestSupport.stopPolling();
    }

    private String text(String name) {
        return ((TextView) view("txt_" + name)).getText().toString();
    }

    private View view(String name) {
        // Ids are resolved by name at runtime, so a name such as "txt_m_p_5" must exist in the
        // layout.
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private int background(String name) {
        // Expects each cell's background to be a ColorDrawable, so colours compare as ints.
        return ((ColorDrawable) view("view_" + name).getBackground()).getColor();
    }

    private void waitForCell(String name, String value) throws Exception {
        TestSupport.idleUntil(() -> text(name).equals(value));
    }

    private DragonFragment dragon() {
        Fragment results = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // Goes through both fragment managers: main_container holds SingleRFragment, and its child
        // container holds DragonFragment.
        return (DragonFragment) results.getChildFragmentManager().findFragmentById(R.id.single_r_container);
    }

    private static void assertSigned(Map<String, String> form) throws Exception {
        // Recomputes the hash from the sent time and the live-result key and compares it with the
        // sent md5.
        assertEquals(TestSupport.md5("lanmebex-live-result-key." + form.get("unixtime")), form.get("md5"));
    }

    @Test
    public void openingShowsTheSelectedDatesDraw() throws Exception {
        draws.put(TODAY, draw(TODAY, "12"));
        open();

        RecordedRequest request = requests.poll(5, TimeUnit.SECONDS);
        assertEquals("/live/result", request.getPath());
        Map<String, String> form = TestSupport.formOf(request);
        assertEquals(TODAY, form.get("date"));
        // The opening request asks with digit "H".
        assertEquals("H", form.get("digit"));
        assertSigned(form);

        // Waits for the asynchronous answer to reach the first cell before checking the rest.
        waitForCell("M_1", "1201");
        assertEquals(TODAY, ((TextView) activity.findViewById(R.id.txt_date_selected)).getText().toString());
        assertEquals("1202", text("M_2"));
        assertEquals("1203", text("M_3"));
        for (int i = 1; i <= 13; i++) {
            // Special i shows the prefix then 10+i: i=1 is "1211" and i=13 is "1223".
            assertEquals("12" + (10 + i), text("m_p_" + i));
        }
        for (int i = 1; i <= 10; i++) {
            assertEquals("12" + (30 + i), text("m_c_" + i));
        }
    }

    @Test
    public void pickingADateShowsItsDrawWithoutFlashing() throws Exception {
        draws.put("2026-12-13", draw("2026-12-13", "56"));
        open();
        // Opens the date picker; the helper then sets a past date in it.
        activity.findViewById(R.id.btn_calendar).performClick();
        TestSupport.pickDate(2026, Calendar.DECEMBER, 13);

        waitForCell("M_1", "5601");
        assertEquals("5640", text("m_c_10"));
        assertEquals("2026-12-13", ((TextView) activity.findViewById(R.id.txt_date_selected)).getText().toString());

        // The picked date's draw is a new baseline: the next refresh records it and flashes nothing.
        draws.put("2026-12-13", draw("2026-12-13", "57"));
        activity.findViewById(R.id.imgBtnRefresh).performClick();
        TestSupport.stepUntil(() -> text("M_1").equals("5701"));
        // White means no flash, even though M_1 changed from "5601" to "5701".
        assertEquals(activity.getColor(R.color.colorWhite), background("M_1"));
        assertTrue(players.isEmpty());
    }

    @Test
    public void refreshFlashesExactlyTheChangedCellsWithSoundWhenOn() throws Exception {
        draws.put(TODAY, draw(TODAY, "12"));
        open();
        waitForCell("M_1", "1201");

        // Changes one cell per group: "1202" is M_2, "1215" is special 5 (10+5) and "1240" is
        // consolation 10 (30+10).
        draws.put(TODAY, draw(TODAY, "12").replace("1202", "9902").replace("1215", "9915").replace("1240", "9940"));
        activity.findViewById(R.id.imgBtnRefresh).performClick();
        // The toast appears on the click, before any answer arrives.
        assertEquals("Refreshing the results…", ShadowToast.getTextOfLatestToast());
        TestSupport.stepUntil(() -> text("M_2").equals("9902"));

        int flash = activity.getColor(R.color.colorBgNewResult);
        int white = activity.getColor(R.color.colorWhite);
        List<String> flashed = new ArrayList<>();
        for (String name : new String[]{"M_1", "M_2", "M_3"}) {
            if (background(name) != white) {
                flashed.add(name);
            }
        }
        for (int i = 1; i <= 13; i++) {
            if (background("m_p_" + i) != white) {
                flashed.add("m_p_" + i);
            }
        }
        for (int i = 1; i <= 10; i++) {
            if (background("m_c_" + i) != white) {
                flashed.add("m_c_" + i);
            }
        }
        // Exactly the three changed cells flash, in screen order; all the others stay white.
        assertEquals("[M_2, m_p_5, m_c_10]", flashed.toString());
        assertEquals(flash, background("m_p_5"));
        // One started player per changed cell.
        assertEquals(3, players.size());
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        }

        MainBottomNavActivity.isGSoundOn = false;
        // This draw is built from the original, so the three cells changed last time revert as
        // well; with sound off, none of the changes adds a player.
        draws.put(TODAY, draw(TODAY, "12").replace("1201", "9901"));
        activity.findViewById(R.id.imgBtnRefresh).performClick();
        TestSupport.stepUntil(() -> text("M_1").equals("9901"));
        assertEquals(flash, background("M_1"));
        assertEquals(3, players.size());
    }

    @Test
    public void absentGroupsShowPlaceholdersThatOpenNothing() throws Exception {
        // The answer has no date, no third prize and no consolations, and "####" comes through as
        // received.
        draws.put(TODAY, "{\"1\":[\"4821\"],\"2\":[\"0937\"],\"P\":[\"####\",\"1234\"]}");
        open();
        waitForCell("M_1", "4821");
        // A missing group shows "...." in each of its cells.
        assertEquals("....", text("M_3"));
        assertEquals("####", text("m_p_1"));
        assertEquals("1234", text("m_p_2"));
        for (int i = 1; i <= 10; i++) {
            assertEquals("....", text("m_c_" + i));
        }
        // With no DrawDate in the answer, the label keeps the selected date.
        assertEquals(TODAY, ((TextView) activity.findViewById(R.id.txt_date_selected)).getText().toString());

        view("txt_M_3").performClick();
        view("txt_m_p_1").performClick();
        // Tapping a placeholder or "####" starts no activity.
        assertNull(shadowOf(context).getNextStartedActivity());

        // An answer other than 200 changes nothing, whatever its body.
        liveStatus = 500;
        draws.put(TODAY, draw(TODAY, "12"));
        // Counting first lets the wait tell when this refresh's request has reached the server.
        int asked = server.getRequestCount();
        activity.findViewById(R.id.imgBtnRefresh).performClick();
        TestSupport.idleUntil(() -> server.getRequestCount() > asked);
        // Half a second more of idling lets the callback run before the check that M_1 kept its
        // value.
        long settled = System.currentTimeMillis() + 500;
        TestSupport.idleUntil(() -> System.currentTimeMillis() > settled);
        assertEquals("4821", text("M_1"));
    }

    @Test
    public void autoUpdatePollsInsideItsWindowAndStops() throws Exception {
        open();
        DragonFragment dragon = dragon();
        View banner = activity.findViewById(R.id.layout_auto_update);
        assertEquals(View.GONE, banner.getVisibility());

        // A window from today's midnight to tomorrow's end holds now, whatever the hour.
        dragon.startTimerHour = 0;
        dragon.endTimerHour = 47;
        int asked = server.getRequestCount();
        // readyTimer starts the timer, whose run sends a draw request and shows the banner.
        dragon.readyTimer();
        TestSupport.idleUntil(() -> banner.getVisibility() == View.VISIBLE && server.getRequestCount() > asked);
        // Half a second on, the pulse has moved the banner off its first colour.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(activity.getColor(R.color.colorBgAutoUpdate) != ((ColorDrawable) banner.getBackground()).getColor());

        controller.pause();
        // Pausing clears the static timer at once; the banner hides a little later, hence the
        // wait.
        assertNull(DragonFragment.timerStart);
        TestSupport.idleUntil(() -> banner.getVisibility() == View.GONE);

        // Paused and resumed in the window, it pulses with one animator, not one more each run.
        for (int run = 0; run < 2; run++) {
            controller.resume();
            TestSupport.stepUntil(() -> banner.getVisibility() == View.VISIBLE);
            controller.pause();
        }
        // After two resume and pause rounds only one animator is registered, so a resume does not
        // add another pulse.
        assertEquals(1, AnimationHandler.getAnimationCount());

        // Resumed after the window's end, the timer's first run stops it and asks nothing.
        dragon.endTimerHour = -1;
        // Counted before the resume, so the check below can show that nothing was sent.
        int before = server.getRequestCount();
        controller.resume();
        TestSupport.idleUntil(() -> DragonFragment.timerStart == null);
        assertEquals(before, server.getRequestCount());
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void soundButtonFlipsTheFlagAndIcon() throws Exception {
        open();
        ImageButton sound = activity.findViewById(R.id.imgBtnSound);
        // getCreatedFromResId tells which drawable resource the button shows.
        assertEquals(R.drawable.icon_sound, shadowOf(sound.getDrawable()).getCreatedFromResId());

        // Each click flips the static flag and swaps the icon.
        sound.performClick();
        assertFalse(MainBottomNavActivity.isGSoundOn);
        assertEquals(R.drawable.icon_nosound, shadowOf(sound.getDrawable()).getCreatedFromResId());

        sound.performClick();
        assertTrue(MainBottomNavActivity.isGSoundOn);
        assertEquals(R.drawable.icon_sound, shadowOf(sound.getDrawable()).getCreatedFromResId());
    }

    /**
     * Native graphics give the saved PNG real pixels to read back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareOffersAPictureOfTheResultsWithTheBanner() throws Exception {
        open();
        View banner = activity.findViewById(R.id.banner_layout);
        activity.findViewById(R.id.btn_share).performClick();
        assertEquals("Sharing the results…", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, banner.getVisibility());

        // The activity starts the chooser, whose EXTRA_INTENT holds the send intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The Uri's authority is the package plus ".fileprovider", followed by the cache images
        // folder and the fixed file name.
        assertEquals("content://lanmebex.lanmebex.fileprovider/images/screenshot.png", uri.toString());
        byte[] png = Files.readAllBytes(new File(activity.getCacheDir(), "images/screenshot.png").toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
        View results = activity.findViewById(R.id.fullScreen_layout);
        // The picture has exactly the size of fullScreen_layout, so that is the view that was
        // drawn.
        assertEquals(results.getWidth(), picture.getWidth());
        assertEquals(results.getHeight(), picture.getHeight());
        int[] at = new int[2];
        banner.getLocationInWindow(at);
        int[] top = new int[2];
        results.getLocationInWindow(top);
        // The banner's offset from the results view, plus 2 pixels each way, lands inside the
        // banner; finding the banner colour there shows the banner is in the picture.
        assertEquals(activity.getColor(R.color.colorBanner), picture.getPixel(at[0] - top[0] + 2, at[1] - top[1] + 2));
    }

    @Test
    public void tappingANumberShowsWhereItHasHit() throws Exception {
        draws.put(TODAY, draw(TODAY, "12").replace("1201", "1234"));
        open();
        waitForCell("M_1", "1234");

        view("txt_M_1").performClick();
        Intent popup = shadowOf(context).getNextStartedActivity();
        assertEquals(HitAnalyticPopup.class.getName(), popup.getComponent().getClassName());
        assertEquals("1234", popup.getStringExtra("nNumber"));

        // Cleared so the queue holds only requests sent from here on.
        requests.clear();
        HitAnalyticPopup hits = Robolectric.buildActivity(HitAnalyticPopup.class, popup).setup().get();
        TextView list = hits.findViewById(R.id.txt_hit_list);
        // Waits until a callback has written something, either a result or an error.
        TestSupport.idleUntil(() -> list.getText().length() > 0);
        assertEquals("2026-12-13 1st\n2026-12-14 2nd", list.getText().toString());
        RecordedRequest request = requests.poll(5, TimeUnit.SECONDS);
        // Skips any draw requests that arrive in between until the hit request turns up.
        while (!request.getPath().equals("/live/hit")) {
            request = requests.poll(5, TimeUnit.SECONDS);
        }
        Map<String, String> form = TestSupport.formOf(request);
        assertEquals("1234", form.get("number"));
        assertSigned(form);

        // Reuses the intent with a number for which the server answers with an empty body.
        popup.putExtra("nNumber", "1202");
        HitAnalyticPopup none = Robolectric.buildActivity(HitAnalyticPopup.class, popup).setup().get();
        TextView noneList = none.findViewById(R.id.txt_hit_list);
        TestSupport.idleUntil(() -> noneList.getText().length() > 0);
        assertEquals("This number has no hits.", noneList.getText().toString());
    }
}
