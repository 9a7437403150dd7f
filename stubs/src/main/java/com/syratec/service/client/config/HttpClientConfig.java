// Stand-in for the maker's service client library, which no registry serves: only what this client calls.
package com.syratec.service.client.config;

import lombok.Data;

/**
 * Settings of the HTTP client that a ServiceClientBuilder makes.
 */
@Data
public class HttpClientConfig {
    private int connectionTimeOutInSeconds = 10;
    private int readTimeOutInSeconds = 30;
    private int maxConnectionsPerHost = 5;
    private int pooledConnectionTimeOutInSeconds = 300;
    private int maxRetries = 0;

    public static HttpClientConfig createDefault() {
        return new HttpClientConfig();
    }
}
