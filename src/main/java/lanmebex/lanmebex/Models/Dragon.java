/*
 * Wraps one live-result JSON answer and reads its prize groups and draw date on demand. A body
 * that does not parse becomes an empty object, so every getter then returns null instead of
 * throwing.
 */
package lanmebex.lanmebex.Models;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One draw as the live-result server sends it, a JSON object:
 * {"DrawDate":"2026-12-15","1":["1234"],"2":["5678"],"3":["9012"],"P":[13 numbers],"C":[10 numbers]}.
 * A group or date that the answer lacks, or an answer that is not such an object, gives null.
 */
public class Dragon {

    private JSONObject draw;

    public Dragon(String body) {
        try {
            draw = new JSONObject(body);
        } catch (JSONException e) {
            Log.d("Dragon", "Not a draw: " + e);
            draw = new JSONObject();
        }
    }

    public String[] get_1() {
        return getGroup("1");
    }

    public String[] get_2() {
        return getGroup("2");
    }

    public String[] get_3() {
        return getGroup("3");
    }

    public String[] get_P() {
        return getGroup("P");
    }

    public String[] getC() {
        return getGroup("C");
    }

    public String getDrawDate() {
        // isNull covers both a missing key and a JSON null; any other value comes back in its
        // string form.
        return draw.isNull("DrawDate") ? null : draw.optString("DrawDate");
    }

    private String[] getGroup(String name) {
        // optJSONArray also gives null when the key holds something other than an array.
        JSONArray group = draw.optJSONArray(name);
        if (group == null) {
            return null;
        }
        // Entries are copied as text in order; an empty array gives a zero-length result, not
        // null.
        String[] values = new String[group.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = group.optString(i);
        }
        return values;
    }
}
