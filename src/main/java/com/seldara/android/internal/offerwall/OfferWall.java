/*
 * Drives the offer wall by keeping an integer state that is reported to registered callbacks,
 * building the wall URL on a background executor, and creating a JavaScript-enabled WebView for
 * each navigator that attaches. Lifecycle and connectivity events feed updateState, which moves
 * the state to 6 when online and -2 when offline. Attaching a navigator while none is attached
 * reports the opening to the ad API, and a successful response sets state 5. Links from the page
 * pass through shouldOverrideUrl, which closes the navigator, dispatches a Base64 JSON action, or
 * hands the link to the navigator. State writes go through postState so setState and the callbacks
 * run via FileUtils.runOnMainThread.
 */
package com.seldara.android.internal.offerwall;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.AnyThread;
import androidx.annotation.ColorInt;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.seldara.android.Error;
import com.seldara.android.OfferWallCallback;
import com.seldara.android.internal.AppLifecycle;
import com.seldara.android.internal.FileUtils;
import com.seldara.android.internal.Logger;
import com.seldara.android.internal.SdkConfigProvider;
import com.seldara.android.internal.network.AdApiClient;
import com.seldara.android.internal.network.ConnectivityMonitor;
import com.seldara.android.internal.data.OfferWallAction;
import com.seldara.android.internal.data.OfferWallAction.AppStoreAction;
import com.seldara.android.internal.data.OfferWallAction.BrowserAction;
import com.seldara.android.internal.data.OfferWallAction.RewardAction;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.ToJson;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import okio.ByteString;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Manages the current offer wall background logic and glues it together
 */
public final class OfferWall implements AppLifecycle.AppLifecycleListener, ConnectivityMonitor.ConnectivityListener {
    // WebView client, url and background
    private final AdApiClient adClient;
    /**
     * Written by refreshUrl and loadOffers on the background executor and read by createWebView on
     * the main thread, hence volatile.
     */
    private volatile String url;
    @ColorInt
    private int backgroundColor;

    /**
     * Built with notifyReward as its reward hook; it receives open, close, external-navigation and
     * reward events from this class.
     */
    private final OfferWallController controller;
    private final Context context;
    private final ConnectivityMonitor connectivity;
    /**
     * Generated once per instance and passed to every buildWallUrl call and to the controller.
     */
    private final String sessionId;

    // Listener callbacks
    private List<OfferWallCallback> callbacks = new CopyOnWriteArrayList<>();

    // General
    private Navigator navigator;

    // State value reported to the callbacks
    int state = 0;
    /**
     * The in-flight "offer wall opened" call; it is cancelled before a new one is enqueued and in
     * transferCallbacks, and the callback ignores cancelled calls.
     */
    Call<Void> pendingCall;
    private Error error;

    /**
     * Picks the concrete OfferWallAction subclass from the "action" key; missing or unknown
     * actions yield null, which handleRedirect drops.
     */
    public static final class OfferWallJsonAdapter {
        /**
         * Translates the JSON received for a redirect action into Java classes
         * Inspects the action and redirects to the correct classes for parsing
         */
        @FromJson
        OfferWallAction fromJson(Map<String,String> json) throws IOException {
            // A plain Moshi without this adapter parses the concrete classes below.
            Moshi moshi = new Moshi.Builder().build();

            String action = json.get("action");
            if (action == null) {
                return null;
            }

            //noinspection IfCanBeSwitch
            if (action.equals("browser")) {
                // The map is serialized back to JSON and parsed again so Moshi fills the chosen
                // class's fields by name, e.g. {"action":"browser","url":…} becomes a
                // BrowserAction.
                return moshi.adapter(BrowserAction.class)
                    .fromJson(moshi.adapter(Map.class)
                        .toJson(json));
            } else if (action.equals("appstore")) {
                return moshi.adapter(AppStoreAction.class)
                    .fromJson(moshi.adapter(Map.class)
                        .toJson(json));
            } else if (action.equals("reward")) {
                return moshi.adapter(RewardAction.class)
                    .fromJson(moshi.adapter(Map.class)
                        .toJson(json));
            }

            return null;
        }

        @ToJson
        String toJson(OfferWallAction action) {
            // Actions are only ever read from redirects, so serializing one fails loudly.
            throw new JsonDataException("Converting OfferWall to json is not supported");
        }
    }

    /**
     * Routes page links through shouldOverrideUrl; a failed page load fails the wall.
     */
    public static final class OfferWallWebViewClient extends WebViewClient {
        private final OfferWall wall;

