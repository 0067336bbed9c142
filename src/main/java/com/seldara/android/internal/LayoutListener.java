/*
 * VideoPlayerActivity registers this on the progress bar's view tree, and it reads the activity's
 * progressBar field directly.
 */
package com.seldara.android.internal;

import android.view.ViewTreeObserver;
import android.widget.ProgressBar;

/**
 * Waits until the progress bar has a size, then starts the player's progress timer.
 */
final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
  private final VideoPlayerActivity activity;

  LayoutListener(VideoPlayerActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onGlobalLayout() {
    final ProgressBar progressBar = activity.progressBar;
    // Layout passes can run before the bar is measured. Waiting for a non-zero size, then
    // unregistering, starts the timer exactly once.
    if (progressBar.getWidth() != 0 && progressBar.getHeight() != 0) {
      progressBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      activity.scheduleSkipTimer();
    }
  }
}
