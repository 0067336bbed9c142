/*
 * Plays the end-card file of a CachedVideoAd in a full-screen activity and closes on its close
 * button. start and onCreate must agree on the "video" extra key, which carries the ad as a
 * Parcelable.
 */
package com.seldara.android.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import com.seldara.android.R;
import com.seldara.android.internal.data.CachedVideoAd;

/**
 * Plays the cached end-card video after an ad; finishes at once when the ad has none.
 */
public final class EndCardActivity extends BaseActivity {
  public static void start(Context context, CachedVideoAd video) {
    final Intent intent = new Intent(context, EndCardActivity.class);
    intent.putExtra("video", video);
    // An activity started from a non-activity context, such as the application, needs a new task.
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final CachedVideoAd video = getIntent().getParcelableExtra("video");
    // This tests the ad's end-card URL, not whether the file exists. An ad without one finishes
    // before any layout is set.
    if (!video.ad.hasEndCard()) {
      finish();
      return;
    }

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.com_seldara_activity_end_card);
    findViewById(R.id.end_card_close).setOnClickListener(v -> finish());

    final VideoView videoView = findViewById(R.id.end_card_video);
    // The end-card is played straight from the cache file through a file URI.
    videoView.setVideoURI(Uri.fromFile(video.endCardFile));
    videoView.start();
  }
}
