/*
 * Unchecked error naming a subject that cannot be found.
 */
package com.syratec.dataservices.schemaregistry.exceptions;

public class SubjectNotFoundException extends RuntimeException {

    public SubjectNotFoundException(String subject) {
        super("Subject not found: " + subject);
    }
}
