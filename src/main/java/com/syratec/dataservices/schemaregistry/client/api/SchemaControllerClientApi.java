/*
 * Declares a Retrofit call that fetches one schema by its registry id as a short response.
 */
package com.syratec.dataservices.schemaregistry.client.api;

import com.syratec.dataservices.schemaregistry.api.model.SchemaShortResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface SchemaControllerClientApi {
  @GET("v1/schemas/{id}")
  Call<SchemaShortResponse> getSchemaById(
      @Path("id") String id
  );
}
