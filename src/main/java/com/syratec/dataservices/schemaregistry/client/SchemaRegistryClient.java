/*
 * Exposes a schema registry's HTTP endpoints as blocking Java calls that return plain results or
 * raise domain exceptions. Six generated API clients, one per controller, share a single base URL,
 * token provider and HTTP configuration. Every call is wrapped by one RetrofitCallProxyFactory,
 * which runs it and can also cache its result or, for registration, fall back to a locally
 * computed answer. Most methods read the first error detail code of a failed response and map it
 * to a specific exception, or otherwise to a generic HttpException. The nested Builder collects
 * cache limits, timeouts and OAuth settings, then makes one Caffeine cache and passes everything
 * to the protected constructor.
 */
package com.syratec.dataservices.schemaregistry.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.syratec.dataservices.schemaregistry.api.model.CompatibilityCheckResponse;
import com.syratec.dataservices.schemaregistry.api.model.CompatibilityConfig;
import com.syratec.dataservices.schemaregistry.api.model.EventGroupResponse;
import com.syratec.dataservices.schemaregistry.api.model.MetadataShortResponse;
import com.syratec.dataservices.schemaregistry.api.model.SchemaRegisterResponse;
import com.syratec.dataservices.schemaregistry.api.model.SchemaRequest;
import com.syratec.dataservices.schemaregistry.api.model.SchemaResponse;
import com.syratec.dataservices.schemaregistry.api.model.SchemaShortResponse;
import com.syratec.dataservices.schemaregistry.api.model.SubjectResponse;
import com.syratec.dataservices.schemaregistry.client.api.CompatibilityControllerClientApi;
import com.syratec.dataservices.schemaregistry.client.api.ConfigControllerClientApi;
import com.syratec.dataservices.schemaregistry.client.api.EventGroupControllerClientApi;
import com.syratec.dataservices.schemaregistry.client.api.MetadataControllerClientApi;
import com.syratec.dataservices.schemaregistry.client.api.SchemaControllerClientApi;
import com.syratec.dataservices.schemaregistry.client.api.SubjectControllerClientApi;
import com.syratec.dataservices.schemaregistry.client.util.AdditionalStringUtils;
import com.syratec.dataservices.schemaregistry.client.util.RetrofitCallProxyFactory;
import com.syratec.dataservices.schemaregistry.configuration.constants.CompatibilityLevel;
import com.syratec.dataservices.schemaregistry.exceptions.IncompatibleSchemaException;
import com.syratec.dataservices.schemaregistry.exceptions.InvalidCompatibilityLevelException;
import com.syratec.dataservices.schemaregistry.exceptions.InvalidSchemaException;
import com.syratec.dataservices.schemaregistry.exceptions.ReferenceNotFoundException;
import com.syratec.dataservices.schemaregistry.exceptions.SchemaNotFoundException;
import com.syratec.dataservices.schemaregistry.exceptions.SubjectNotFoundException;
import com.syratec.dataservices.schemaregistry.exceptions.VersionNotFoundException;
import com.syratec.dataservices.schemaregistry.utils.HashUtils;
import com.syratec.dataservices.tools.http.exceptions.HttpException;
import com.syratec.dataservices.tools.http.exceptions.responses.HttpError;
import com.syratec.dataservices.tools.http.exceptions.responses.HttpErrorDetail;
import com.syratec.service.client.ServiceClientBuilder;
import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.ser2cloudser.ServiceToCloudServiceAuthTokenProviderFactory;
import com.syratec.service.client.config.HttpClientConfig;
import com.syratec.service.client.config.RequestDestination;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import okhttp3.HttpUrl;

/**
 * Lombok generates the static log field here; the nested Builder uses it to warn when OAuth
 * credentials are incomplete.
 */
@Slf4j
public class SchemaRegistryClient {

    /**
     * Used only when the given base URL has text but fails OkHttp's URL parsing, so a malformed
     * URL still yields working client objects aimed at this address instead of failing
     * construction.
     */
    private static final String DEFAULT_BASE_URL = "http://localhost";

