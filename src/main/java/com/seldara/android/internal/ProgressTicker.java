/*
 * Reads position and duration from the activity's VideoView and writes to its progressBar,
 * durationText and handler fields.
 */
package com.seldara.android.internal;

/**
 * Updates the player's progress bar and remaining seconds, then reposts itself on the handler
 * until the activity removes its callbacks.
 */
final class ProgressTicker implements Runnable {
  private final VideoPlayerActivity activity;
  private final int interval;

  ProgressTicker(VideoPlayerActivity activity, int interval) {
    this.activity = activity;
    this.interval = interval;
  }

  @Override
  public void run() {
    final int position = activity.videoView.getCurrentPosition();
    activity.progressBar.setProgress(position);
    // Rounded up, so 1 ms left still shows "1".
    final int left = Math.max(activity.videoView.getDuration() - position, 0);
    // (left + 999) / 1000 gives 5 for 4001 ms, 4 for 4000 ms and 0 for 0 ms.
    activity.durationText.setText(String.valueOf((left + 999) / 1000));
    // The max with 0 above keeps the count from going negative when the position passes the
    // reported duration.
    activity.handler.postDelayed(this, interval);
  }
}
