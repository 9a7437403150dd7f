package com.syratec.dataservices.schemaregistry.utils;

import com.syratec.dataservices.schemaregistry.api.model.SchemaRequest;
import com.syratec.dataservices.schemaregistry.configuration.constants.SchemaType;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.Schema;

public final class Five9EventUtils {

    static final String EVENT_GROUP_PROPERTY = "eventGroup";

    private Five9EventUtils() {
    }

    /**
     * An AVRO record schema with a text property "eventGroup" is a valid event of that group.
     * @return the event group, or null when the request is not such an event.
     */
    public static String getEventGroupOfValidFive9Event(SchemaRequest request) {
        if (request == null || request.getSchema() == null || request.getType() != SchemaType.AVRO) {
            return null;
        }
        try {
            Schema schema = new Schema.Parser().parse(request.getSchema());
            return schema.getType() == Schema.Type.RECORD ? schema.getProp(EVENT_GROUP_PROPERTY) : null;
        } catch (AvroRuntimeException e) {
            return null;
        }
    }
}
