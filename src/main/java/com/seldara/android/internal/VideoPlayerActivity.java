/*
 * Plays a cached video ad full screen, then either opens the end card or closes. onCreate wires
 * the views and listeners, or finishes at once when the video is not cached. onResume seeks to the
 * saved position, starts playback, schedules the exit button after the ad's skip delay and starts
 * the progress ticker, while onPause stores the position and drops pending callbacks. The exit
 * button stops playback and records a skip; the optional skip button and playback completion both
 * record completion and open the end card.
 */
package com.seldara.android.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import com.seldara.android.R;
import com.seldara.android.internal.data.CachedVideoAd;

public final class VideoPlayerActivity extends BaseActivity {
  /**
   * Main-thread handler that holds the delayed showExitButton post; cancelPendingCallbacks clears
   * it.
   */
  final Handler handler = new Handler(Looper.getMainLooper());
  ProgressBar progressBar;
  VideoView videoView;
  TextView durationText;
  private CachedVideoAd video;
  private View exitButton;
  /**
   * Playback position in milliseconds, carried across pause, resume and saved state.
   */
  private int position;

  public static void start(Context context, CachedVideoAd video) {
    final Intent intent = new Intent(context, VideoPlayerActivity.class);
    intent.putExtra("video", video);

    // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that is
    // not an Activity, such as an application or service context.
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    context.startActivity(intent);
  }

  /**
   * Swallowing the back key leaves the buttons and playback completion as the only ways out of the
   * player.
   */
  @Override
  public void onBackPressed() {
    // do nothing
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // KitKat and later get sticky immersive mode, so swiped-in bars hide again; older versions get
    // plain fullscreen with hidden navigation.
    getWindow()
        .getDecorView()
        .setSystemUiVisibility(
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                : View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

    setContentView(R.layout.com_seldara_activity_video_player);

    exitButton = findViewById(R.id.exit_button);
    // Stays hidden until the skip delay from onResume has passed.
    exitButton.setVisibility(View.INVISIBLE);
    exitButton.setOnClickListener(this::onSkipClicked);

    video = getIntent().getParcelableExtra("video");
    // An uncached video finishes the activity here, before any player view is looked up.
    if (video.isCached()) {
      durationText = findViewById(R.id.duration_text);
      progressBar = findViewById(R.id.progress);
      videoView = findViewById(R.id.video);
      videoView.setVideoURI(Uri.fromFile(video.file));
      videoView.setOnPreparedListener(this::onPrepared);
      videoView.setOnCompletionListener(this::onCompletion);

      // The config read runs on Logger's executor, and the button is then added through
      // runOnUiThread, because views may only be touched on the UI thread.
      Logger.executor.submit(this::showSkipButtonIfNeeded);
    } else {
      finish();
    }
  }

  @Override
  protected void onPause() {
    // The position is read before super.onPause, so onSaveInstanceState and the next onResume see
    // where playback stopped.
    position = videoView.getCurrentPosition();

    super.onPause();

    videoView.pause();
    // Removes a pending showExitButton; onResume posts it again with only the time still
    // remaining.
    cancelPendingCallbacks();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    position = savedInstanceState.getInt("position", 0);
  }

  @Override
  protected void onResume() {
    // Only a start from the beginning reports the video as started.
    if (position == 0) {
      Logger.get().onVideoStarted(video.ad);
    }

    videoView.seekTo(position);
    super.onResume();

    // Example: skipDelay 5 gives 5000 ms; at position 3000 the button appears after 2000 ms, and
    // at 6000 the delay is negative, so it shows at once. A negative skipDelay makes time
    // negative, and no exit button is shown.
    final int time = video.ad.skipDelay * 1000;
    if (time >= 0) {
      final int delay = time - position;
      if (delay <= 0) {
        exitButton.setVisibility(View.VISIBLE);
      } else {
        handler.postDelayed(this::showExitButton, delay);
      }
    }

    videoView.start();
    scheduleSkipTimer();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("position", position);
  }

  void scheduleSkipTimer() {
    // A zero width or height means layout has not run, so the circumference would be meaningless.
    if (progressBar.getWidth() == 0 || progressBar.getHeight() == 0) {
      // Progress bar is not laid out yet; wait for the layout pass.
      progressBar.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this));
    } else {
      // The tick interval follows the circumference around the progress bar's diagonal.
      final double circumference =
          Math.PI * Math.hypot(progressBar.getWidth(), progressBar.getHeight());
      final int ticks = (int) circumference;
      // Example: a 100x100 bar gives pi * 141.4 = 444 ticks; a 30000 ms video then ticks every 67
      // ms, while a 5000 ms video gives 11, raised to 16. Since both sides are non-zero, ticks is
      // at least 3.
      final int interval = Math.max(videoView.getDuration() / ticks, 16); // max 60fps
      new ProgressTicker(this, interval).run();
    }
  }

  private void onCompletion(MediaPlayer player) {
    showEndCard();
  }

  private void onExitClicked(View v) {
    showEndCard();
  }

  private void onPrepared(MediaPlayer player) {
    // Using the duration as the maximum lets the ticker set the progress straight in milliseconds.
    progressBar.setMax(player.getDuration());
  }

  private void onSkipClicked(View v) {
    stopPlaybackAndFinish();
  }

  private void addSkipButton() {
    final ViewGroup parent = findViewById(R.id.content);
    // Inflating with the parent but without attaching gives the button the parent's layout params
    // before addView.
    final View button = getLayoutInflater().inflate(R.layout.com_seldara_skip_button, parent, false);
    button.setOnClickListener(this::onExitClicked);
    parent.addView(button);
  }

  private void showSkipButtonIfNeeded() {
    if (SdkConfigProvider.get(this).showSkipButton) {
      runOnUiThread(this::addSkipButton);
    }
  }

  private void showExitButton() {
    final boolean rtl =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
            && getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

    // makeInAnimation slides in from the left when its flag is true, so right-to-left layouts
    // slide in from the left and others from the right.
    exitButton.startAnimation(AnimationUtils.makeInAnimation(this, rtl));
    exitButton.setVisibility(View.VISIBLE);
  }

  private void stopPlaybackAndFinish() {
    videoView.stopPlayback();
    finish();
    // finish only marks the activity to close, so the skip is still recorded after it.
    recordSkip();
  }

  private void recordSkip() {
    Logger.get().onVideoSkipped(video.ad);
  }

  private void showEndCard() {
    Logger.get().onVideoCompleted(video.ad);
    // Completion is logged before the end card opens, and the player finishes so returning does
    // not show it again.
    EndCardActivity.start(this, video);

    finish();
  }

  private void cancelPendingCallbacks() {
    // A null token removes every callback and message posted to this handler.
    handler.removeCallbacksAndMessages(null);
  }
}
