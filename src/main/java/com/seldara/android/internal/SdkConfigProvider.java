/*
 * Builds a new config from the application's manifest meta-data on each get. Absent keys fall back
 * to app id 0, offer wall on and skip button off.
 */
package com.seldara.android.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * SDK settings from the app manifest's meta-data, read again on every call.
 */
public final class SdkConfigProvider {
  public final int appId;
  public final boolean offerWallEnabled;
  public final boolean showSkipButton;

  private SdkConfigProvider(Bundle metaData) {
    // Bundle getters return the given default when a key is missing or holds another type, so a
    // string APP_ID reads as 0.
    appId = metaData.getInt("com.seldara.android.APP_ID", 0);
    offerWallEnabled = metaData.getBoolean("com.seldara.android.OFFER_WALL_ENABLED", true);
    showSkipButton = metaData.getBoolean("com.seldara.android.SHOW_SKIP_BUTTON", false);
  }

  public static SdkConfigProvider get(Context context) {
    Bundle metaData = null;
    try {
      // metaData is null when the manifest declares no meta-data at all.
      metaData = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
    } catch (PackageManager.NameNotFoundException e) {
      // A failed lookup of the app's own package is only logged, and the defaults below are used.
      Logger.error("Could not read the SDK meta-data", e);
    }
    // Without meta-data every setting keeps its default.
    return new SdkConfigProvider(metaData != null ? metaData : Bundle.EMPTY);
  }
}
