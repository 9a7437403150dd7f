/*
 * Unchecked error with a fixed message for a schema that fails compatibility.
 */
package com.syratec.dataservices.schemaregistry.exceptions;

public class IncompatibleSchemaException extends RuntimeException {

    public IncompatibleSchemaException() {
        super("Schema is incompatible with the subject's versions");
    }
}
