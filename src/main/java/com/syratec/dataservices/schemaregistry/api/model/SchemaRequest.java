package com.syratec.dataservices.schemaregistry.api.model;

import com.syratec.dataservices.schemaregistry.configuration.constants.SchemaType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A schema's text and its type, AVRO unless set otherwise.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SchemaRequest {
    private String schema;
    private SchemaType type = SchemaType.AVRO;
}
