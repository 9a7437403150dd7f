// Stand-in for the maker's service client library, which no registry serves: only what this client calls.
package com.syratec.service.client.auth;

/**
 * Gives the token that a service client sends as "Authorization: Bearer <token>".
 */
public interface AuthTokenProvider {
    String getToken();
}
