package com.syratec.dataservices.schemaregistry.client.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.syratec.dataservices.tools.http.exceptions.HttpException;
import com.syratec.dataservices.tools.http.exceptions.responses.HttpError;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import okhttp3.Request;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Runs Retrofit calls: maps error answers to exceptions, serves answers from the shared cache and
 * falls back when the registry cannot be reached and its absence is tolerated.
 */
@Slf4j
public class RetrofitCallProxyFactory {

    private final ObjectMapper mapper;
    private final Cache<String, Object> cache;
    private final boolean tolerateRegistryAbsence;

    public RetrofitCallProxyFactory(ObjectMapper mapper, Cache<String, Object> cache, boolean tolerateRegistryAbsence) {
        this.mapper = mapper;
        this.cache = cache;
        this.tolerateRegistryAbsence = tolerateRegistryAbsence;
    }

    public <T> CallProxy<T> proxy(Call<T> call) {
        return new CallProxy<>(call);
    }

    public class CallProxy<T> {

        private final Call<T> call;
        private BiFunction<Integer, HttpError, RuntimeException> errorConsumer;
        private BooleanSupplier cacheCondition;
        private Function<Request, String> cacheKeyMapper;
        private Function<Request, T> toleranceBehavior;

        CallProxy(Call<T> call) {
            this.call = call;
        }

        /**
         * @param errorConsumer - gives the exception to throw for an HTTP status and the error body.
         */
        public CallProxy<T> errorConsumer(BiFunction<Integer, HttpError, RuntimeException> errorConsumer) {
            this.errorConsumer = errorConsumer;
            return this;
        }

        public CallProxy<T> cached() {
            return cached(() -> true);
        }

        /**
         * Caches the answer when the condition holds.
         */
        public CallProxy<T> cached(BooleanSupplier condition) {
            this.cacheCondition = condition;
            return this;
        }

        /**
         * Adds a key taken from the request to the cache key, which is otherwise its method and URL.
         */
        public CallProxy<T> requestBasedCacheKeyMapper(Function<Request, String> cacheKeyMapper) {
            this.cacheKeyMapper = cacheKeyMapper;
            return this;
        }

        /**
         * Gives the answer to return, uncached, when the registry cannot be reached and its absence is
         * tolerated.
         */
        public CallProxy<T> toleranceBehavior(Function<Request, T> toleranceBehavior) {
            this.toleranceBehavior = toleranceBehavior;
            return this;
        }

        @SuppressWarnings("unchecked")
        public T execute() {
            Request request = call.request();
            String key = cacheKey(request);
            if (key != null) {
                Object cachedAnswer = cache.getIfPresent(key);
                if (cachedAnswer != null) {
                    return (T) cachedAnswer;
                }
            }

            Response<T> response;
            try {
                response = call.execute();
            } catch (IOException e) {
                if (tolerateRegistryAbsence && toleranceBehavior != null) {
                    log.warn("Schema registry is not reachable at {}, tolerated: {}", request.url(), e.toString());
                    return toleranceBehavior.apply(request);
                }
                throw new UncheckedIOException(e);
            }

            if (!response.isSuccessful()) {
                HttpError error = readError(response);
                throw errorConsumer == null
                        ? HttpException.with(response.code(), error.getMessage())
                        : errorConsumer.apply(response.code(), error);
            }
            T body = response.body();
            if (key != null && body != null) {
                cache.put(key, body);
            }
            return body;
        }

        private String cacheKey(Request request) {
            if (cache == null || cacheCondition == null || !cacheCondition.getAsBoolean()) {
                return null;
            }
            String key = request.method() + " " + request.url();
            return cacheKeyMapper == null ? key : key + " " + cacheKeyMapper.apply(request);
        }

        /**
         * An error body that is not an HttpError still gives one, with the status as its code.
         */
        private HttpError readError(Response<T> response) {
            try (ResponseBody body = response.errorBody()) {
                HttpError error = mapper.readValue(body.string(), HttpError.class);
                if (error != null) {
                    return error;
                }
            } catch (IOException e) {
                log.debug("Error body of status {} is not an HttpError: {}", response.code(), e.toString());
            }
            HttpError error = new HttpError();
            error.setCode(String.valueOf(response.code()));
            error.setMessage(response.message());
            return error;
        }
    }
}
