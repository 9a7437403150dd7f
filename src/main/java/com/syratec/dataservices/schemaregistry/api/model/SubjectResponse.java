/*
 * Wraps one subject name, with Lombok accessors and both constructors.
 */
package com.syratec.dataservices.schemaregistry.api.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SubjectResponse {
    private String subject;
}
