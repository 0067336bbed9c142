/*
 * Static helpers write debug and error logs under one tag. The singleton's video callbacks log
 * start, skip and completion with the ad's video URL. Each executor has a single thread, so tasks
 * submitted to one of them run one at a time in submission order, and waiting on a later task
 * means earlier ones have finished.
 */
package com.seldara.android.internal;

import android.util.Log;

import com.seldara.android.internal.data.VideoAd;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Logging under one tag, the SDK's two single-thread executors, and the video event log.
 */
public final class Logger {
  private static final String TAG = "Seldara";
  private static final Logger instance = new Logger();

  public static final ExecutorService executor = Executors.newSingleThreadExecutor();
  public static final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

  public static Logger get() {
    return instance;
  }

  public static void log(String message) {
    Log.d(TAG, message);
  }

  public static void log(String message, Throwable t) {
    Log.d(TAG, message, t);
  }

  public static void error(String message, Throwable t) {
    Log.e(TAG, message, t);
  }

  public void onVideoStarted(VideoAd ad) {
    log("Video started: " + ad.videoUrl);
  }

  public void onVideoSkipped(VideoAd ad) {
    log("Video skipped: " + ad.videoUrl);
  }

  public void onVideoCompleted(VideoAd ad) {
    log("Video completed: " + ad.videoUrl);
  }
}