    /**
     * Every public method starts its request through this one factory, which holds the mapper, the
     * single response cache and the tolerance flag given at construction.
     */
    private final RetrofitCallProxyFactory callProxyFactory;
    private final CompatibilityControllerClientApi compatibilityClient;
    private final ConfigControllerClientApi configClient;
    private final EventGroupControllerClientApi eventGroupClient;
    private final SchemaControllerClientApi schemaClient;
    private final MetadataControllerClientApi metadataClient;
    private final SubjectControllerClientApi subjectClient;

    /**
     * Reached through Builder.build, which supplies a fresh cache and a non-null mapper; the
     * factory is created first, then the six API clients, none of which depends on another.
     */
    protected SchemaRegistryClient(String baseUrl,
                                   AuthTokenProvider authTokenProvider,
                                   Cache<String, Object> responseCache,
                                   ObjectMapper mapper,
                                   HttpClientConfig clientConfig,
                                   boolean tolerateRegistryAbsence) {

        this.callProxyFactory = new RetrofitCallProxyFactory(mapper, responseCache, tolerateRegistryAbsence);
        // Each createClient call returns null when baseUrl has no text, so these fields can be
        // null after construction.
        this.compatibilityClient = createClient(baseUrl, authTokenProvider, clientConfig, CompatibilityControllerClientApi.class);
        this.configClient = createClient(baseUrl, authTokenProvider, clientConfig, ConfigControllerClientApi.class);
        this.eventGroupClient = createClient(baseUrl, authTokenProvider, clientConfig, EventGroupControllerClientApi.class);
        this.schemaClient = createClient(baseUrl, authTokenProvider, clientConfig, SchemaControllerClientApi.class);
        this.subjectClient = createClient(baseUrl, authTokenProvider, clientConfig, SubjectControllerClientApi.class);
        this.metadataClient = createClient(baseUrl, authTokenProvider, clientConfig, MetadataControllerClientApi.class);
    }

    public static Builder newBuilder(String baseUrl) {

        return new Builder(baseUrl);
    }

    /**
     * Error mapping only ever looks at one detail: the first in the list. When the list is empty a
     * detail is built from the error's own numeric code and message, so the returned code is the
     * number as text (for example "404") and never matches any of the SCMRGSTR codes the methods
     * test for, which sends them to their generic HttpException branch.
     */
    private HttpErrorDetail getDetail(HttpError error) {

        if (error.getDetails().isEmpty()) {
            HttpErrorDetail dummyDetail = new HttpErrorDetail();
            dummyDetail.setCode(String.valueOf(error.getCode()));
            dummyDetail.setMessage(error.getMessage());
            return dummyDetail;
        }
        return error.getDetails().get(0);
    }

    /**
     * Asks the registry whether the schema is compatible with the given subject version and
     * returns the boolean field of the response. The result is not cached, so each call goes to
     * the registry.
     */
    public boolean isCompatible(String subject, String versionId, SchemaRequest schema){
        return callProxyFactory.proxy(compatibilityClient.putCheckCompatibility(subject, versionId, schema))
                .errorConsumer((responseCode, response) -> {
                    // Codes 40401 and 40402 become subject and version exceptions, 42201 an
                    // invalid-schema exception, and 42202 a reference exception carrying the
                    // submitted schema text; any other code becomes an HttpException with the HTTP
                    // status and the error's message.
                    switch (getDetail(response).getCode()){
                        case "SCMRGSTR-40401": return new SubjectNotFoundException(subject);
                        case "SCMRGSTR-40402": return new VersionNotFoundException(subject, versionId);
                        case "SCMRGSTR-42201": return new InvalidSchemaException();
                        case "SCMRGSTR-42202": return new ReferenceNotFoundException(subject, schema.getSchema());
                        default: return HttpException.with(responseCode, response.getMessage());
                    }
                })
                .execute().isCompatible();
    }

