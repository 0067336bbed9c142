/*
 * Nests the listener contract that lifecycle owners call on resume and on pause.
 */
package com.seldara.android.internal;

/**
 * Holds the lifecycle listener interface; the SDK's caller drives onResume and onPause.
 */
public final class AppLifecycle {
  public interface AppLifecycleListener {
    void onResume();

    void onPause();
  }
}
