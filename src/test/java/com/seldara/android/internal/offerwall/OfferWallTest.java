/*
 * Drives OfferWall and OfferWallActivity under Robolectric against a local StubServer. It checks
 * how loading reacts to connectivity and to the manifest flag, what the opened wall page holds,
 * and what each link on the page does. Rec records every callback. A test resumes a wall with
 * resumedWall, starts its activity in open, then feeds links to the WebView's client with go.
 * viewed reads whichever activity a link started.
 */
package com.seldara.android.internal.offerwall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.seldara.android.OfferWallCallback;
import com.seldara.android.internal.Logger;
import com.seldara.android.internal.network.AdApiClient;
import com.seldara.android.internal.network.ConnectivityMonitor;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URL;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.StubServer;

// ConnectivityMonitor is a process singleton bound to the first test's app, so the loading test runs first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {
    private static HttpServer server;
    private static String host;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built new for each test instance and registered by open(), so each test's state list holds
     * only its own wall's states.
     */
    private final Rec rec = new Rec();
    private OfferWallActivity act;
    private WebView web;

    /**
     * states keeps the order of arrival, reward sums the amounts and closed counts the close
     * calls.
     */
    static class Rec implements OfferWallCallback {
        final List<Integer> states = new ArrayList<>();
        int reward, closed;
        public void onOfferWallStateChanged(int state) { states.add(state); }
        public void onOfferWallReward(int amount) { reward += amount; }
        public void onOfferWallClosed() { closed++; }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * Waits for an empty task queued on Logger.backgroundExecutor after onResume, then runs the
     * main looper's pending tasks. Callbacks that the resume posts back to the main thread can
     * then be asserted right away.
     */
    private OfferWall resumedWall(Rec rec) throws Exception {
        OfferWall wall = new OfferWall(app, new AdApiClient(app, host + "/sdk/"));
        wall.addCallback(rec);
        wall.onResume();
        Logger.backgroundExecutor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        return wall;
    }

    /**
     * Sets both the active network that ConnectivityManager reports and the broadcast's extra, so
     * the state is the same whichever of the two a receiver reads. It then idles the looper so the
     * receivers run before the next assertion.
     */
    private void setOnline(boolean online) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true,
                online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Tries up to 500 × 20 ms = 10 s, idling the main looper each round, because work posted to
     * the main thread only runs when the test idles it. The closing assertTrue fails the test if
     * the condition never held.
     */
    private static void poll(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns the URL that the activity's WebView last loaded. The WebView is taken as the first
     * child of the content view.
     */
    private String open() throws Exception {
        OfferWall wall = resumedWall(rec);
        OfferWallActivity.start(app, wall);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(OfferWallActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the activity from the intent that OfferWallActivity.start sent, so the activity
        // receives the same extras the wall put in it.
        act = Robolectric.buildActivity(OfferWallActivity.class, intent).setup().get();
        // The WebView is read only after the wall reports state 5.
        poll(() -> wall.getState() == 5);
        web = (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(web).getLastLoadedUrl();
    }

    private void go(String url) {
        // shouldOverrideUrlLoading must return true, which means the client handled the URL itself
        // and the WebView does not navigate to it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
    }

    private String viewed() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Consumes the next started intent and returns it as "action data", or null when no
        // activity was started. A later call therefore sees only newer starts.
        return intent == null ? null : intent.getAction() + " " + intent.getData();
    }

    @Test
    public void loadingFollowsConfigAndConnectivity() throws Exception {
        Rec on = new Rec(), off = new Rec(), disabled = new Rec();
        OfferWall wall = resumedWall(on);
        setOnline(false);
        assertEquals("No internet connectivity", wall.getError().getMessage());
        ConnectivityMonitor monitor = ConnectivityMonitor.getInstance(app);
        // This listener removes itself while the onConnected callbacks are running. The state list
        // checked next shows that the wall still received its reconnect.
        monitor.addListener(new ConnectivityMonitor.ConnectivityListener() {
            public void onConnected() { monitor.removeListener(this); }
            public void onDisconnected() { }
        });
        setOnline(true);
        // Going offline after the first 6 gave -2, and going back online gave a second 6.
        assertEquals(Arrays.asList(1, 6, -2, 6), on.states);
        setOnline(false);
        // A wall resumed while offline goes from 1 straight to -2, with no 6.
        resumedWall(off);
        assertEquals(Arrays.asList(1, -2), off.states);
        Bundle meta = new Bundle();
        meta.putBoolean("com.seldara.android.OFFER_WALL_ENABLED", false);
        // Sets the manifest meta-data flag to false in the shadow package info. A wall resumed
        // after that reports 1 and then -1.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        resumedWall(disabled);
        assertEquals(Arrays.asList(1, -1), disabled.states);
    }

    @Test
    public void openingShowsWallPageAndNotifiesServer() throws Exception {
        int opened = StubServer.opened.get();
        String url = open();
        // The salt must be exactly ten word characters. The app's package must appear as pkd_id
        // somewhere after it among the other parameters.
        assertTrue(url, url.matches(Pattern.quote(host + "/sdk/wall?salt=") + "\\w{10}&.*&pkd_id=com.fungame.play2048&.*"));
        assertEquals(opened + 1, StubServer.opened.get());
        assertEquals(Arrays.asList(1, 6, 5), rec.states);
    }

    @Test
    public void wallLinksRunTheirActions() throws Exception {
        String url = open();
        Matcher m = Pattern.compile("href=\"(seldara://[^\"]+)\"")
                .matcher(new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next());
        List<String> links = new ArrayList<>();
        while (m.find()) {
            links.add(m.group(1));
        }
        int tracked = StubServer.tracked.get();
        go(links.get(0));
        // The browser link opens its offer URL, and that URL carries the same salt as the wall
        // URL.
        assertEquals("android.intent.action.VIEW " + host + "/offer/1?salt=" + Uri.parse(url).getQueryParameter("salt"), viewed());
        go(links.get(1));
        assertEquals("android.intent.action.VIEW market://details?id=com.example.game", viewed());
        // The app link opens the store URL and also calls its tracking URL. The tracking hit
        // arrives asynchronously, so it is polled for.
        poll(() -> StubServer.tracked.get() == tracked + 1);
        go(links.get(2));
        // After the reward link come an unknown action, non-JSON text and a payload that is not
        // Base64. None of them starts an activity, and reward stays at 10, so only the real reward
        // link counted.
        for (String json : new String[] {"{\"action\":\"nope\"}", "not json"}) {
            String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes("UTF-8"));
            go("seldara://" + payload);
        }
        go("seldara://not.base64");
        assertNull(viewed());
        assertEquals(10, rec.reward);
        // A plain http link is also handled by the client, which opens it as a VIEW intent.
        go("http://example.com/x");
        assertEquals("android.intent.action.VIEW http://example.com/x", viewed());
        // The close link finishes the activity, calls onOfferWallClosed once and adds a 6 after
        // the 5.
        go(links.get(3));
        assertTrue(act.isFinishing());
        assertEquals(1, rec.closed);
        assertEquals(Arrays.asList(1, 6, 5, 6), rec.states);
    }
}
