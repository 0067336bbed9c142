/*
 * Tests the offer list screen and DataPresenter against a local StubServer, which the adgate.url
 * system property points them at. Each test builds its activities and then waits with await, which
 * idles the main looper until the asynchronous results show up. The failure test points the
 * property at an unknown path and restores it in a finally block, so the tests after it still use
 * /v2/.
 */
package pay.messenger.messengerpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fungame.play2048.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.plugins.RxJavaPlugins;

import pay.messenger.model.DataResponse;
import pay.messenger.retrofit.presenter.DataPresenter;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OfferActivityTest {
    private static HttpServer server;
    private static String host;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        // Set once for the class. Only failedRequestsAreLoggedNotThrown changes it, and it puts it
        // back afterwards.
        System.setProperty("adgate.url", host + "/v2/");
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    // The list shows the US category-1 offers; the warning toasts requirements, a tap opens the click URL.
    @Test
    public void listsOffersToastsRequirementsAndOpensClickUrl() throws Exception {
        // The test expects this ANDROID_ID to end up as the s1 value of the click URL checked at
        // the end.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");
        // visible() attaches the window, so the RecyclerView lays out its rows and they can be
        // read back as its children.
        OfferActivity activity = Robolectric.buildActivity(OfferActivity.class).setup().visible().get();
        await(() -> activity.recyclerView.getChildCount() == 3);
        // Each entry is one row in list order, written as name|anchor|payout.
        String[] rows = {"Build a Farm|Reach level 10|0.50", "Puzzle Quest|Install and open|0.20",
                "Word Master|Complete the tutorial|0.30"};
        for (int i = 0; i < 3; i++) {
            View row = activity.recyclerView.getChildAt(i);
            assertEquals(rows[i], text(row, R.id.offer_name) + "|" + text(row, R.id.offer_anchor) + "|"
                    + text(row, R.id.offer_payout_value));
        }
        assertEquals("New users only; reach level 10 within 7 days.", toast(activity, 0));
        assertEquals("No requirement", toast(activity, 1));
        // Binds row 1's holder to position 0 and then back to 1. The warning click that follows
        // must show row 1's requirement again, so a rebound holder must not keep the earlier
        // offer's text.
        RecyclerView.ViewHolder recycled = activity.recyclerView.getChildViewHolder(activity.recyclerView.getChildAt(1));
        activity.recyclerView.getAdapter().bindViewHolder(recycled, 0);
        activity.recyclerView.getAdapter().bindViewHolder(recycled, 1);
        assertEquals("No requirement", toast(activity, 1));
        activity.recyclerView.getChildAt(2).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // StubServer builds click_url ending in "&s1=", and aff=demo comes from the app's request.
        // The device id is expected to be appended after s1=.
        assertEquals(host + "/v2/click?offer=5&aff=demo&s1=dev42", view.getDataString());
    }

    // The data call's answer reaches the presenter's view on the main thread.
    @Test
    public void dataPresenterDeliversResponseOnMainThread() throws Exception {
        DataView view = Robolectric.buildActivity(DataView.class).setup().get();
        // The space and the ampersand must be encoded in the query for the server to echo them
        // back unchanged. The length 5 is the server's data.length() of "a b&c".
        new DataPresenter(view).getData("a b&c");
        await(() -> view.response != null);
        assertEquals("a b&c", view.response.getData());
        assertEquals(5, view.response.getLength());
        assertTrue(view.onMain);
    }

    // A failed offer or data request is logged; it never reaches RxJava's unhandled-error path.
    @Test
    public void failedRequestsAreLoggedNotThrown() throws Exception {
        List<Throwable> unhandled = new ArrayList<>();
        // Collects errors that reach RxJava's global handler, so the test can count them instead
        // of having them go to the default handler.
        RxJavaPlugins.setErrorHandler(unhandled::add);
        // With this base, every request goes to a path that StubServer answers with 404.
        System.setProperty("adgate.url", host + "/none/");
        try {
            OfferActivity activity = Robolectric.buildActivity(OfferActivity.class).setup().get();
            new DataPresenter(Robolectric.buildActivity(DataView.class).setup().get()).getData("x");
            // Stops waiting at two events, each being either a log line or an unhandled error. If
            // an error takes the wrong path, the wait still ends and the assertion on the next
            // line fails instead of the wait timing out.
            await(() -> ShadowLog.getLogsForTag("AdgatePresenter").size() + ShadowLog.getLogsForTag("DataPresenter").size()
                    + unhandled.size() == 2);
            assertEquals(0, unhandled.size());
            // The offer request failed, so no adapter was ever set on the list.
            assertEquals(null, activity.recyclerView.getAdapter());
        } finally {
            System.setProperty("adgate.url", host + "/v2/");
            RxJavaPlugins.reset();
        }
    }

    /**
     * A real Activity that serves as the presenter's view. It keeps the last response and records
     * whether that response arrived on the main looper.
     */
    public static class DataView extends Activity implements DataPresenter.View {
        DataResponse response;
        boolean onMain;

        @Override
        public void dataResponse(DataResponse response) {
            this.response = response;
            onMain = Looper.myLooper() == Looper.getMainLooper();
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns the latest toast. A click that shows no toast would therefore return an earlier
     * toast's text instead of failing.
     */
    private static String toast(OfferActivity activity, int row) {
        activity.recyclerView.getChildAt(row).findViewById(R.id.offer_warning).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Same waiting scheme as in OfferWallTest: up to 500 × 20 ms = 10 s, idling the main looper
     * each round, and then a final assertion.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }
}
