// Stand-in for the maker's service client library, which no registry serves: only what this client calls.
package com.syratec.service.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.config.HttpClientConfig;
import com.syratec.service.client.config.RequestDestination;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Makes a Retrofit client of an API interface over OkHttp, with JSON bodies read and written by Jackson.
 */
public class ServiceClientBuilder {

    private final String baseUrl;
    private final Class<?> apiClass;
    private AuthTokenProvider authTokenProvider;
    private HttpClientConfig config = HttpClientConfig.createDefault();

    public ServiceClientBuilder(String baseUrl, Class<?> apiClass) {
        this.baseUrl = baseUrl;
        this.apiClass = apiClass;
    }

    public ServiceClientBuilder setAuthTokenProvider(AuthTokenProvider authTokenProvider) {
        this.authTokenProvider = authTokenProvider;
        return this;
    }

    public ServiceClientBuilder setHttpClientConfiguration(HttpClientConfig config) {
        this.config = config;
        return this;
    }

    /**
     * Every request goes to the base URL here, whatever the destination.
     */
    public ServiceClientBuilder setRequestDestination(RequestDestination requestDestination) {
        return this;
    }

    public Object build() {
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequestsPerHost(config.getMaxConnectionsPerHost());
        OkHttpClient.Builder http = new OkHttpClient.Builder()
                .dispatcher(dispatcher)
                .connectTimeout(config.getConnectionTimeOutInSeconds(), TimeUnit.SECONDS)
                .readTimeout(config.getReadTimeOutInSeconds(), TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(config.getMaxConnectionsPerHost(),
                        config.getPooledConnectionTimeOutInSeconds(), TimeUnit.SECONDS));
        int maxRetries = config.getMaxRetries();
        http.addInterceptor(chain -> {
            Request request = chain.request();
            if (authTokenProvider != null) {
                request = request.newBuilder().header("Authorization", "Bearer " + authTokenProvider.getToken()).build();
            }
            for (int attempt = 0; ; attempt++) {
                try {
                    return chain.proceed(request);
                } catch (IOException e) {
                    if (attempt >= maxRetries) {
                        throw e;
                    }
                }
            }
        });
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(http.build())
                .addConverterFactory(JacksonConverterFactory.create(new ObjectMapper()))
                .build()
                .create(apiClass);
    }
}
