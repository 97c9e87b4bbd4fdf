/*
 * Helpers shared by the tests, built around Robolectric's paused main looper. idleUntil and
 * stepUntil check a condition between looper runs, sleeping 20 ms up to 250 times. A condition
 * that waits on background work such as an HTTP answer therefore gets about five seconds of wall
 * time. pickDate acts on whatever DatePickerDialog was shown last, so a date button must be
 * clicked first. formOf and md5 rebuild what the app sent so tests can compare fields and
 * signatures, and stopPolling clears DragonFragment's static timer between tests.
 */
package lanmebex.lanmebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;

import lanmebex.lanmebex.Fragments2.DragonFragment;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.RecordedRequest;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;

/**
 * What the tests share: waiting on the main looper, picking a date, an MD5 of their own, and
 * stopping the results' polling timer.
 */
final class TestSupport {

    private TestSupport() {
    }

    /** Idles the main looper until the condition holds, for five seconds at the most. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250; i++) {
            // The condition is checked after each idle, so one that already holds still runs the
            // looper once; choose relies on this.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }

    /**
     * Runs the main looper's due tasks one at a time until the condition holds, for five seconds
     * at the most: it stops right after the task that made it hold, before the animation frames
     * that follow it.
     */
    static void stepUntil(Callable<Boolean> condition) throws Exception {
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        // i counts only idle sleeps, so the budget is 250 sleeps of 20 ms however many tasks run
        // between them.
        for (int i = 0; i < 250 && !condition.call(); ) {
            if (looper.isIdle()) {
                Thread.sleep(20);
                i++;
            } else {
                looper.runOneTask();
            }
        }
        // The loop can also end on the budget, so the condition is checked once more before
        // failing.
        if (!condition.call()) {
            throw new AssertionError("condition not met in time");
        }
    }

    /** Picks a date in the date picker dialog that is showing. */
    static void pickDate(int year, int month, int dayOfMonth) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, dayOfMonth);
        // Clicking the positive button fires the dialog's date-set listener, and the idle then
        // runs what that listener and the dismissal post.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fields of a form-encoded request. */
    static Map<String, String> formOf(RecordedRequest request) {
        // Prefixing a URL lets HttpUrl decode the body as its query, undoing percent and plus
        // escapes. clone() reads a copy so the recorded body stays readable. A name sent twice
        // keeps its first value.
        HttpUrl fields = HttpUrl.get("http://x/?" + request.getBody().clone().readUtf8());
        Map<String, String> form = new HashMap<>();
        for (String name : fields.queryParameterNames()) {
            form.put(name, fields.queryParameter(name));
        }
        return form;
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        // BigInteger drops leading zero bytes, so %032x pads the lower-case hex back to the full
        // 32 digits.
        return String.format("%032x", new BigInteger(1, digest));
    }

    static void stopPolling() {
        if (DragonFragment.timerStart != null) {
            DragonFragment.timerStart.cancel();
            DragonFragment.timerStart = null;
        }
    }
}
