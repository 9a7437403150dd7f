/*
 * Tests the in-memory MockSchemaRegistryClient through its public calls: how new subjects take the
 * global compatibility level, how version numbers are assigned after deletes, how event groups map
 * to subjects, how schema ids are shared by identical text, and which lookups fail with which
 * exception. JUnit Jupiter makes a new test instance for each test method by default, so each test
 * starts from an empty registry.
 */
package com.syratec.dataservices.schemaregistry.client.test;

import com.syratec.dataservices.schemaregistry.api.model.SchemaRequest;
import com.syratec.dataservices.schemaregistry.configuration.constants.CompatibilityLevel;
import com.syratec.dataservices.schemaregistry.configuration.constants.SchemaType;
import com.syratec.dataservices.schemaregistry.exceptions.EventGroupAlreadyExistsException;
import com.syratec.dataservices.schemaregistry.exceptions.EventGroupNotFoundException;
import com.syratec.dataservices.schemaregistry.exceptions.ReferenceNotFoundException;
import com.syratec.dataservices.schemaregistry.exceptions.SubjectNotFoundException;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MockSchemaRegistryClientTest {

    final MockSchemaRegistryClient registry = new MockSchemaRegistryClient();

    /** Version n adds optional fields f1..fn, so each version is fully compatible with the others. */
    static SchemaRequest version(String eventGroup, int n) {
        // Version 1 has only the id field, and the loop adds f1 to f(n-1): version("g", 3) gives
        // the fields id, f1 and f2. Each n therefore gives a different schema text.
        StringBuilder fields = new StringBuilder("{\"name\":\"id\",\"type\":\"string\"}");
        for (int i = 1; i < n; i++) {
            fields.append(",{\"name\":\"f").append(i).append("\",\"type\":\"int\",\"default\":0}");
        }
        // The event group is carried inside the schema text as an extra eventGroup attribute;
        // anEventGroupBelongsToOneSubject shows that the registry reads it from there.
        return new SchemaRequest("{\"type\":\"record\",\"name\":\"E\",\"eventGroup\":\"" + eventGroup
                + "\",\"fields\":[" + fields + "]}", SchemaType.AVRO);
    }

    @Test
    void newSubjectsCopyTheGlobalLevel() {
        registry.setGlobalCompatibilityLevel(CompatibilityLevel.BACKWARD);
        registry.registerNewSchemaForSubject("a", version("a", 1));
        // The level is copied when a subject is first registered, so lowering the global level to
        // NONE afterwards leaves subject "a" at BACKWARD.
        registry.setGlobalCompatibilityLevel(CompatibilityLevel.NONE);
        registry.registerNewSchemaForSubject("b", version("b", 1));

        assertEquals(CompatibilityLevel.BACKWARD, registry.getSubjectCompatibilityLevel("a"));
        assertEquals(CompatibilityLevel.NONE, registry.getSubjectCompatibilityLevel("b"));
    }

    @Test
    void versionsAreOnePastTheHighestLeft() {
        for (int n = 1; n <= 3; n++) {
            registry.registerNewSchemaForSubject("s", version("g", n));
        }
        // Deleting version 2 leaves {1, 3}, and the next registration gets 4, one past the highest
        // version left rather than filling the gap.
        registry.deleteSchemaBySubjectAndVersion("s", "2");
        registry.registerNewSchemaForSubject("s", version("g", 4));
        // Copying into a List makes the comparison order-sensitive, so this also checks that the
        // versions come back in ascending order.
        assertEquals(List.of(1, 3, 4), List.copyOf(registry.getSubjectVersions("s")));

        // After "latest" (4) is removed the highest left is 3 again, so the new text reuses number
        // 4, as the assertion on the schema text checks.
        registry.deleteSchemaBySubjectAndVersion("s", "latest");
        registry.registerNewSchemaForSubject("s", version("g", 5));
        assertEquals(List.of(1, 3, 4), List.copyOf(registry.getSubjectVersions("s")));
        assertEquals(version("g", 5).getSchema(), registry.getSchemaBySubjectAndVersion("s", "4"));
    }

    @Test
    void anEventGroupBelongsToOneSubject() {
        registry.registerNewSchemaForSubject("a", version("g", 1));
        // Group "g" already belongs to subject "a", so registering it under "b" is refused even
        // though the schema text differs.
        assertThrows(EventGroupAlreadyExistsException.class, () -> registry.registerNewSchemaForSubject("b", version("g", 2)));
        // The refused registration leaves the group mapped to its first subject.
        assertEquals("a", registry.getSubject("g"));
        assertThrows(EventGroupNotFoundException.class, () -> registry.getSubject("other"));
    }

    @Test
    void identicalTextKeepsOneIdAcrossSubjects() {
        String id = registry.registerNewSchemaForSubject("a", version("g", 1));
        registry.registerNewSchemaForSubject("b", version("h", 1));
        // Unlike the different text in anEventGroupBelongsToOneSubject, the test expects the
        // identical text of group "g" to register under "b" without an exception; it becomes
        // version 2 of "b".
        String again = registry.registerNewSchemaForSubject("b", version("g", 1));

        assertEquals(id, again);
        assertEquals(id, registry.getSchemaInfoBySubjectAndVersion("b", "2").getId());
        assertNotEquals(id, registry.getSchemaInfoBySubjectAndVersion("b", "1").getId());
        // Registering text that subject "a" already has returns the existing id and adds no
        // version, so "a" still lists only version 1.
        assertEquals(id, registry.registerNewSchemaForSubject("a", version("g", 1)));
        assertEquals(List.of(1), List.copyOf(registry.getSubjectVersions("a")));
    }

    @Test
    void unknownSubjectsAndVersionsAndMetadataFail() {
        registry.registerNewSchemaForSubject("a", version("g", 1));
        assertThrows(SubjectNotFoundException.class, () -> registry.getSubjectVersions("missing"));
        assertThrows(SubjectNotFoundException.class, () -> registry.getEventGroup("missing"));
        // The mock reports a missing version of a known subject as ReferenceNotFoundException, not
        // VersionNotFoundException.
        assertThrows(ReferenceNotFoundException.class, () -> registry.getSchemaInfoBySubjectAndVersion("a", "7"));
        assertThrows(UnsupportedOperationException.class, () -> registry.getEventGroupMetadata("g"));
    }
}