    /**
     * Sends the level's string form and returns the level the registry reports back, which is read
     * from the response rather than echoed from the argument.
     */
    public CompatibilityLevel setGlobalCompatibilityLevel(CompatibilityLevel level){

        return callProxyFactory.proxy(configClient.putConfig(new CompatibilityConfig(level.toString())))
                .errorConsumer((responseCode, response) -> {
                    // Only code SCMRGSTR-42203 is singled out; every other failure, including an
                    // empty detail list, becomes a generic HttpException.
                    if("SCMRGSTR-42203".equals(getDetail(response).getCode())){
                        return new InvalidCompatibilityLevelException(level.toString());
                    } else {
                        return HttpException.with(responseCode, response.getMessage());
                    }
                })
                .execute()
                .getCompatibilityLevel();
    }

    /**
     * No errorConsumer is set, so failures here are left to the factory's default handling.
     */
    public CompatibilityLevel getGlobalCompatibilityLevel(){

        return callProxyFactory.proxy(configClient.getConfig())
                .execute()
                .getCompatibilityLevel();
    }

    /**
     * Same as the global setter but scoped to one subject, with an added mapping for an unknown
     * subject.
     */
    public CompatibilityLevel setSubjectCompatibilityLevel(String subject, CompatibilityLevel level){

        return callProxyFactory.proxy(configClient.putSubjectConfig(subject, new CompatibilityConfig(level.toString())))
                .errorConsumer((responseCode, response) -> {
                    switch (getDetail(response).getCode()){
                        case "SCMRGSTR-42203": return new InvalidCompatibilityLevelException(level.toString());
                        case "SCMRGSTR-40401": return new SubjectNotFoundException(subject);
                        default: return HttpException.with(responseCode, response.getMessage());
                    }
                })
                .execute()
                .getCompatibilityLevel();
    }

    /**
     * Returns the level configured for one subject; code 40401 maps to SubjectNotFoundException.
     */
    public CompatibilityLevel getSubjectCompatibilityLevel(String subject){

        return callProxyFactory.proxy(configClient.getSubjectConfig(subject))
                .errorConsumer((responseCode, response) -> {
                    if("SCMRGSTR-40401".equals(getDetail(response).getCode())){
                        return new SubjectNotFoundException(subject);
                    } else {
                        return HttpException.with(responseCode, response.getMessage());
                    }
                })
                .execute()
                .getCompatibilityLevel();
    }

    /**
     * Schema lookups by id are always requested with caching, with no condition, unlike the
     * subject and version lookups below.
     */
    public String getSchemaById(String schemaId) {

        return callProxyFactory.proxy(schemaClient.getSchemaById(schemaId))
                .errorConsumer((responseCode, response) -> {
                    // Only code 40403 is mapped to SchemaNotFoundException; other codes fall
                    // through to HttpException.
                    if("SCMRGSTR-40403".equals(getDetail(response).getCode())){
                        return new SchemaNotFoundException(schemaId);
                    } else {
                        return HttpException.with(responseCode, response.getMessage());
                    }
                })
                .cached()
                .execute()
                .getSchema();
    }                  

    /**
     * Arrays.asList wraps the returned array in a fixed-size list, so callers can read or set
     * elements but add and remove throw UnsupportedOperationException.
     */
    public Collection<String> getEventGroups(){
        return Arrays.asList(callProxyFactory.proxy(eventGroupClient.getEventGroups()).execute());
    }       

    /**
     * Resolves an event group to its subject name; code 40404 is reported as
     * SubjectNotFoundException built from the event group name, not a subject name.
     */
    public String getSubject(String eventGroup){
        return callProxyFactory.proxy(eventGroupClient.getSubject(eventGroup))
                .errorConsumer((responseCode, response) -> {
                    if("SCMRGSTR-40404".equals(getDetail(response).getCode())){
                        return new SubjectNotFoundException(eventGroup);
                    } else {
                        return HttpException.with(responseCode, response.getMessage());
                    }
                })
                .execute()
                .getSubject();
    }

    /**
     * Not cached and without an errorConsumer; the list is fixed-size, as in getEventGroups.
     */
    public Collection<String> getSubjects(){
        return Arrays.asList(callProxyFactory.proxy(subjectClient.getSubjects()).execute());
    }

