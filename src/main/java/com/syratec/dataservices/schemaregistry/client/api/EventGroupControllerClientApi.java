/*
 * Declares Retrofit calls that list every event group name and look up the subject tied to one
 * event group.
 */
package com.syratec.dataservices.schemaregistry.client.api;

import com.syratec.dataservices.schemaregistry.api.model.SubjectResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface EventGroupControllerClientApi {
  @GET("v1/event-groups")
  Call<String[]> getEventGroups();

  @GET("v1/event-groups/{eventGroup}")
  Call<SubjectResponse> getSubject(
      @Path("eventGroup") String eventGroup
  );
}
