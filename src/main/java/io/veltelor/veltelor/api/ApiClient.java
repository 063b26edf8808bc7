package io.veltelor.veltelor.api;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import io.veltelor.veltelor.session.SessionManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    private Context mCtx;
    private Retrofit mRetrofit;
    private SessionManager tokenStore;

    public ApiClient(final Context context) {

        // the selected region holds the base URL of the backend
        String selectedCity = context.getSharedPreferences("VeltelorKeyValStore", Context.MODE_PRIVATE).getString("SELECTED_REGION", "");

        mCtx = context;

        this.tokenStore = new SessionManager(context);

        // With no stored region the constructor stops here, leaving mRetrofit null; getApi builds
        // it from the region stored by then.
        if (selectedCity == null || selectedCity.equals("")) {
            Log.e("ERROR_LOG", "The baseUrl is null or empty, this should not happen");
            return;
        }

        // Retrofit rejects a base URL whose path does not end in "/", so the stored region value
        // must end with one.
        this.mRetrofit = new Retrofit.Builder()
                .baseUrl(selectedCity)
                .addConverterFactory(GsonConverterFactory.create())
                .client(this.createHttpClient())
                .build();
    }

    public OkHttpClient createHttpClient() {

        final OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        final HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();

        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        interceptor.redactHeader("Authorization");

        httpClient.readTimeout(60, TimeUnit.SECONDS);
        httpClient.connectTimeout(60, TimeUnit.SECONDS);
        // Application interceptors run in the order they are added. The auth header is set first,
        // so the 401 check and the logger see the final request. The logger records full bodies
        // but redacts Authorization.
        httpClient.addInterceptor(new AuthHeaderInterceptor());
        httpClient.addInterceptor(new UnauthorizedInterceptor());
        httpClient.addInterceptor(interceptor);

        return httpClient.build();
    }

    public <S> S getApi(Class<S> serviceClass) {

        // Builds the Retrofit instance lazily when the constructor did not.
        if (this.mRetrofit == null) {
            String selectedCity = mCtx.getSharedPreferences("VeltelorKeyValStore", Context.MODE_PRIVATE).getString("SELECTED_REGION", "");
            this.mRetrofit = new Retrofit.Builder()
                    .baseUrl(selectedCity)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(this.createHttpClient())
                    .build();
        }

        return mRetrofit.create(serviceClass);
    }

    // adds the JSON accept header and the bearer token to every request
    private class AuthHeaderInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            final Request original = chain.request();

            final String jwtToken = tokenStore.getToken();

            final Request request = original
                    .newBuilder()
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + jwtToken)
                    .method(original.method(), original.body())
                    .build();

            return chain.proceed(request);
        }
    }

    // drops the stored session when the server answers 401
    private class UnauthorizedInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Response response = chain.proceed(chain.request());

            // Without a session (the "empty" token) there is nothing to end: logging out again
            // would send a logged-out user back to the start on every such answer.
            if (response.code() == 401 && !tokenStore.getToken().equals("empty")) {
                // The session is cleared, but the 401 response is still returned to the caller.
                tokenStore.invalidate();
            }

            return response;
        }
    }
}