    /**
     * Reverse of getSubject: resolves a subject to its event group, with code 40401 mapped to
     * SubjectNotFoundException.
     */
    public String getEventGroup(String subject){
        return callProxyFactory.proxy(subjectClient.getEventGroup(subject))
                .errorConsumer((responseCode, response) -> {
                    if("SCMRGSTR-40401".equals(getDetail(response).getCode())){
                        return new SubjectNotFoundException(subject);
                    } else {
                        return HttpException.with(responseCode, response.getMessage());
                    }
                })
                .execute()
                .getEventGroup();
    }

    /**
     * Returns the version numbers of a subject as a fixed-size list backed by the response array.
     */
    public Collection<Integer> getSubjectVersions(String subjectId){
        return Arrays.asList(callProxyFactory.proxy(subjectClient.getSubjectVersions(subjectId))
                .errorConsumer((responseCode, response) -> {
                    if("SCMRGSTR-40401".equals(getDetail(response).getCode())){
                        return new SubjectNotFoundException(subjectId);
                    } else {
                        return HttpException.with(responseCode, response.getMessage());
                    }
                })
                .execute());
    }

    /**
     * The cache condition is evaluated as a supplier: for versionId "latest" it is false, so that
     * moving target is never served from cache, while a fixed version such as "3" gives true and
     * may be reused until the entry expires.
     */
    public SchemaResponse getSchemaInfoBySubjectAndVersion(String subjectId, String versionId){
        return callProxyFactory.proxy(subjectClient.getSchemaInfoBySubjectAndVersion(subjectId, versionId))
                .errorConsumer((responseCode, response) -> {
                    switch(getDetail(response).getCode()){
                        case "SCMRGSTR-40401": return new SubjectNotFoundException(subjectId);
                        case "SCMRGSTR-40402": return new VersionNotFoundException(subjectId, versionId);
                        case "SCMRGSTR-42202": return new ReferenceNotFoundException(subjectId, "");
                        default: return HttpException.with(responseCode, response.getMessage());
                    }
                })
                .cached(() -> !"latest".equals(versionId))
                .execute();
    }

    /**
     * Uses the same error mapping and caching rule as getSchemaInfoBySubjectAndVersion, but
     * returns the executed result converted with toString rather than a typed response.
     */
    public String getSchemaBySubjectAndVersion(String subjectId, String versionId){
        return callProxyFactory.proxy(subjectClient.getSchemaBySubjectAndVersion(subjectId, versionId))
                .errorConsumer((responseCode, response) -> {
                    switch(getDetail(response).getCode()){
                        case "SCMRGSTR-40401": return new SubjectNotFoundException(subjectId);
                        case "SCMRGSTR-40402": return new VersionNotFoundException(subjectId, versionId);
                        case "SCMRGSTR-42202": return new ReferenceNotFoundException(subjectId, "");
                        default: return HttpException.with(responseCode, response.getMessage());
                    }
                })
                .cached(() -> !"latest".equals(versionId))
                .execute()
                .toString();
    }

    /**
     * Registers a schema under a subject and returns the id from the response.
     */
    public String registerNewSchemaForSubject(String subjectId, SchemaRequest schema){
        return callProxyFactory.proxy(subjectClient.postNewSchemaForSubject(subjectId, schema))
                .errorConsumer((responseCode, response) -> {
                    // HTTP 409 is checked by status alone, before any detail is read, so it always
                    // yields IncompatibleSchemaException whatever the detail code.
                    if(409 == responseCode){
                        return new IncompatibleSchemaException();
                    } else if (422 == responseCode && "SCMRGSTR-42201".equals(getDetail(response).getCode())){
                        return new InvalidSchemaException();
                    } else {
                        // The cache key is the schema text's hash, not the request, so the subject
                        // is ignored: registering identical schema text under two subjects maps to
                        // the same key. When the registry is tolerated as absent, the fallback
                        // response uses that same hash as the id, so the caller still gets an id
                        // for the schema.
                        return HttpException.with(responseCode, response.getMessage());
                    }
                })
                .cached()
                .requestBasedCacheKeyMapper(request -> HashUtils.getSchemaHash(schema.getSchema()))
                .toleranceBehavior(request -> new SchemaRegisterResponse(HashUtils.getSchemaHash(schema.getSchema())))
                .execute()
                .getId();
    }

