// Stand-in for the maker's service client library, which no registry serves: only what this client calls.
package com.syratec.service.client.config;

/**
 * Where a service client's requests go.
 */
public enum RequestDestination {
    CLOUD
}
