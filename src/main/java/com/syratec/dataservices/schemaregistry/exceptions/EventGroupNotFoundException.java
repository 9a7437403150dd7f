/*
 * Unchecked error naming an event group that cannot be found.
 */
package com.syratec.dataservices.schemaregistry.exceptions;

public class EventGroupNotFoundException extends RuntimeException {

    public EventGroupNotFoundException(String eventGroup) {
        super("Event group not found: " + eventGroup);
    }
}
