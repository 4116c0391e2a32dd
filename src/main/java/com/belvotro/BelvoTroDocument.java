/*
 * Wraps content bytes with a MIME type and string properties as an immutable value: the
 * constructor validates and copies all three, and bytes() hands out a fresh copy on each call. The
 * charset is never stored. fromText, text() and charset() all work it out again through
 * resolveCharset from the same MIME type and properties, so text encoded by fromText decodes back
 * with the same charset.
 */
package com.belvotro;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class BelvoTroDocument {

    private final byte[] content;
    private final String mimeType;
    private final Map<String, String> properties;

    public BelvoTroDocument(byte[] content, String mimeType, Map<String, String> properties) {
        Objects.requireNonNull(content, "content is null");
        this.mimeType = normalizeMimeType(mimeType);
        // Null keys and values are rejected first so the error names the key. Map.copyOf then
        // gives an unmodifiable map that properties() can return without copying.
        this.properties = Map.copyOf(normalizeProperties(properties));
        // Copied so that later writes to the caller's array cannot change the document.
        this.content = Arrays.copyOf(content, content.length);
    }

    public static BelvoTroDocument fromBytes(byte[] bytes, String mimeType) {
        return new BelvoTroDocument(bytes, mimeType, Map.of());
    }

    public static BelvoTroDocument fromBytes(byte[] bytes, String mimeType, Map<String, String> properties) {
        return new BelvoTroDocument(bytes, mimeType, properties);
    }

    public static BelvoTroDocument fromText(String text, String mimeType) {
        return fromText(text, mimeType, Map.of());
    }

    public static BelvoTroDocument fromText(String text, String mimeType, Map<String, String> properties) {
        Objects.requireNonNull(text, "text is null");
        Charset charset = resolveCharset(mimeType, properties);
        // The charset is resolved from the raw arguments before the constructor runs. With no
        // charset or encoding property, a null or blank mimeType is therefore rejected here by
        // normalizeMimeType rather than by the constructor.
        return new BelvoTroDocument(text.getBytes(charset), mimeType, properties);
    }

    public byte[] bytes() {
        return Arrays.copyOf(content, content.length);
    }

    public String text() {
        return new String(content, charset());
    }

    public String mimeType() {
        return mimeType;
    }

    public Map<String, String> properties() {
        return properties;
    }

    public Charset charset() {
        return resolveCharset(mimeType, properties);
    }

    private static String normalizeMimeType(String mimeType) {
        Objects.requireNonNull(mimeType, "mimeType is null");
        String normalized = mimeType.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("mimeType must not be blank");
        }
        return normalized;
    }

    private static Map<String, String> normalizeProperties(Map<String, String> properties) {
        if (properties == null || properties.isEmpty()) {
            return Map.of();
        }

        LinkedHashMap<String, String> normalized = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            if (entry.getKey() == null) {
                throw new IllegalArgumentException("properties contains a null key");
            }
            if (entry.getValue() == null) {
                throw new IllegalArgumentException("properties contains a null value for key " + entry.getKey());
            }
            normalized.put(entry.getKey(), entry.getValue());
        }
        return normalized;
    }

    /**
     * Precedence is the "charset" property, then "encoding", then a charset= parameter in the MIME
     * type, then UTF-8. Property keys must match exactly, while the parameter name matches in any
     * case. For text/plain; Charset="ISO-8859-1"; format=flowed the text after charset= is cut at
     * the semicolon and its quotes removed, giving ISO-8859-1. An unknown name makes
     * Charset.forName throw.
     */
    static Charset resolveCharset(String mimeType, Map<String, String> properties) {
        if (properties != null) {
            String charsetProperty = properties.get("charset");
            if (charsetProperty != null && !charsetProperty.isBlank()) {
                return Charset.forName(charsetProperty.trim());
            }

            String encodingProperty = properties.get("encoding");
            if (encodingProperty != null && !encodingProperty.isBlank()) {
                return Charset.forName(encodingProperty.trim());
            }
        }

        String normalizedMime = normalizeMimeType(mimeType);
        String lowerMime = normalizedMime.toLowerCase();
        int charsetIndex = lowerMime.indexOf("charset=");
        if (charsetIndex >= 0) {
            String suffix = normalizedMime.substring(charsetIndex + "charset=".length()).trim();
            int semicolonIndex = suffix.indexOf(';');
            String charsetName = semicolonIndex >= 0 ? suffix.substring(0, semicolonIndex) : suffix;
            charsetName = charsetName.trim().replace("\"", "");
            // An empty value, as in text/plain; charset=, falls through to UTF-8.
            if (!charsetName.isEmpty()) {
                return Charset.forName(charsetName);
            }
        }

        return StandardCharsets.UTF_8;
    }
}