    /**
     * Returns the integer the delete endpoint yields; deletes are never cached.
     */
    public int deleteSubject(String subjectId){
        return callProxyFactory.proxy(subjectClient.deleteSubject(subjectId))
                .errorConsumer((responseCode, response) -> {
                    if("SCMRGSTR-40401".equals(getDetail(response).getCode())){
                        return new SubjectNotFoundException(subjectId);
                    } else {
                        return HttpException.with(responseCode, response.getMessage());
                    }
                })
                .execute();
    }

    /**
     * Maps the same three detail codes as the version lookups; the result is the integer returned
     * by the endpoint.
     */
    public int deleteSchemaBySubjectAndVersion(String subjectId, String versionId){
        return callProxyFactory.proxy(subjectClient.deleteSchemaBySubjectAndVersion(subjectId, versionId))
                .errorConsumer((responseCode, response) -> {
                    switch(getDetail(response).getCode()){
                        case "SCMRGSTR-40401": return new SubjectNotFoundException(subjectId);
                        case "SCMRGSTR-40402": return new VersionNotFoundException(subjectId, versionId);
                        case "SCMRGSTR-42202": return new ReferenceNotFoundException(subjectId, "");
                        default: return HttpException.with(responseCode, response.getMessage());
                    }
                })
                .execute();
    }       

    /**
     * Here the HTTP status alone decides the mapping: any 404, whatever its detail, becomes
     * SchemaNotFoundException with the event group name. The metadata result is cached
     * unconditionally.
     */
    public String getEventGroupMetadata(String eventGroup){
        return callProxyFactory.proxy(metadataClient.getEventGroupMetadata(eventGroup))
                .errorConsumer((responseCode, response) -> {
                    if(404 == responseCode){
                        return new SchemaNotFoundException(eventGroup);
                    } else {
                        return HttpException.with(responseCode, response.getMessage());
                    }
                })
                .cached()
                .execute()
                .getMetadata();
    }

    /**
     * Builds one typed API client. When baseUrl has no text or apiClass is null it returns null
     * and touches nothing else.
     */
    private <T> T createClient(String baseUrl, AuthTokenProvider authTokenProvider, HttpClientConfig clientConfig, Class<T> apiClass) {

        if (AdditionalStringUtils.hasText(baseUrl) && apiClass != null) {

            ServiceClientBuilder builder;

            // This is an easy way to validate base URL string before constructing builder - it has own strict validation.
            try {
                // The parsed URL is discarded; the call only serves to throw
                // IllegalArgumentException for strings OkHttp rejects, for example "not a url",
                // which sends construction to the default base URL.
                HttpUrl.get(baseUrl);
                builder = new ServiceClientBuilder(baseUrl, apiClass);
            } catch (IllegalArgumentException e) {
                // The fallback happens silently, with no log entry.
                builder = new ServiceClientBuilder(DEFAULT_BASE_URL, apiClass);
            }

            // A null provider leaves the builder's own authentication default in place; the same
            // holds for a null HTTP config below.
            if (authTokenProvider != null) {
                builder.setAuthTokenProvider(authTokenProvider);
            }

            if (clientConfig != null) {
                builder.setHttpClientConfiguration(clientConfig);
            }

            // Every client is built with the CLOUD request destination; the cast to T is unchecked
            // and relies on the builder returning an instance of apiClass.
            return (T) builder.setRequestDestination(RequestDestination.CLOUD).build();
        }
        return null;
    }

    /**
     * Collects settings in mutable fields and applies them only in build; setters may be called in
     * any order, except that oAuth reads catWaitTimeOutMs at the moment it is called.
     */
    public static class Builder {

