package com.syratec.dataservices.schemaregistry.api.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.syratec.dataservices.schemaregistry.configuration.constants.CompatibilityLevel;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A compatibility level as text, the way it travels; getCompatibilityLevel() reads it as the enum
 * and throws IllegalArgumentException when the text names no level.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CompatibilityConfig {
    private String compatibility;

    @JsonIgnore
    public CompatibilityLevel getCompatibilityLevel() {
        return CompatibilityLevel.valueOf(compatibility);
    }
}
