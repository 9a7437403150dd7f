package com.syratec.dataservices.schemaregistry.configuration.constants;

/**
 * How a new schema version must relate to the versions before it. The plain levels check the
 * latest version only, the _TRANSITIVE ones every version.
 */
public enum CompatibilityLevel {
    NONE,
    BACKWARD,
    BACKWARD_TRANSITIVE,
    FORWARD,
    FORWARD_TRANSITIVE,
    FULL,
    FULL_TRANSITIVE
}
