/*
 * Reads the schema file, registers its text as AVRO under the subject, then prints the id
 * returned, the subject's versions and the text fetched back by that id; fewer than three
 * arguments throws ArrayIndexOutOfBoundsException.
 */
package com.syratec.dataservices.schemaregistry.client.example;

import com.syratec.dataservices.schemaregistry.api.model.SchemaRequest;
import com.syratec.dataservices.schemaregistry.client.SchemaRegistryClient;
import com.syratec.dataservices.schemaregistry.configuration.constants.SchemaType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Registers a schema and reads it back. Arguments: registry base URL, schema file, subject.
 */
public class RegisterSchemaExample {

    public static void main(String[] args) throws IOException {
        SchemaRegistryClient client = SchemaRegistryClient.newBuilder(args[0]).build();
        String subject = args[2];

        // The file is read whole and sent as is; a read error escapes main as IOException.
        String id = client.registerNewSchemaForSubject(subject,
                new SchemaRequest(Files.readString(Path.of(args[1])), SchemaType.AVRO));
        System.out.println("Registered schema id: " + id);
        System.out.println("Versions of " + subject + ": " + client.getSubjectVersions(subject));
        // Reads the schema by the id just returned, which confirms the registration can be found.
        System.out.println("Schema read back by id: " + client.getSchemaById(id));
    }
}
