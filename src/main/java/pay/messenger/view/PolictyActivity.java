/*
 * Displays the privacy policy page bundled in the app's assets by loading it into the layout's
 * WebView through the android_asset file URL.
 */
package pay.messenger.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.fungame.play2048.R;

public class PolictyActivity extends AppCompatActivity {
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activty_policy);
		WebView view = findViewById(R.id.policy);
		view.loadUrl("file:///android_asset/privacypolicy.html");
	}
}
