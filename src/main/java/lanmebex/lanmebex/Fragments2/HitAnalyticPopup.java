/*
 * Looks up the hit history of the number passed in the intent and shows it in the dialog. onCreate
 * shows the number, signs one live-result request and enqueues it. A callback later writes the
 * answer or an error into txtHitList on the main thread, because ServiceGenerator posts every
 * callback to the main looper.
 */
package lanmebex.lanmebex.Fragments2;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import lanmebex.lanmebex.R;
import lanmebex.lanmebex.Services.LiveResultService;
import lanmebex.lanmebex.Utils.MD5EncodeHelper;
import lanmebex.lanmebex.Utils.ServiceGeneratorLiveResult;
import lanmebex.lanmebex.Utils.Utility;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A dialog that asks the live-result server where the number in "nNumber" has hit, and lists
 * the answer, one hit a line.
 */
public class HitAnalyticPopup extends Activity {

    /**
     * Assigned in onCreate before the request goes out, because both callbacks write into it.
     */
    TextView txtHitList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hit_analytic);

        String nNumber = getIntent().getStringExtra("nNumber");
        ((TextView) findViewById(R.id.txt_hit_number)).setText(nNumber);
        txtHitList = findViewById(R.id.txt_hit_list);

        // One time string goes into the hash and into the "unixtime" field, so the server can
        // rebuild the hash from what it receives.
        String unixTime = Utility.getUnixTime2();
        String md5endValue = MD5EncodeHelper.md5(Utility.getSecretKeyLiveResult() + "." + unixTime);

        LiveResultService liveResultService = ServiceGeneratorLiveResult.getLiveResultService(LiveResultService.class);
        liveResultService.onSearchHitAnalytic(nNumber, md5endValue, unixTime).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only exactly 200 counts as an answer; a 500, for example, shows the
                // response-code label followed by "500".
                if (response.code() == 200) {
                    try {
                        // trim drops the trailing newline, so "a\nb\n" shows as "a\nb"; a body of
                        // only whitespace counts as no hits.
                        String hits = response.body().string().trim();
                        txtHitList.setText(hits.isEmpty() ? getString(R.string.hit_none) : hits);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    txtHitList.setText(getString(R.string.toast_diff_respond_code) + response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d("HitAnalyticPopup", "Error: " + t);
                txtHitList.setText(getString(R.string.toast_fail_on_login_service) + t);
            }
        });
    }
}
