/*
 * Unchecked error naming an event group that a subject already holds.
 */
package com.syratec.dataservices.schemaregistry.exceptions;

public class EventGroupAlreadyExistsException extends RuntimeException {

    public EventGroupAlreadyExistsException(String eventGroup) {
        super("Event group already belongs to a subject: " + eventGroup);
    }
}
