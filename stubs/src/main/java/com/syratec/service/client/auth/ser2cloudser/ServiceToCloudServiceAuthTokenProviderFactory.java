// Plain stand-in for the maker's cloud sign-in service client, which no registry serves and which is not rebuilt here:
// it contacts nothing, and its token is built from the client id, never a real credential.
package com.syratec.service.client.auth.ser2cloudser;

import com.syratec.service.client.auth.AuthTokenProvider;

import java.util.Map;

public class ServiceToCloudServiceAuthTokenProviderFactory {

    private final String serviceName;

    public ServiceToCloudServiceAuthTokenProviderFactory(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * @param params - "clientId" among others; the rest are accepted and not used.
     */
    public AuthTokenProvider create(Map<String, String> params) {
        String token = "stand-in." + serviceName + "." + params.get("clientId");
        return () -> token;
    }
}
