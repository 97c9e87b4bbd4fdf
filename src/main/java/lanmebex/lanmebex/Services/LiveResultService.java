/*
 * Retrofit description of the live-result server's two form-encoded POST calls; each returns the
 * raw body for the caller to read.
 */
package lanmebex.lanmebex.Services;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The live-result server. Each request is signed with the MD5 of the live-result key, ".", and
 * the unix time that it sends.
 */
public interface LiveResultService {

    /**
     * Fetches one date's draw, with digitType sent as "digit"; md5 must hash the same unixtime
     * string that this call sends.
     */
    @FormUrlEncoded
    @POST("live/result")
    Call<ResponseBody> onSearchLiveResult(@Field("date") String date,
                                          @Field("digit") String digitType,
                                          @Field("md5") String md5,
                                          @Field("unixtime") String unixTime);

    /**
     * Asks for the hits of one number; HitAnalyticPopup shows the body as plain text.
     */
    @FormUrlEncoded
    @POST("live/hit")
    Call<ResponseBody> onSearchHitAnalytic(@Field("number") String number,
                                           @Field("md5") String md5,
                                           @Field("unixtime") String unixTime);
}
