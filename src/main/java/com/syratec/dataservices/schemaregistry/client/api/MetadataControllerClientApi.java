/*
 * Declares a single Retrofit call that fetches the subscription metadata of one event group, in
 * the short response form.
 */
package com.syratec.dataservices.schemaregistry.client.api;

import com.syratec.dataservices.schemaregistry.api.model.MetadataShortResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface MetadataControllerClientApi {
  @GET("v1/event-groups/{eventGroup}/subscription-metadata")
  Call<MetadataShortResponse> getEventGroupMetadata(
      @Path("eventGroup") String eventGroup
  );
}
