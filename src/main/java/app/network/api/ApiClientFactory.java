package app.network.api;

import app.constants.SmsConstants;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import java.util.HashMap;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClientFactory {

    public static Retrofit retrofitClient;
    static HttpLoggingInterceptor loggingInterceptor;

    static {
        loggingInterceptor = new HttpLoggingInterceptor();
        // Headers carry the session token, so only request lines and status codes are logged
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
    }

    /**
     * A new OkHttp client with these headers is built on every call and handed to the cached
     * Retrofit, so each call carries the headers (the session) of the moment.
     */
    public static Retrofit buildRetrofit(HashMap<String, String> headers) {
        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
        okHttpBuilder.addInterceptor(new HeaderInterceptor(headers));
        // This runs after the header interceptor, so each logged request already carries those
        // headers.
        okHttpBuilder.addInterceptor(loggingInterceptor);
        OkHttpClient okHttpClient = okHttpBuilder.build();
        // The cached client is rebuilt only when there is none or the base URL has changed
        if (null == retrofitClient || !retrofitClient.baseUrl().toString().equals(SmsConstants.apiBaseUrl)) {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(SmsConstants.apiBaseUrl);
            retrofitBuilder.client(okHttpClient);
            retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
            retrofitClient = retrofitBuilder.build();
        }
        return retrofitClient.newBuilder().client(okHttpClient).build();
    }
}
