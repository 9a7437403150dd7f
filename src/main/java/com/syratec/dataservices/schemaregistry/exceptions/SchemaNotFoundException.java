/*
 * Unchecked error naming a schema id that cannot be found.
 */
package com.syratec.dataservices.schemaregistry.exceptions;

public class SchemaNotFoundException extends RuntimeException {

    public SchemaNotFoundException(String schemaId) {
        super("Schema not found: " + schemaId);
    }
}
