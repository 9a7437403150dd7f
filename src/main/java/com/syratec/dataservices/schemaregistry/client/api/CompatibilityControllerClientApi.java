/*
 * Declares the Retrofit call that asks the registry whether a schema is compatible with one
 * version of a subject. The schema goes as a PUT body to the version path ending in ":test".
 */
package com.syratec.dataservices.schemaregistry.client.api;

import com.syratec.dataservices.schemaregistry.api.model.CompatibilityCheckResponse;
import com.syratec.dataservices.schemaregistry.api.model.SchemaRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface CompatibilityControllerClientApi {
  @PUT("v1/subjects/{subject}/versions/{versionId}:test")
  Call<CompatibilityCheckResponse> putCheckCompatibility(
      @Path("subject") String subject,
      @Path("versionId") String versionId,
      @Body SchemaRequest schema
  );
}
