/*
 * Builds a Retrofit-backed AdgateService for each instance and hands it to subclasses through
 * getService(). The constructor runs initRetrofit, which assembles an OkHttp client with an
 * interceptor chain and 120-second read and connect timeouts, a Gson converter and an RxJava2 call
 * adapter. setDataUser rebuilds the whole stack and replaces the stored service.
 */
package pay.messenger.retrofit.adgate;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class RetrofitAdgateClient {

    private AdgateService retrofitService;

    /**
     * Swaps in a freshly built service; anyone already holding the result of getService() keeps
     * the old instance.
     */
    public void setDataUser() {
        initRetrofit();
    }

    public RetrofitAdgateClient() {
        initRetrofit();
    }

    private void initRetrofit() {
        retrofitService = retrofitBuilder().create(AdgateService.class);
    }

    private Retrofit retrofitBuilder() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();
        addInterceptForAuthorization(okHttpClient);
        // Added after the authorization interceptor, and OkHttp runs application interceptors in
        // the order they are added, so the logger sees the request that interceptor passes on.
        okHttpClient.addInterceptor(logging)
                .readTimeout(120, TimeUnit.SECONDS)
                .connectTimeout(120, TimeUnit.SECONDS);
        return new Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(getGson()))
                .client(okHttpClient.build())
                .baseUrl(System.getProperty("adgate.url", "https://api.adgatemedia.com/v2/"))
                .build();
    }

    private Gson getGson() {
        return new GsonBuilder()
                .create();
    }

    protected AdgateService getService() {
        return retrofitService;
    }

    private void addInterceptForAuthorization(OkHttpClient.Builder okHttpClient) {
        okHttpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                Request.Builder newRequest = request.newBuilder();
                request = newRequest.build();
                return chain.proceed(request);
            }
        });
    }
}
