/*
 * Unchecked error with a fixed message, raised where schema text is rejected.
 */
package com.syratec.dataservices.schemaregistry.exceptions;

public class InvalidSchemaException extends RuntimeException {

    public InvalidSchemaException() {
        super("Schema is invalid");
    }
}
