/*
 * Gathers package version and screen metrics once through a static ContextCache, so every later
 * get returns the first instance whatever context is passed. The constructor keeps the application
 * context for the carrier lookup. Device name, timezone and carrier are read fresh on each call
 * rather than cached.
 */
package com.seldara.android.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.TimeZone;

/**
 * Package and display facts, read once per process.
 */
public final class DeviceInfo {
  private static final ContextCache<DeviceInfo, Context> cache = new ContextCache<>(DeviceInfo::new);

  private final Context context;
  public final String packageName;
  public final String packageRevision;
  public final String appVersion;
  public final int displayWidth;
  public final int displayHeight;
  public final float displayDensity;

  private DeviceInfo(Context context) {
    // The instance lives in a static cache for the process, so only the application context is
    // kept, never the passed activity.
    this.context = context.getApplicationContext();
    this.packageName = context.getPackageName();
    final PackageInfo info;
    try {
      info = context.getPackageManager().getPackageInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      // A failed lookup of the running app's own package is turned into an unchecked exception
      // that propagates out of the first get.
      throw new IllegalStateException(e);
    }
    // versionCode is stored as text, so 42 becomes "42".
    this.packageRevision = String.valueOf(info.versionCode);
    this.appVersion = info.versionName;
    // Metrics are captured at first access. Later rotation does not change the cached width and
    // height.
    final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    this.displayWidth = metrics.widthPixels;
    this.displayHeight = metrics.heightPixels;
    this.displayDensity = metrics.density;
  }

  public static DeviceInfo get(Context context) {
    return cache.get(context);
  }

  public String getDeviceName() {
    return Build.MANUFACTURER + " " + Build.MODEL;
  }

  public String getTimezone() {
    return TimeZone.getDefault().getID();
  }

  public String getCarrierName() {
    final TelephonyManager telephony =
        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    return telephony.getNetworkOperatorName();
  }
}
