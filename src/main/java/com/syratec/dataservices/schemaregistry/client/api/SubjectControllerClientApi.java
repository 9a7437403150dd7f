/*
 * Declares the Retrofit calls for subject operations: listing subjects, mapping a subject to its
 * event group, listing and reading versions, registering a schema, and deleting a subject or one
 * version. Each method only builds a Call, and nothing is sent until the caller executes or
 * enqueues it.
 */
package com.syratec.dataservices.schemaregistry.client.api;

import com.syratec.dataservices.schemaregistry.api.model.EventGroupResponse;
import com.syratec.dataservices.schemaregistry.api.model.SchemaRegisterResponse;
import com.syratec.dataservices.schemaregistry.api.model.SchemaRequest;
import com.syratec.dataservices.schemaregistry.api.model.SchemaResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface SubjectControllerClientApi {
  @GET("v1/subjects")
  Call<String[]> getSubjects();

  @GET("v1/subjects/{subject}/event-group")
  Call<EventGroupResponse> getEventGroup(
      @Path("subject") String subject
  );

  @GET("v1/subjects/{subject}/versions")
  Call<Integer[]> getSubjectVersions(
      @Path("subject") String subject
  );

  /**
   * versionId is placed as text in the path, so the client does not check that it is a number.
   */
  @GET("v1/subjects/{subject}/versions/{versionId}")
  Call<SchemaResponse> getSchemaInfoBySubjectAndVersion(
      @Path("subject") String subject,
      @Path("versionId") String versionId
  );

  /**
   * The raw schema body is typed as Object, so its shape depends on whatever converter the
   * Retrofit instance uses.
   */
  @GET("v1/subjects/{subject}/versions/{versionId}/schema")
  Call<Object> getSchemaBySubjectAndVersion(
      @Path("subject") String subject,
      @Path("versionId") String versionId
  );

  @POST("v1/subjects/{subject}")
  Call<SchemaRegisterResponse> postNewSchemaForSubject(
      @Path("subject") String subject,
      @Body SchemaRequest schema
  );

  @DELETE("v1/subjects/{subject}")
  Call<Integer> deleteSubject(
      @Path("subject") String subject
  );

  @DELETE("v1/subjects/{subject}/versions/{versionId}")
  Call<Integer> deleteSchemaBySubjectAndVersion(
      @Path("subject") String subject,
      @Path("versionId") String versionId
  );
}
