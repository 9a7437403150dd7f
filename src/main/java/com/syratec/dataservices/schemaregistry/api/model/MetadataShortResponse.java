package com.syratec.dataservices.schemaregistry.api.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Subscription metadata of an event group, as the registry keeps it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MetadataShortResponse {
    private String metadata;
}
