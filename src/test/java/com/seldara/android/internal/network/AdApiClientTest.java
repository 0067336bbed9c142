/*
 * Checks AdApiClient against a local StubServer. The first test covers which requests carry the
 * app's query parameters and a User-Agent, and counts the tracking hits that reach the server. The
 * second covers how setExtraParams and storeExtraParams change the parameters of the wall URL. The
 * server starts once for the class, and every test builds a new client from the host it reports.
 */
package com.seldara.android.internal.network;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdApiClientTest {
    private static HttpServer server;
    private static String host;
    private final AdApiClient client = new AdApiClient(RuntimeEnvironment.getApplication(), host + "/sdk/");

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and host is then built from the port actually
        // bound.
        server = StubServer.start(0);
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * Builds the wall URL with salt "s" and returns one of its query parameters, or null when that
     * parameter is absent.
     */
    private String wallParam(String name) {
        return HttpUrl.parse(client.buildWallUrl("s")).queryParameter(name);
    }

    @Test
    public void onlyBaseRequestsGetParamsAndUserAgent() throws Exception {
        // StubServer.tracked is static and shared by every test in the JVM, so the test checks the
        // change from this snapshot rather than a fixed count.
        int tracked = StubServer.tracked.get();
        client.trackEvent(host + "/track/first");
        Request request = client.getApi().notifyOfferWallOpened().execute().raw().request();
        HttpUrl url = request.url();
        assertEquals("com.fungame.play2048", url.queryParameter("pkd_id"));
        assertEquals("1.0", url.queryParameter("app_version"));
        assertEquals("Android", url.queryParameter("platform"));
        assertEquals("false", url.queryParameter("ad_tracking_enabled"));
        assertFalse(url.queryParameterNames().contains("gaid"));
        assertNotNull(request.header("User-Agent"));
        // A call made directly on the Api with an absolute URL is expected to go out unchanged and
        // without a User-Agent, so only requests to the base URL gain parameters.
        Request other = client.getApi().track(host + "/track/x").execute().raw().request();
        assertEquals(host + "/track/x", other.url().toString());
        assertNull(other.header("User-Agent"));
        // Waits up to 250 × 20 ms = 5 s for two hits: the one from trackEvent, which can finish on
        // another thread, and the direct track call.
        for (int i = 0; i < 250 && StubServer.tracked.get() < tracked + 2; i++) {
            Thread.sleep(20);
        }
        assertEquals(tracked + 2, StubServer.tracked.get());
    }

    @Test
    public void setExtraParamsMergesWhileStoreReplaces() {
        Map<String, String> params = new HashMap<>();
        params.put("a", "1");
        params.put("b", "1");
        // The second setExtraParams call merges into the first, so a stays 1 and b becomes 2.
        // storeExtraParams then replaces the whole set, which leaves only c.
        client.setExtraParams(params);
        client.setExtraParams(Collections.singletonMap("b", "2"));
        assertEquals("1", wallParam("a"));
        assertEquals("2", wallParam("b"));
        client.storeExtraParams(Collections.singletonMap("c", "3"));
        assertNull(wallParam("a"));
        assertNull(wallParam("b"));
        assertEquals("3", wallParam("c"));
    }
}