        private final String baseUrl;
        /**
         * Created once per builder and changed in place by the http* setters; this same instance
         * is passed to the client that build creates.
         */
        private final HttpClientConfig clientConfig;
        /**
         * Cache defaults: at most 5000 entries, each dropped 5 minutes after being written or 5
         * minutes after its last read, whichever comes first.
         */
        private long maximumSize = 5000;
        private long expireAfterWriteMs = 300000;  // 5 min.
        private long expireAfterAccessMs = 300000;  // 5 min.
        /**
         * Passed to the token provider as catWaitTimeoutMillis; no setter in this builder changes
         * it, so it is always 1000.
         */
        private long catWaitTimeOutMs = 1000;  // 1 sec.
        private ObjectMapper mapper = new ObjectMapper();
        /**
         * Defaults to true, so a built client tolerates an absent registry unless this is turned
         * off.
         */
        private boolean tolerateRegistryAbsence = true;
        /**
         * Stays null unless oAuth receives three non-blank values, in which case the built
         * client's API clients get no provider of their own.
         */
        private AuthTokenProvider authTokenProvider = null;

        /**
         * Package-private, so outside code goes through SchemaRegistryClient.newBuilder; the base
         * URL is stored unchecked and only validated in createClient.
         */
        Builder(String baseUrl){

            this.baseUrl = baseUrl;
            this.clientConfig = HttpClientConfig.createDefault();
        }

        /**
         * Custom object mapper instance may be required to implement some customization specific to the client
         * environment (e.g. additional JACKSON model modules support)
         * @param mapper - custom object mapper to parse JSON responses.
         * @return builder instance.
         */
        public Builder objectMapper(ObjectMapper mapper){

            // Rejects null at once, so build never receives a null mapper.
            this.mapper = Objects.requireNonNull(mapper);
            return this;
        }

        /**
         * Sets maximum size of the endpoint responses cache.
         * @param maximumSize - max size.
         * @return builder instance.
         */
        public Builder cacheMaximumSize(long maximumSize) {

            this.maximumSize = maximumSize;
            return this;
        }

        /**
         * Sets 'expire after write' interval for the responses cache.
         * @param durationMs - interval value, ms.
         * @return builder instance.
         */
        public Builder cacheExpireAfterWriteMs(long durationMs) {

            this.expireAfterWriteMs = durationMs;
            return this;
        }

        /**
         * Sets 'expire after access' interval for the responses cache.
         * @param durationMs - interval value, ms.
         * @return builder instance.
         */
        public Builder cacheExpireAfterAccessMs(long durationMs) {

            this.expireAfterAccessMs = durationMs;
            return this;
        }

        /**
         * Set schema registry absence tolerance behaviour.
         * @param tolerateRegistryAbsence - 'true' if the client should tolerate an unavailable registry.
         * @return builder instance.
         */
        public Builder tolerateRegistryAbsence(boolean tolerateRegistryAbsence) {

            this.tolerateRegistryAbsence = tolerateRegistryAbsence;
            return this;
        }

        /**
         * Specifies connection timeout.
         * @param timeout - the time interval.
         * @param unit - time unit.
         * @return builder instance.
         */
        public Builder httpConnectTimeout(long timeout, TimeUnit unit) {

            // Converts through toSeconds, so sub-second values round up to one second; for example
            // 1500 ms truncates to 1 and 300 ms, which truncates to 0, is raised to 1.
            clientConfig.setConnectionTimeOutInSeconds(toSeconds(timeout, unit));
            return this;
        }

        /**
         * Specifies connection timeout.
         * @param duration - the time interval.
         * @return builder instance.
         */
        public Builder httpConnectTimeout(Duration duration) {

            clientConfig.setConnectionTimeOutInSeconds(toSeconds(duration));
            return this;
        }

        /**
         * Specifies read timeout.
         * @param timeout - the time interval.
         * @param unit - time unit.
         * @return builder instance.
         */
        public Builder httpReadTimeout(long timeout, TimeUnit unit) {

            clientConfig.setReadTimeOutInSeconds(toSeconds(timeout, unit));
            return this;
        }

        /**
         * Specifies read timeout.
         * @param duration - the time interval.
         * @return builder instance.
         */
        public Builder httpReadTimeout(Duration duration) {

            clientConfig.setReadTimeOutInSeconds(toSeconds(duration));
            return this;
        }

