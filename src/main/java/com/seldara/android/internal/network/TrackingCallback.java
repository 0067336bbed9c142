/*
 * Receives enqueued tracking calls, and both outcomes only log the request URL.
 */
package com.seldara.android.internal.network;

import com.seldara.android.internal.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Tracking is fire-and-forget, so a failed call is only logged.
 */
final class TrackingCallback implements Callback<Void> {
  TrackingCallback(AdApiClient apiClient) {
  }

  @Override
  public void onResponse(Call<Void> call, Response<Void> response) {
    // Responses with non-2xx codes still arrive in onResponse, so the code is checked here.
    // onFailure covers network and conversion errors.
    if (!response.isSuccessful()) {
      Logger.log("Tracking failed with HTTP " + response.code() + ": " + call.request().url());
    }
  }

  @Override
  public void onFailure(Call<Void> call, Throwable t) {
    Logger.log("Tracking failed: " + call.request().url(), t);
  }
}
