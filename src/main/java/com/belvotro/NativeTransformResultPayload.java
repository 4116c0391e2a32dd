/*
 * Holds what the native transform returns. Null properties and content become empty values, both
 * are copied on the way in, and content is copied again on the way out. BelvoTroEngine.transform
 * turns it into a BelvoTroDocument.
 */
package com.belvotro;

import java.util.Arrays;
import java.util.Map;

final class NativeTransformResultPayload {

    private final String mimeType;
    private final Map<String, String> properties;
    private final byte[] content;

    /**
     * mimeType is not checked here; validation happens when it becomes a BelvoTroDocument.
     */
    NativeTransformResultPayload(String mimeType, Map<String, String> properties, byte[] content) {
        this.mimeType = mimeType;
        this.properties = properties == null ? Map.of() : Map.copyOf(properties);
        this.content = content == null ? new byte[0] : Arrays.copyOf(content, content.length);
    }

    String mimeType() {
        return mimeType;
    }

    Map<String, String> properties() {
        return properties;
    }

    byte[] content() {
        return Arrays.copyOf(content, content.length);
    }
}
