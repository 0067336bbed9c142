/*
 * OkHttp interceptor that adds the client's shared query parameters and a User-Agent header to
 * every request whose URL starts with the client's baseUrl. Requests to other URLs pass through
 * unchanged.
 */
package com.seldara.android.internal.network;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;

import com.seldara.android.internal.ContextCache;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class UserAgentInterceptor implements Interceptor {
  final AdApiClient apiClient;
  final ContextCache<String, Context> userAgentCache;

  UserAgentInterceptor(AdApiClient apiClient) {
    this.apiClient = apiClient;
    this.userAgentCache = new ContextCache<>(UserAgentInterceptor::readUserAgent);
  }

  private static String readUserAgent(Context context) {
    // The WebView user agent is read from API 17 up; older devices or any exception fall back to
    // the JVM http.agent property.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      try {
        return WebSettings.getDefaultUserAgent(context);
      } catch (Exception ignored) {
      }
    }
    return System.getProperty("http.agent");
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    final HttpUrl url = request.url();
    // A plain string prefix match, so the URL must start with baseUrl exactly as written.
    if (url.toString().startsWith(apiClient.baseUrl)) {
      final Request.Builder reqBuilder = request.newBuilder();
      reqBuilder.url(apiClient.applyQueryParameters(url.newBuilder()).build());
      // Header value comes from the ContextCache keyed on the client's application context.
      reqBuilder.header("User-Agent", userAgentCache.get(apiClient.context));
      request = reqBuilder.build();
    }
    return chain.proceed(request);
  }
}
