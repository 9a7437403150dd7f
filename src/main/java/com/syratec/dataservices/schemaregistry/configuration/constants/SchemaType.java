/*
 * Lists the schema types the registry knows; AVRO is the only one.
 */
package com.syratec.dataservices.schemaregistry.configuration.constants;

public enum SchemaType {
    AVRO
}
