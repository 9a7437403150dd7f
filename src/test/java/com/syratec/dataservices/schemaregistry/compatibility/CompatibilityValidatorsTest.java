/*
 * Checks CompatibilityValidators for Avro at each compatibility level, using small records that
 * differ only in their fields. An accepted schema makes isCompatible return true, while a rejected
 * one throws IncompatibleSchemaException, so the tests use assertTrue and assertThrows.
 */
package com.syratec.dataservices.schemaregistry.compatibility;

import com.syratec.dataservices.schemaregistry.configuration.constants.CompatibilityLevel;
import com.syratec.dataservices.schemaregistry.configuration.constants.SchemaType;
import com.syratec.dataservices.schemaregistry.exceptions.IncompatibleSchemaException;
import com.syratec.dataservices.schemaregistry.exceptions.InvalidSchemaException;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CompatibilityValidatorsTest {

    static String record(String fields) {
        // Every record is named R, so Avro schema resolution compares only the fields.
        return "{\"type\":\"record\",\"name\":\"R\",\"fields\":[" + fields + "]}";
    }

    static final String NAME = record("{\"name\":\"name\",\"type\":\"string\"}");
    /** Adds a field without a default: old readers ignore it, but it cannot read old data. */
    static final String NAME_AGE = record("{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"age\",\"type\":\"int\"}");

    static boolean check(CompatibilityLevel level, String schema, Map<Integer, String> versions) {
        return CompatibilityValidators.get(level, SchemaType.AVRO).isCompatible(schema, versions);
    }

    @Test
    void eachDirectionAcceptsAndRejectsWhatItShould() {
        Map<Integer, String> oldName = Map.of(1, NAME);
        // FORWARD passes because a reader using NAME skips the extra age field. BACKWARD fails
        // because a NAME_AGE reader finds no age in old data and has no default for it, and FULL
        // needs both directions to pass.
        assertTrue(check(CompatibilityLevel.FORWARD, NAME_AGE, oldName));
        assertThrows(IncompatibleSchemaException.class, () -> check(CompatibilityLevel.BACKWARD, NAME_AGE, oldName));
        assertThrows(IncompatibleSchemaException.class, () -> check(CompatibilityLevel.FULL, NAME_AGE, oldName));

        Map<Integer, String> oldNameAge = Map.of(1, NAME_AGE);
        // In reverse, a NAME reader skips the old age field, so BACKWARD passes. FORWARD fails
        // because an old NAME_AGE reader would miss age in the new data.
        assertTrue(check(CompatibilityLevel.BACKWARD, NAME, oldNameAge));
        assertThrows(IncompatibleSchemaException.class, () -> check(CompatibilityLevel.FORWARD, NAME, oldNameAge));

        String withDefault = record("{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"age\",\"type\":\"int\",\"default\":0}");
        // The default of 0 lets a new reader fill in age from old data, so both directions pass.
        assertTrue(check(CompatibilityLevel.FULL, withDefault, oldName));
        // NONE accepts even a change of the name field from string to int.
        assertTrue(check(CompatibilityLevel.NONE, record("{\"name\":\"name\",\"type\":\"int\"}"), oldName));
    }

    @Test
    void plainLevelsCheckTheHighestVersionOnlyAndTransitiveOnesAll() {
        // Version 2 dropped the int field that version 1 had; the new schema brings it back as text.
        Map<Integer, String> versions = Map.of(1, record("{\"name\":\"f\",\"type\":\"int\"}"), 2, record(""));
        String textField = record("{\"name\":\"f\",\"type\":\"string\",\"default\":\"\"}");

        // The plain level compares only against version 2, the empty record, and the default ""
        // fills f. The transitive level also checks version 1, where Avro cannot promote int to
        // string.
        assertTrue(check(CompatibilityLevel.BACKWARD, textField, versions));
        assertThrows(IncompatibleSchemaException.class, () -> check(CompatibilityLevel.BACKWARD_TRANSITIVE, textField, versions));
        // FULL also passes against version 2, since an empty reader ignores f. FULL_TRANSITIVE
        // fails because a version 1 reader expects f as an int but gets a string.
        assertTrue(check(CompatibilityLevel.FULL, textField, versions));
        assertThrows(IncompatibleSchemaException.class, () -> check(CompatibilityLevel.FULL_TRANSITIVE, textField, versions));
    }

    @Test
    void unparsableSchemaIsInvalid() {
        // The truncated JSON is rejected as invalid even at NONE and with no earlier versions, so
        // the schema must parse before the level decides anything.
        assertThrows(InvalidSchemaException.class, () -> check(CompatibilityLevel.NONE, "{\"type\":", Map.of()));
    }
}
