/*
 * Declares Retrofit calls that read and replace the compatibility setting, either registry-wide at
 * v1/config or for one subject under its subject path. Each PUT sends the whole setting as the
 * body and gets back a setting.
 */
package com.syratec.dataservices.schemaregistry.client.api;

import com.syratec.dataservices.schemaregistry.api.model.CompatibilityConfig;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface ConfigControllerClientApi {
  @PUT("v1/config")
  Call<CompatibilityConfig> putConfig(
      @Body CompatibilityConfig compatibility
  );

  @GET("v1/config")
  Call<CompatibilityConfig> getConfig();

  @PUT("v1/subjects/{subject}/config")
  Call<CompatibilityConfig> putSubjectConfig(
      @Path("subject") String subject,
      @Body CompatibilityConfig compatibility
  );

  @GET("v1/subjects/{subject}/config")
  Call<CompatibilityConfig> getSubjectConfig(
      @Path("subject") String subject
  );
}
