/*
 * Unchecked error naming both a missing reference and the subject that lacks it.
 */
package com.syratec.dataservices.schemaregistry.exceptions;

public class ReferenceNotFoundException extends RuntimeException {

    public ReferenceNotFoundException(String subject, String reference) {
        super("Reference " + reference + " not found for subject: " + subject);
    }
}
