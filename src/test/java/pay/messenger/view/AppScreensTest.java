/*
 * Checks that each control on the start screen has its label and starts its screen. Also checks
 * that the policy screen loads its HTML page from the app's assets.
 */
package pay.messenger.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.fungame.play2048.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pay.messenger.messengerpay.OfferActivity;

@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
    // Each control of the start screen opens its screen; only the policy keeps the start screen.
    @Test
    public void startScreenOpensGameOffersAndPolicy() {
        // The last argument is whether MainPlayActivity finishes after starting the next screen.
        assertOpens(R.id.play, "Play", GamePlayActivity.class, true);
        assertOpens(R.id.reward, "Offers", OfferActivity.class, true);
        assertOpens(R.id.policy, "Privacy policy", PolictyActivity.class, false);
    }

    @Test
    public void policyLoadsBundledPage() throws Exception {
        PolictyActivity activity = Robolectric.buildActivity(PolictyActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.policy);
        assertEquals("file:///android_asset/privacypolicy.html", shadowOf(webView).getLastLoadedUrl());
        // read() returns -1 only at end of stream, so this shows that the asset exists and holds
        // at least one byte.
        assertTrue(activity.getAssets().open("privacypolicy.html").read() >= 0);
    }

    private static void assertOpens(int id, String label, Class<?> target, boolean finishes) {
        // Each check builds its own MainPlayActivity, so one control finishing the activity cannot
        // affect the next check.
        MainPlayActivity activity = Robolectric.buildActivity(MainPlayActivity.class).setup().get();
        TextView control = activity.findViewById(id);
        assertEquals(label, control.getText().toString());
        // performClick returns true only when a click listener ran.
        assertTrue(control.performClick());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(target.getName(), next.getComponent().getClassName());
        assertEquals(finishes, activity.isFinishing());
    }
}
