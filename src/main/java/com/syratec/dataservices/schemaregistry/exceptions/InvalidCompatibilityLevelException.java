/*
 * Unchecked error quoting a compatibility level text that names no level.
 */
package com.syratec.dataservices.schemaregistry.exceptions;

public class InvalidCompatibilityLevelException extends RuntimeException {

    public InvalidCompatibilityLevelException(String level) {
        super("Invalid compatibility level: " + level);
    }
}