        /**
         * Specifies max connections per host for the built http client.
         * @param maxConnectionsPerHost - max connections per host value.
         * @return builder instance.
         */
        public Builder httpMaxConnectionsPerHost(int maxConnectionsPerHost) {

            clientConfig.setMaxConnectionsPerHost(maxConnectionsPerHost);
            return this;
        }

        /**
         * Specifies timeout to maintain pooled connections per host.
         * @param timeout - the time interval.
         * @param unit - time unit.
         * @return builder instance.
         */
        public Builder httpPooledConnectionTimeout(long timeout, TimeUnit unit) {

            clientConfig.setPooledConnectionTimeOutInSeconds(toSeconds(timeout, unit));
            return this;
        }

        /**
         * Specifies timeout to maintain pooled connections per host.
         * @param duration - the time interval.
         * @return builder instance.
         */
        public Builder httpPooledConnectionTimeout(Duration duration) {

            clientConfig.setPooledConnectionTimeOutInSeconds(toSeconds(duration));
            return this;
        }

        /**
         * Specifies max retries to perform for the built http client requests.
         * @param maxRetries - max retries value.
         * @return builder instance.
         */
        public Builder httpMaxRetries(int maxRetries) {

            clientConfig.setMaxRetries(maxRetries);
            return this;
        }

        /**
         * Defines OAuth token provider parameters if token-based authentication is required.
         * @param baseUrl - cloud authorization base URL.
         * @param clientId - service client id.
         * @param clientSecret - service client password.
         * @return builder instance.
         */
        public Builder oAuth(String baseUrl, String clientId, String clientSecret) {

            // All three values must have text; if any is missing the call only logs a warning and
            // keeps whatever provider was set before, null by default.
            if (AdditionalStringUtils.hasText(baseUrl) &&
                    AdditionalStringUtils.hasText(clientId) &&
                    AdditionalStringUtils.hasText(clientSecret)) {

                Map<String, String> params = new HashMap<>();
                params.put("cloudAuthHostname", baseUrl);
                params.put("clientId", clientId);
                params.put("clientSecret", clientSecret);
                // The wait timeout is sent as a decimal string, "1000" with the default.
                params.put("catWaitTimeoutMillis", Long.toString(catWaitTimeOutMs));

                // A new provider is created on each valid call, so a later oAuth call replaces an
                // earlier one.
                authTokenProvider = new ServiceToCloudServiceAuthTokenProviderFactory("schema-registry").create(params);

            } else {
                log.warn("OAuth credentials are incomplete, client will be created without them");
            }
            return this;
        }

        /**
         * Each call builds a new Caffeine cache, so clients from the same builder share no cached
         * entries, though they do share the HttpClientConfig instance.
         */
        public SchemaRegistryClient build() {

            return new SchemaRegistryClient(
                    this.baseUrl,
                    this.authTokenProvider,
                    Caffeine.newBuilder()
                            .maximumSize(this.maximumSize)
                            .expireAfterWrite(this.expireAfterWriteMs, TimeUnit.MILLISECONDS)
                            .expireAfterAccess(this.expireAfterAccessMs, TimeUnit.MILLISECONDS)
                            .build(),
                    this.mapper,
                    this.clientConfig,
                    this.tolerateRegistryAbsence);
        }

        private int toSeconds(long timeout, TimeUnit unit){

            // TimeUnit.toSeconds truncates, and Math.toIntExact throws ArithmeticException when
            // the seconds exceed the int range; a null unit throws NullPointerException.
            int result = Math.toIntExact(Objects.requireNonNull(unit).toSeconds(timeout));
            // Zero and negative results are raised to one second, so a configured timeout is never
            // zero or negative.
            return result <= 0 ? 1 : result;
        }

        private int toSeconds(Duration duration){

            // Duration.getSeconds floors toward negative infinity: 2.5 s gives 2, 999 ms gives 0
            // and -500 ms gives -1; both of the last two are then raised to 1.
            int result = Math.toIntExact(Objects.requireNonNull(duration).getSeconds());
            return result <= 0 ? 1 : result;
        }
    }
}