        public OfferWallWebViewClient(OfferWall wall) {
            this.wall = wall;
        }

        // The WebResourceRequest forms delegate to these by default (errors for the main frame only).
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The wall's return value decides interception; false lets the WebView load the URL
            // itself.
            return wall.shouldOverrideUrl(url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Passes the description on; failWithMessage records it as the error only in state 5,
            // but always closes an attached navigator.
            wall.failWithMessage(description);
        }
    }

    /**
     * window.close() from the page closes the wall as seldara://close does.
     */
    public static final class OfferWallChromeClient extends WebChromeClient {
        private final OfferWall wall;

        public OfferWallChromeClient(OfferWall wall) {
            this.wall = wall;
        }

        @Override
        public void onCloseWindow(WebView window) {
            wall.shouldOverrideUrl("seldara://close");
        }
    }

    /**
     * Result of the "offer wall opened" call. Retrofit may call back off the main thread.
     */
    public static final class OfferWallFetchCallback implements Callback<Void> {
        private final OfferWall wall;

        public OfferWallFetchCallback(OfferWall wall) {
            this.wall = wall;
        }

        @Override
        public void onResponse(Call<Void> call, Response<Void> response) {
            // Success clears pendingCall and posts state 5; a non-2xx code is handled as a failure
            // with a message such as "HTTP 500".
            if (response.isSuccessful()) {
                wall.pendingCall = null;
                wall.postState(5);
            } else {
                fail(call, "HTTP " + response.code());
            }
        }

        @Override
        public void onFailure(Call<Void> call, Throwable t) {
            fail(call, t.getMessage());
        }

