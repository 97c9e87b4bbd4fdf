/*
 * Creates Retrofit service proxies over one shared OkHttpClient. It serves the back office at a
 * changeable base URL and, through createService, any fixed address.
 */
package lanmebex.lanmebex.Utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Builds the back office's Retrofit client on the address set by changeApiBaseUrl.
 */
public class ServiceGenerator {

    /**
     * Every service shares this client, so all calls use one connection pool and one dispatcher.
     */
    static final OkHttpClient httpClient = new OkHttpClient();

    private static String apiBaseUrl = "";

    public static void changeApiBaseUrl(String newApiBaseUrl) {
        apiBaseUrl = newApiBaseUrl;
    }

    public static <S> S getReprintService(Class<S> serviceClass) {
        // Reads the address at call time; a proxy built earlier keeps the address it was built
        // with.
        return createService(apiBaseUrl, serviceClass);
    }

    /**
     * Callbacks run on the main looper, as Retrofit does by default on a device.
     */
    static <S> S createService(String baseUrl, Class<S> serviceClass) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // No converter is added, so service methods can only return raw ResponseBody calls.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        // Posting to the main looper lets onResponse and onFailure change views
                        // directly.
                        mainHandler.post(command);
                    }
                })
                .build();
        return retrofit.create(serviceClass);
    }
}
