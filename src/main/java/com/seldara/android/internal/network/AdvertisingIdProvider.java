/*
 * Supplies the identifiers sent with ad requests: a random per-install id kept in shared
 * preferences, and the Google Play services advertising id with its limit-tracking flag. Play
 * services is reached only through reflection, so the code also runs when that library is absent.
 * Every failure along the way becomes a null id and tracking treated as limited. The advertising
 * info is read through a ContextCache.
 */
package com.seldara.android.internal.network;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.seldara.android.internal.ContextCache;
import com.seldara.android.internal.Logger;

import java.lang.reflect.Method;
import java.util.UUID;

public final class AdvertisingIdProvider {
  private final ContextCache<GmsAdvertisingIdHelper.AdvertisingIdInfo, Context> infoCache =
      new ContextCache<>(GmsAdvertisingIdHelper::fetchAdvertisingInfo);
  final Context context;
  private String advertisingId;

  public AdvertisingIdProvider(Context context) {
    this.context = context.getApplicationContext();
  }

  @WorkerThread
  synchronized String getAdvertisingId() {
    if (advertisingId == null) {
      final SharedPreferences settings = context
          .getSharedPreferences("com.seldara.android.preferences", Context.MODE_PRIVATE);
      String id = settings.getString("advertising_id", null);
      if (id == null) {
        id = UUID.randomUUID().toString();
        // apply writes in the background; the field below already holds the id for this process.
        settings.edit().putString("advertising_id", id).apply();
      }
      advertisingId = id;
    }

    return advertisingId;
  }

  @WorkerThread
  String getGaid() {
    final GmsAdvertisingIdHelper.AdvertisingIdInfo info = infoCache.get(context);
    return info.getId();
  }

  @WorkerThread
  boolean isAdTrackingEnabled() {
    final GmsAdvertisingIdHelper.AdvertisingIdInfo info = infoCache.get(context);
    // Tracking counts as enabled only when the limit flag reads false.
    return !info.isLimitAdTrackingEnabled();
  }

  static final class GmsAdvertisingIdHelper {
    /**
     * Null when the AdvertisingIdClient class cannot be loaded, which turns every call below into
     * a no-op or a default.
     */
    private final static Class advertisingIdClientClass;

    static {
      Class clientClass;
      try {
        clientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
      } catch (ClassNotFoundException e) {
        clientClass = null;
      }

      advertisingIdClientClass = clientClass;
    }

    @NonNull
    static AdvertisingIdInfo fetchAdvertisingInfo(Context context) {
      Object infoObj = null;
      if (advertisingIdClientClass != null) {
        try {
          // Invoked with a null receiver because getAdvertisingIdInfo is static; any exception is
          // logged and leaves infoObj null.
          infoObj = advertisingIdClientClass
              .getMethod("getAdvertisingIdInfo", Context.class)
              .invoke(null, context);
        } catch (Exception e) {
          Logger.error("Could not getAdvertisingIdInfo", e);
        }
      }
      return new AdvertisingIdInfo(infoObj);
    }

    /**
     * Calls the static setter by reflection when the client class exists; failures are only
     * logged.
     */
    static void setSkipGmsCoreVersionCheck(boolean value) {
      if (advertisingIdClientClass != null) {
        try {
          advertisingIdClientClass
              .getMethod("setShouldSkipGmsCoreVersionCheck", boolean.class)
              .invoke(null, value);
        } catch (Exception e) {
          Logger.error("Could not setShouldSkipGmsCoreVersionCheck", e);
        }
      }
    }

    static final class AdvertisingIdInfo {
      private final Object infoObject;
      private final Method isLimitAdTrackingMethod;
      private final Method getIdMethod;

      private AdvertisingIdInfo(@Nullable Object infoObject) {
        this.infoObject = infoObject;

        Method getIdMethod = null;
        Method isLimitAdTrackingMethod = null;
        if (this.infoObject != null) {
          final Class infoClass = this.infoObject.getClass();
          try {
            // Lookups run in this order, so a missing getId still keeps the limit-tracking method
            // found first.
            isLimitAdTrackingMethod = infoClass.getMethod("isLimitAdTrackingEnabled");
            getIdMethod = infoClass.getMethod("getId");
          } catch (NoSuchMethodException ignored) {
            // ignore
          }
        }
        this.getIdMethod = getIdMethod;
        this.isLimitAdTrackingMethod = isLimitAdTrackingMethod;
      }

      /**
       * Returns null when there is no info object, no getId method or the call fails.
       */
      public String getId() {
        if (infoObject != null && getIdMethod != null) {
          try {
            return (String) getIdMethod.invoke(infoObject);
          } catch (Exception ignored) {
            // ignore
          }
        }
        return null;
      }

      /**
       * Every failure answers true, so an unknown state counts as limited and no gaid is sent.
       */
      boolean isLimitAdTrackingEnabled() {
        if (infoObject != null && isLimitAdTrackingMethod != null) {
          try {
            return (boolean) isLimitAdTrackingMethod.invoke(infoObject);
          } catch (Exception e) {
            return true;
          }
        }
        return true;
      }
    }
  }
}
