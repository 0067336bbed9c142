/*
 * Robolectric tests for the video cache and player against a local stub HTTP server, started once
 * per class on a free port. Caching runs on Logger.executor through run, while idle advances the
 * main looper by hand. sync after each test drains both, so no work leaks into the next test.
 * Helpers build ads from file names on the stub server, launch VideoPlayerActivity through start,
 * capture the started intent, and check log lines under the SDK's tag.
 */
package com.seldara.android.internal;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.seldara.android.R;
import com.seldara.android.internal.data.CachedVideoAd;
import com.seldara.android.internal.data.VideoAd;
import com.seldara.android.internal.network.AdApiClient;
import com.seldara.android.internal.videocache.VideoCache;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {
    private static HttpServer server;
    private static String host;
    private final Application app = RuntimeEnvironment.getApplication();
    private CachedVideoAd ad;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and the actual port is read back into host.
        server = StubServer.start(0);
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @After
    public void sync() throws Exception {
        // The executor is single-threaded, so an empty task completes only after every task
        // submitted before it.
        Logger.executor.submit(() -> { }).get();
        idle(0);
    }

    private static <T> T run(Callable<T> task) throws Exception {
        // Blocking on get rethrows a task's failure wrapped in ExecutionException, which fails the
        // test.
        return Logger.executor.submit(task).get();
    }

    private static String url(String name) {
        // Null stays null, so an ad can leave out its age-gate or end-card.
        return name == null ? null : host + "/files/" + name;
    }

    private VideoCache cache(String prefs) {
        return new VideoCache(app, new AdApiClient(app, host + "/sdk/"), prefs);
    }

    private CachedVideoAd cacheAd(VideoCache cache, String video, String ageGate, String endCard)
            throws Exception {
        // Every ad gets a 5-second skip delay unless a test overrides it.
        VideoAd ad = new VideoAd(url(video), url(ageGate), url(endCard), 5);
        return run(() -> cache.cacheAd(ad));
    }

    private void setTimestamp(long millis) {
        // Writes prefs "a" timestamp key directly, and commit is synchronous, so tests can age the
        // cache without waiting.
        app.getSharedPreferences("a", 0).edit().putLong("a_timestamp", millis).commit();
    }

    private Intent started() {
        // Each call takes the next queued started intent, or null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    private ActivityController<VideoPlayerActivity> player(String endCard, int skipDelay) throws Exception {
        ad = cacheAd(cache("a"), "clip1.mp4", null, endCard);
        // The delay is changed on the returned object before start, so the parcelled copy given to
        // the player carries it.
        ad.ad.skipDelay = skipDelay;
        VideoPlayerActivity.start(app, ad);
        return Robolectric.buildActivity(VideoPlayerActivity.class, started());
    }

    private static void idle(long millis) {
        // Runs main-looper tasks due within the given time while advancing Robolectric's clock.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static boolean logged(String message) {
        // Matches by prefix because video messages end with the ad's URL.
        return ShadowLog.getLogsForTag("Seldara").stream().anyMatch(item -> item.msg.startsWith(message));
    }

    @Test
    public void cachesFilesAndStaysValidThirtyMinutes() throws Exception {
        VideoCache cache = cache("a");
        ad = cacheAd(cache, "clip1.mp4", "agegate.mp4", "endcard.mp4");
        for (File file : new File[] {ad.file, ad.ageGateFile, ad.endCardFile}) {
            // All three files land in the video-cache directory, and each holds the 2048 bytes the
            // stub serves.
            assertEquals(new File(app.getCacheDir(), "video-cache"), file.getParentFile());
            assertEquals(2048, file.length());
        }
        // A new VideoCache on the same prefs name finds the stored ad, while prefs "b" has none.
        assertEquals(ad.file, run(() -> cache("a").getCachedVideo()).file);
        assertTrue(run(cache::isCacheValid));
        assertFalse(run(() -> cache("b").isCacheValid()));
        // The cache is still valid at 29 minutes old and no longer valid at 31.
        setTimestamp(System.currentTimeMillis() - 29 * 60000);
        assertTrue(run(cache::isCacheValid));
        setTimestamp(System.currentTimeMillis() - 31 * 60000);
        assertFalse(run(cache::isCacheValid));
        // A URL with a 200-character query must still produce a file.
        String signed = "clip2.mp4?sig=" + new String(new char[200]).replace('\0', 'a');
        assertTrue(cacheAd(cache, signed, null, null).file.exists());
    }

    @Test
    public void failedDownloadChangesNothing() throws Exception {
        VideoCache cache = cache("a");
        File first = cacheAd(cache, "clip1.mp4", null, null).file;
        // Timestamp 1 makes the cache stale, so the final assert shows that failed downloads did
        // not refresh it.
        setTimestamp(1);
        // A missing video, age-gate or end-card each fail the whole ad, returning null and keeping
        // the first ad stored.
        assertNull(cacheAd(cache, "nope.mp4", null, null));
        assertNull(cacheAd(cache, "clip2.mp4", "nope.mp4", null));
        assertNull(cacheAd(cache, "clip2.mp4", null, "nope.mp4"));
        assertEquals(first, run(() -> cache("a").getCachedVideo()).file);
        assertFalse(run(cache::isCacheValid));
    }

    @Test
    public void thirdAdDeletesFirstAdsFilesUnlessShared() throws Exception {
        // After a third ad, the first ad's video is gone. When first and third share an end-card,
        // the first's video and end-card both still exist.
        assertFalse(rotate("a", null).file.exists());
        CachedVideoAd shared = rotate("b", "endcard.mp4");
        assertTrue(shared.file.exists() && shared.endCardFile.exists());
    }

    private CachedVideoAd rotate(String prefs, String endCard) throws Exception {
        VideoCache cache = cache(prefs);
        CachedVideoAd first = cacheAd(cache, "clip1.mp4", null, endCard);
        cacheAd(cache, "clip2.mp4", null, null);
        VideoCache next = cache(prefs);
        // A new VideoCache has to load the stored ad before caching the third, so the rotation
        // spans cache instances.
        assertTrue(run(next::getCachedVideo) != null && cacheAd(next, "clip3.mp4", null, endCard) != null);
        return first;
    }

    @Test
    public void playsAndExitShowsAfterDelayAndSkips() throws Exception {
        VideoPlayerActivity activity = player(null, 5).setup().get();
        ShadowVideoView video = shadowOf(activity.videoView);
        assertEquals(Uri.fromFile(ad.file).toString(), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        View exit = activity.findViewById(R.id.exit_button);
        // After 4900 ms the exit is still hidden, and another 200 ms passes the 5-second delay and
        // shows it.
        idle(4900);
        assertEquals(View.INVISIBLE, exit.getVisibility());
        idle(200);
        assertEquals(View.VISIBLE, exit.getVisibility());
        // Back is ignored during playback. The exit button stops the video, logs the skip, and
        // starts no end card.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        exit.performClick();
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
        assertTrue(activity.isFinishing() && logged("Video skipped"));
        assertNull(started());
    }

    @Test
    public void exitAtOncePastDelayNeverIfNegativeAndGoneFilesFinish() throws Exception {
        ActivityController<VideoPlayerActivity> controller = player(null, 5).setup();
        // Seeking past the delay and then pausing and resuming shows the exit at once.
        controller.get().videoView.seekTo(6000);
        controller.pause().resume();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.exit_button).getVisibility());
        // A negative delay keeps the exit hidden even after a minute.
        View never = player(null, -1).setup().get().findViewById(R.id.exit_button);
        idle(60000);
        assertEquals(View.INVISIBLE, never.getVisibility());
        controller = player(null, 5);
        // Deleting the cached video before create makes the player finish straight away.
        ad.file.delete();
        assertTrue(controller.create().get().isFinishing());
    }

    @Test
    public void completionOrConfiguredSkipOpensEndCard() throws Exception {
        VideoPlayerActivity activity = player("endcard.mp4", 5).setup().get();
        sync();
        // With an end-card and no skip setting, the content view has four children.
        assertEquals(4, activity.<ViewGroup>findViewById(R.id.content).getChildCount());
        // Calling the completion listener directly ends playback, which finishes the player, logs
        // completion, and starts EndCardActivity.
        shadowOf(activity.videoView).getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing() && logged("Video completed"));
        EndCardActivity card = Robolectric.buildActivity(EndCardActivity.class, started()).setup().get();
        assertEquals(Uri.fromFile(ad.endCardFile).toString(),
                shadowOf(card.<VideoView>findViewById(R.id.end_card_video)).getVideoURIString());
        card.findViewById(R.id.end_card_close).performClick();
        assertTrue(card.isFinishing());

        Bundle meta = new Bundle();
        meta.putBoolean("com.seldara.android.SHOW_SKIP_BUTTON", true);
        // SdkConfigProvider reads meta-data on every call, so setting SHOW_SKIP_BUTTON here
        // affects the next player.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        activity = player(null, 5).setup().get();
        sync();
        // With the setting on, the skip view is added as a fifth child of the content view.
        TextView skip = (TextView) activity.<ViewGroup>findViewById(R.id.content).getChildAt(4);
        assertEquals("Skip", skip.getText().toString());
        skip.performClick();
        assertTrue(activity.isFinishing());
        // This ad has no end-card, so the started EndCardActivity finishes inside onCreate.
        assertTrue(Robolectric.buildActivity(EndCardActivity.class, started()).create().get().isFinishing());
    }
}
