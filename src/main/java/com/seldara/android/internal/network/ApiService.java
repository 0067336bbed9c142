/*
 * Retrofit declarations for a relative offer-wall ping, tracking calls to absolute URLs, and a
 * streamed download whose body is read incrementally instead of being buffered whole.
 */
package com.seldara.android.internal.network;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface ApiService {
  @GET("offerwall/opened")
  Call<Void> notifyOfferWallOpened();

  @GET
  Call<Void> track(@Url String url);

  @Streaming
  @GET
  Call<ResponseBody> downloadFile(@Url String url);
}
