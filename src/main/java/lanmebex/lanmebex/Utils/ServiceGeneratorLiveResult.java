/*
 * Builds service proxies for the live-result server at one fixed loopback host and port.
 */
package lanmebex.lanmebex.Utils;

/**
 * Builds the live-result server's Retrofit client. The server is this machine's stand-in
 * (java stubs/StubServer.java).
 */
public class ServiceGeneratorLiveResult {

    /**
     * The tests bind their MockWebServer to this host and port; Retrofit needs the trailing slash.
     */
    public static final String LIVE_RESULT_BASE_URL = "http://127.0.0.1:18765/";

    public static <S> S getLiveResultService(Class<S> serviceClass) {
        return ServiceGenerator.createService(LIVE_RESULT_BASE_URL, serviceClass);
    }
}
