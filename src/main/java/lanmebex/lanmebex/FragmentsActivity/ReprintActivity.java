/*
 * Displays a back-office search result from the intent extras under a label naming the kind of
 * search.
 */
package lanmebex.lanmebex.FragmentsActivity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import lanmebex.lanmebex.R;

/**
 * Shows the back office's answer to a search: "response_body", under the name of the search
 * kind that "response_body_int" gives (1 to 6, in the spinner's order).
 */
public class ReprintActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_response);

        Bundle extras = getIntent().getExtras();
        // Started without extras, the activity shows the bare layout.
        if (extras == null) {
            return;
        }
        String[] choices = getResources().getStringArray(R.array.search_choices);
        // getInt gives 0 when the key is absent. Kind 1 selects choices[0], while 0 or a value
        // past the array leaves the kind label untouched.
        int kind = extras.getInt("response_body_int");
        if (kind >= 1 && kind <= choices.length) {
            ((TextView) findViewById(R.id.txt_response_kind)).setText(choices[kind - 1]);
        }
        ((TextView) findViewById(R.id.txt_response_body)).setText(extras.getString("response_body"));
    }
}
