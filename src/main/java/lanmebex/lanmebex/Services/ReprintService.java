/*
 * Retrofit description of the back office's single form-encoded search call, carrying credentials,
 * search type, ids, app version and time.
 */
package lanmebex.lanmebex.Services;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The back office's search, for reprints and daily reports alike: the type tells them apart.
 */
public interface ReprintService {

    /**
     * The path resolves against the base URL that ServiceGenerator held when the proxy was built;
     * the body comes back unparsed.
     */
    @FormUrlEncoded
    @POST("search")
    Call<ResponseBody> onSearchReprint(@Field("format") String format,
                                       @Field("userid") String userId,
                                       @Field("password") String password,
                                       @Field("type") String type,
                                       @Field("ids") String ids,
                                       @Field("version") String version,
                                       @Field("unixtime") String unixTime);
}