        private void fail(Call<Void> call, String message) {
            // A cancelled call was replaced or dropped on purpose, so it is no failure.
            if (!call.isCanceled()) {
                // Hopped to the main thread because failWithMessage reads the state and closes the
                // navigator.
                FileUtils.runOnMainThread(() -> wall.failWithMessage(message));
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public OfferWall(Context context, AdApiClient adClient) {
        // The application context is kept so the wall does not hold an Activity, and it is used
        // for each WebView and the SDK config.
        this.context = context.getApplicationContext();
        this.adClient = adClient;
        this.connectivity = ConnectivityMonitor.getInstance(context);
        this.sessionId = generateSessionId();
        this.controller = new OfferWallController(this.adClient, this.sessionId, this::notifyReward);
    }

    /**
     * Translates the redirect parts into OfferWallActions and performs them.
     */
    @MainThread
    private void handleRedirect(String fragment) {
        // The host arrives URL-encoded; it is decoded to Base64 text, then to UTF-8 JSON.
        String encoded = Uri.decode(fragment);
        ByteString decoded = ByteString.decodeBase64(encoded);
        // A host that is not Base64 is dropped like a payload that fails to parse.
        if (decoded == null) {
            Logger.log("Unable to parse " + encoded);
            return;
        }
        String json = decoded.utf8();

        OfferWallAction action = null;
        try {
            // An IOException or a RuntimeException such as JsonDataException leaves action null,
            // so a malformed payload is logged and ignored.
            action = new Moshi.Builder().add(new OfferWallJsonAdapter())
                .build()
                .adapter(OfferWallAction.class)
                .fromJson(json);
        } catch (IOException | RuntimeException e) {
            Logger.log("Unable to parse " + encoded, e);
        }

        // Without a navigator there is nowhere to open URLs, so even reward actions are dropped
        // here.
        if (action == null || navigator == null) {
            return;
        }

        if (action instanceof BrowserAction) {
            BrowserAction browserAction = (BrowserAction) action;

            // Tells the controller before leaving the wall for the browser; the app-store branch
            // below does the same.
            controller.onExternalNavigation();
            navigator.openUri(Uri.parse(browserAction.url));
        } else if (action instanceof AppStoreAction) {
            AppStoreAction appStoreAction = (AppStoreAction) action;

            controller.onExternalNavigation();
            navigator.openUrl(appStoreAction.storeUrl);
            // The store link is opened and its tracking URL reported in the same step.
            adClient.trackEvent(appStoreAction.trackingUrl);
        } else if (action instanceof RewardAction) {
            RewardAction rewardAction = (RewardAction) action;

            controller.processReward(rewardAction);
        } else {
            Logger.log("Unknown SeldaRa redirect");
        }
    }

    /**
     * Notifies synchronously; call it only on the main thread, through postState from elsewhere.
     */
    private void setState(int state) {
        this.state = state;
        notifyStateChanged(state);
    }

    private void failWithMessage(String msg) {
        // An error is recorded and -2 posted only from state 5, the state set after the
        // opened-call succeeds.
        if (state == 5) {
            error = Error.withMessage(msg);
            postState(-2);
        }
        // Copied to a local so a detach during close cannot null it between the check and the
        // call.
        Navigator navigator = this.navigator;
        if (navigator != null) {
            navigator.close();
        }
    }

    @AnyThread
    private void updateState(boolean avoidIdle) {
        // avoidIdle is false for resume and connectivity events and true after loading or
        // detaching. Example: in state 6 a disconnect sets the "No internet connectivity" error
        // and posts -2; a reconnect from -2 posts 6.
        boolean hasInternet = connectivity.isConnected();

        // 6 when online, -2 when offline
        int newState = 6;
        switch (state) {
            // From -2 only regaining a connection moves on, to 6.
            case -2:
                if (!hasInternet) {
                    return;
                }
                break;
            case -1:
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // States -1 to 5 change only when avoidIdle is true, to 6 online or -2 offline; a
                // connectivity event alone leaves them alone.
                if (!avoidIdle) {
                    return;
                }
                if (!hasInternet) {
                    newState = -2;
                }
                break;
            // Going offline from 6 is the only path that sets the no-connection error; staying
            // online returns without posting.
            case 6:
                if (!hasInternet) {
                    error = noConnectionError();
                    postState(-2);
                }
                return;
            default:
                return;
        }
        postState(newState);
    }

    private void notifyReward(int amount) {
        // CopyOnWriteArrayList lets a callback add or remove callbacks while being notified; a
        // callback added twice is called twice.
        for (OfferWallCallback callback : callbacks) {
            callback.onOfferWallReward(amount);
        }
    }

    /**
     * Used to redirect the WebView to a different URL. We override this to implement the SeldaRa redirect
     * scheme for internal URLs.
     * Returns true if the url has been intercepted for internal handling.
     */
    @MainThread
    private boolean shouldOverrideUrl(String uriString) {
        // With a navigator every link is consumed: seldara URLs are handled here and other schemes
        // go to navigator.openUri.
        Uri uri = Uri.parse(uriString);
        Navigator navigator = this.navigator;
        boolean retval;

        // Every seldara URL is intercepted, even one without a host, so the WebView never tries to
        // load it.
        if ("seldara".equals(uri.getScheme())) {
            String host = uri.getHost();

            if (host != null) {
                //noinspection IfCanBeSwitch
                if (host.equals("close")) {
                    // Closing also detaches, which clears the navigator, notifies
                    // onOfferWallClosed and re-evaluates the state.
                    retval = true;
                    if (navigator != null) {
                        navigator.close();
                        detachNavigator(navigator);
                    }
                } else {
                    retval = true;
                    handleRedirect(host);
                }
            } else {
                // A seldara URL without a host is still swallowed, with no action.
                retval = true;
            }
        } else {
            // Without a navigator a non-seldara URL returns false so the WebView loads it itself.
            retval = navigator != null;
            if (retval) {
                navigator.openUri(uri);
            }
        }

        return retval;
    }

    private void notifyStateChanged(int state) {
        for (OfferWallCallback callback : callbacks) {
            callback.onOfferWallStateChanged(state);
        }
    }

    /**
     * Only posts 5 while a navigator is attached; the status argument is not used.
     */
    final void onNetworkChanged(int status) {
        if (navigator != null) {
            postState(5);
        }
    }

    @AnyThread
    final void postState(final int newState) {
        // The state field and callbacks are touched on the main thread even when called from
        // Retrofit or the background executor.
        FileUtils.runOnMainThread(() -> {
            setState(newState);
        });
    }

    private static Error noConnectionError() {
        return Error.withMessage("No internet connectivity");
    }

    @WorkerThread
    private static String generateSessionId() {
        // 36 symbols, so 10 draws give 36^10, about 3.66 × 10^15, possible ids.
        char[] key = "ABCDEF012GHIJKL345MNOPQR678STUVWXYZ9".toCharArray();
        StringBuilder sb = new StringBuilder();
        Random random = new SecureRandom();
        // generate
        for (int i = 0; i < 10; i++) {
            // SecureRandom makes the id unpredictable; nextInt(key.length) keeps each index within
            // 0 to 35.
            sb.append(key[random.nextInt(key.length)]);
        }

        return sb.toString();
    }

    private void refreshUrl() {
        // Changes only the URL for the next WebView; the state is left as is.
        url = adClient.buildWallUrl(sessionId);
    }

    private void loadOffers() {
        // When the config disables the wall, state -1 is posted and no URL is built; load() then
        // refuses to refresh.
        if (SdkConfigProvider.get(context).offerWallEnabled) {
            url = adClient.buildWallUrl(sessionId);
            // avoidIdle true lets the state leave 0 or 1 for 6 or -2 according to connectivity.
            updateState(true);
        } else {
            postState(-1);
        }
    }

    private void notifyClosed() {
        for (OfferWallCallback callback : callbacks) {
            callback.onOfferWallClosed();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @MainThread
    private WebView createWebView() {
        final WebView webView = new WebView(context);
        // The colour is read when the WebView is created; later setBackgroundColor calls affect
        // only WebViews created afterwards.
        webView.setBackgroundColor(backgroundColor);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new OfferWallChromeClient(this));
        webView.setWebViewClient(new OfferWallWebViewClient(this));
        // Loads the most recently built URL; a fresh WebView is made for every attach.
        webView.loadUrl(url);
        return webView;
    }

    @Override
    public void onPause() {
        // Paired with addListener in onResume so connectivity events arrive only between resume
        // and pause.
        connectivity.removeListener(this);
    }

    public void addCallback(OfferWallCallback callback) {
        this.callbacks.add(callback);
    }

    /**
     * Called when the navigator is closed.
     */
    @MainThread
    void detachNavigator(Navigator navigator) {
        // A stale navigator, one already replaced by a newer attach, is ignored so it cannot close
        // the current wall.
        if (this.navigator == navigator) {
            this.navigator = null;
            controller.onWallClosed();
            notifyClosed();
            // avoidIdle true moves states -1 to 5 on to 6 or -2 now the wall is closed.
            updateState(true);
        }
    }

    public void setMuted(boolean muted) {
        controller.setMuted(muted);
    }

    /**
     * @param color The WebView's background color.
     */
    public void setBackgroundColor(@ColorInt int color) {
        this.backgroundColor = color;
    }

    /**
     * Called when a navigator is attached and needs a WebView to use
     */
    @MainThread
    @NonNull
    WebView attachNavigator(Navigator navigator) {
        // Only the first attach since the last detach counts as an opening; re-attaching while
        // attached just swaps the navigator.
        if (this.navigator == null) {
            controller.onWallOpened();

            // Cancelling first means the old call's callback sees isCanceled() and reports no
            // failure.
            if (pendingCall != null) {
                pendingCall.cancel();
                pendingCall = null;
            }
            pendingCall = adClient.getApi().notifyOfferWallOpened();
            pendingCall.enqueue(new OfferWallFetchCallback(this));
        }
        // Replaced even when one was attached, and a new WebView is returned each time.
        this.navigator = navigator;
        return createWebView();
    }

    @MainThread
    @Override
    public void onResume() {
        // The first resume posts state 1 and loads the config and URL off the main thread; later
        // resumes only re-check connectivity without avoidIdle.
        if (state == 0) {
            postState(1);
            Logger.backgroundExecutor.submit(this::loadOffers);
        } else {
            updateState(false);
        }
        connectivity.addListener(this);
    }

    /**
     * Moves all callbacks to another OfferWall and cancels the pending call
     */
    public void transferCallbacks(OfferWall other) {
        // Callbacks are copied one by one into the other wall, then this wall stops notifying any
        // of them.
        for (OfferWallCallback callback : callbacks) {
            other.addCallback(callback);
        }

        callbacks.clear();
        // The cancelled call's callback skips its failure path, so the handover produces no error
        // state.
        if (pendingCall != null) {
            pendingCall.cancel();
            pendingCall = null;
        }
    }

    public boolean removeCallback(OfferWallCallback callback) {
        // Removes one occurrence and returns whether it was registered.
        return callbacks.remove(callback);
    }

    @Override
    public void onConnected() {
        updateState(false);
    }

    @Override
    public void onDisconnected() {
        updateState(false);
    }

    public Error getError() {
        return this.error;
    }

    public int getState() {
        return this.state;
    }

    @MainThread
    public void load() {
        // Refresh is skipped while the first load is running (state 1) or the wall is disabled
        // (state -1).
        if (state == 1 || state == -1) {
            return;
        }
        // Runs on the background executor; the new URL is used by the next WebView created.
        Logger.backgroundExecutor.submit(this::refreshUrl);
    }

    /**
     * Implemented by the host screen; OfferWall calls it on the main thread to open links, open
     * store URLs and close itself.
     */
    public interface Navigator {
        void openUri(Uri uri);

        void openUrl(String url);

        void close();
    }
}
