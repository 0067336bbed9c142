/*
 * Builds the Retrofit service for the ad backend and the query parameters sent with its requests.
 * getApi creates the service once under double-checked locking and installs UserAgentInterceptor,
 * which calls applyQueryParameters on each request under baseUrl; buildWallUrl applies the same
 * parameters to a wall URL. Extra parameters are held in a volatile map that is swapped for a new
 * one and never changed in place, so readers always see a complete map.
 */
package com.seldara.android.internal.network;

import android.content.Context;
import android.os.Build;

import androidx.annotation.WorkerThread;

import com.seldara.android.internal.DeviceInfo;
import com.seldara.android.internal.SdkConfigProvider;
import com.seldara.android.internal.data.Data;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

public final class AdApiClient {
  final Context context;
  final String baseUrl;
  private final AdvertisingIdProvider advertisingIdProvider;
  private volatile Map<String, String> extraParams;
  /**
   * Volatile is needed for the double-checked locking in getApi, so other threads see a fully
   * built service.
   */
  private volatile ApiService api;

  public AdApiClient(Context context, String baseUrl) {
    // Keeping only the application context means the long-lived client does not hold on to an
    // Activity.
    this.context = context.getApplicationContext();
    this.baseUrl = baseUrl;
    this.advertisingIdProvider = new AdvertisingIdProvider(context);
  }

  /**
   * The advertising info lookup and device details are read here, hence the worker-thread rule.
   * setQueryParameter replaces any earlier value of the same name, so an extra parameter named
   * like a built-in one, such as appid, overrides it.
   */
  @WorkerThread
  HttpUrl.Builder applyQueryParameters(HttpUrl.Builder builder) {
    final SdkConfigProvider config = SdkConfigProvider.get(context);
    final DeviceInfo deviceInfo = DeviceInfo.get(context);
    final boolean isAdTrackingEnabled = advertisingIdProvider.isAdTrackingEnabled();

    // gaid is sent only when ad tracking is allowed; the random per-install seldara_uid is always
    // sent.
    if (isAdTrackingEnabled) {
      builder.setQueryParameter("gaid", advertisingIdProvider.getGaid());
    }

    builder.setQueryParameter("ad_tracking_enabled", Boolean.toString(isAdTrackingEnabled));
    builder.setQueryParameter("seldara_uid", advertisingIdProvider.getAdvertisingId());
    builder.setQueryParameter("appid", Integer.toString(config.appId))
        .setQueryParameter("platform", "Android")
        .setQueryParameter("sdk_type", "Android")
        .setQueryParameter("osversion", Build.VERSION.RELEASE)
        .setQueryParameter("device", Build.MODEL)
        .setQueryParameter("devicename", deviceInfo.getDeviceName())
        .setQueryParameter("sdkversion", "1.4.1")
        .setQueryParameter("pkd_id", deviceInfo.packageName)
        .setQueryParameter("pkg_rev", deviceInfo.packageRevision)
        .setQueryParameter("app_version", deviceInfo.appVersion)
        .setQueryParameter("display_w", Integer.toString(deviceInfo.displayWidth))
        .setQueryParameter("display_h", Integer.toString(deviceInfo.displayHeight))
        .setQueryParameter("display_d", Float.toString(deviceInfo.displayDensity))
        .setQueryParameter("language_code", Locale.getDefault().getISO3Language())
        .setQueryParameter("timezone", deviceInfo.getTimezone())
        .setQueryParameter("carrier_name", deviceInfo.getCarrierName());

    // Reading the field once keeps the loop on one map even if setExtraParams swaps it meanwhile.
    final Map<String, String> params = extraParams;
    if (params != null) {
      for (Map.Entry<String, String> pair : params.entrySet()) {
        builder.setQueryParameter(pair.getKey(), pair.getValue());
      }
    }
    return builder;
  }

  public ApiService getApi() {
    if (api == null) {
      synchronized (this) {
        if (api == null) {
          // Connect and read time out after 30 seconds, write after 15.
          final OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
              .connectTimeout(30, TimeUnit.SECONDS)
              .readTimeout(30, TimeUnit.SECONDS)
              .writeTimeout(15, TimeUnit.SECONDS)
              .addInterceptor(new UserAgentInterceptor(this));

          final Retrofit retrofit = new Retrofit.Builder()
              .baseUrl(baseUrl)
              .addConverterFactory(MoshiConverterFactory.create(Data.moshi()))
              .client(httpClientBuilder.build())
              .build();

          api = retrofit.create(ApiService.class);
        }
      }
    }
    return api;
  }

  public void trackEvent(String url) {
    // The request runs asynchronously and its result goes to TrackingCallback; the interceptor
    // adds the query parameters when the URL lies under baseUrl.
    getApi().track(url).enqueue(new TrackingCallback(this));
  }

  /**
   * The first call stores a copy of the map. Later calls merge into a new copy, so keys accumulate,
   * newer values win and a wall URL being built keeps the map it read. Use storeExtraParams to
   * replace the map outright.
   */
  public synchronized void setExtraParams(Map<String, String> params) {
    if (extraParams != null) {
      final Map<String, String> merged = new HashMap<>(extraParams);
      // Example: stored {a=1} merged with {a=2, b=3} gives {a=2, b=3}.
      merged.putAll(params);
      extraParams = merged;
    } else {
      storeExtraParams(params);
    }
  }

  @WorkerThread
  public String buildWallUrl(String accessToken) {
    final HttpUrl.Builder url = HttpUrl.parse(baseUrl)
        .newBuilder()
        .addPathSegment("wall")
        .setQueryParameter("salt", accessToken)
        .setQueryParameter("location", "sdk");

    return applyQueryParameters(url).toString();
  }

  /**
   * Copying keeps later changes to the caller's map out of the stored parameters.
   */
  public synchronized void storeExtraParams(Map<String, String> params) {
    this.extraParams = new HashMap<>(params);
  }
}
