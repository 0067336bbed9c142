/*
 * Sets adgate.url to a StubServer on a free port, then builds MainPlayActivity with the launch
 * intent from the package manager. It walks the content view depth-first and prints each visible
 * leaf view.
 */
package pay.messenger;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pay.messenger.view.MainPlayActivity;
import stubs.StubServer;

/**
 * The app's start, not a test: runs the launcher activity under Robolectric (create, start, resume) with the
 * stand-in server running and adgate.url pointed at it, and prints the start screen's controls.
 * Surefire runs it only when asked: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        HttpServer server = StubServer.start(0);
        // The property is set before the activity is built, so anything that reads it during setup
        // reaches the local server. The /v2/ suffix matches the offer paths StubServer answers.
        System.setProperty("adgate.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/v2/");
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // buildActivity always creates a MainPlayActivity and only passes the intent along, so the
        // class name printed below comes from the manifest's launch intent.
        MainPlayActivity activity = Robolectric.buildActivity(MainPlayActivity.class, launch).setup().get();
        System.out.println("Started " + launch.getComponent().getClassName() + ", \"" + activity.getTitle() + "\" shows:");
        print(activity.findViewById(android.R.id.content));
        server.stop(0);
    }

    /**
     * Recurses into every ViewGroup without printing the group itself, and checks visibility only
     * on leaves. A visible TextView inside a hidden layout is therefore still printed.
     */
    private static void print(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view.getVisibility() == View.VISIBLE) {
            // Only TextViews, buttons included, get their text quoted, and other leaves print just
            // their class name.
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println("  " + view.getClass().getSimpleName() + text + (view.isClickable() ? " (clickable)" : ""));
        }
    }
}
