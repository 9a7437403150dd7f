/*
 * Holds one schema version's id, number, subject and text; Lombok's equals compares all four.
 */
package com.syratec.dataservices.schemaregistry.api.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SchemaResponse {
    private String id;
    private Integer version;
    private String subject;
    private String schema;
}
