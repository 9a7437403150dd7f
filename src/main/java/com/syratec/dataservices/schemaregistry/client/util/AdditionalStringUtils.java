package com.syratec.dataservices.schemaregistry.client.util;

public final class AdditionalStringUtils {

    private AdditionalStringUtils() {
    }

    /**
     * @return true when the text is not null and holds a non-blank character.
     */
    public static boolean hasText(String text) {
        return text != null && !text.isBlank();
    }
}
