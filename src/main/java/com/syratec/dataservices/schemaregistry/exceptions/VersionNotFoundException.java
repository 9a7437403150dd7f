/*
 * Unchecked error naming a version, kept as text such as "latest", and its subject.
 */
package com.syratec.dataservices.schemaregistry.exceptions;

public class VersionNotFoundException extends RuntimeException {

    public VersionNotFoundException(String subject, String version) {
        super("Version " + version + " not found for subject: " + subject);
    }
}
