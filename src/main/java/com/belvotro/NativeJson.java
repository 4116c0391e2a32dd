/*
 * Builds by hand the JSON text passed to Native.transformRequest. serializeTransformRequest writes
 * the fields in a fixed order: script, payload, attributes, headers, variables, privileges,
 * resources. Each document becomes an object of mimeType, properties and Base64 content. Every
 * string goes through appendQuoted for escaping. Commas go between elements only when the iterator
 * has more, so empty lists and maps come out as [] and {}.
 */
package com.belvotro;

import java.util.Base64;
import java.util.Iterator;
import java.util.Map;

final class NativeJson {

    private NativeJson() {
    }

    static String serializeTransformRequest(TransformRequest request) {
        // 512 is only the starting capacity; the builder grows for larger requests, such as ones
        // carrying Base64 content.
        StringBuilder json = new StringBuilder(512);
        json.append('{');
        appendQuotedField(json, "script", request.script());
        json.append(',');
        appendDocumentField(json, "payload", request.payload());
        json.append(',');
        // Absent optional documents are written as JSON null rather than left out, so every
        // request has the same set of keys.
        appendNullableDocumentField(json, "attributes", request.attributes());
        json.append(',');
        appendNullableDocumentField(json, "headers", request.headers());
        json.append(',');
        json.append("\"variables\":[");
        // Each variable becomes an object with name and value keys. A comma is added only when
        // another element follows, so no trailing comma appears.
        Iterator<BelvoTroVariable> iterator = request.variables().iterator();
        while (iterator.hasNext()) {
            BelvoTroVariable variable = iterator.next();
            json.append('{');
            appendQuotedField(json, "name", variable.name());
            json.append(',');
            appendDocumentField(json, "value", variable.value());
            json.append('}');
            if (iterator.hasNext()) {
                json.append(',');
            }
        }
        json.append(']');
        json.append(',');
        json.append("\"privileges\":[");
        Iterator<String> privIt = request.privileges().iterator();
        while (privIt.hasNext()) {
            appendQuoted(json, privIt.next());
            if (privIt.hasNext()) {
                json.append(',');
            }
        }
        json.append(']');
        json.append(',');
        // Resources come from Map.copyOf, whose iteration order is unspecified, so the key order
        // in this object can differ between runs.
        appendStringMapField(json, "resources", request.resources());
        json.append('}');
        return json.toString();
    }

    private static void appendNullableDocumentField(StringBuilder json, String name, BelvoTroDocument document) {
        appendFieldName(json, name);
        if (document == null) {
            json.append("null");
        } else {
            appendDocument(json, document);
        }
    }

    private static void appendDocumentField(StringBuilder json, String name, BelvoTroDocument document) {
        appendFieldName(json, name);
        appendDocument(json, document);
    }

    /**
     * Content is Base64-encoded so that any bytes survive inside a JSON string; for example, the
     * three bytes of "abc" become YWJj. bytes() returns a copy, so the document itself is left
     * untouched.
     */
    private static void appendDocument(StringBuilder json, BelvoTroDocument document) {
        json.append('{');
        appendQuotedField(json, "mimeType", document.mimeType());
        json.append(',');
        appendStringMapField(json, "properties", document.properties());
        json.append(',');
        appendQuotedField(json, "contentBase64", Base64.getEncoder().encodeToString(document.bytes()));
        json.append('}');
    }

    private static void appendStringMapField(StringBuilder json, String name, Map<String, String> values) {
        appendFieldName(json, name);
        json.append('{');
        Iterator<Map.Entry<String, String>> iterator = values.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            appendQuoted(json, entry.getKey());
            json.append(':');
            appendQuoted(json, entry.getValue());
            if (iterator.hasNext()) {
                json.append(',');
            }
        }
        json.append('}');
    }

    private static void appendQuotedField(StringBuilder json, String name, String value) {
        appendFieldName(json, name);
        appendQuoted(json, value);
    }

    private static void appendFieldName(StringBuilder json, String name) {
        appendQuoted(json, name);
        json.append(':');
    }

    private static void appendQuoted(StringBuilder json, String value) {
        json.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    json.append("\\\"");
                    break;
                case '\\':
                    json.append("\\\\");
                    break;
                case '\b':
                    json.append("\\b");
                    break;
                case '\f':
                    json.append("\\f");
                    break;
                case '\n':
                    json.append("\\n");
                    break;
                case '\r':
                    json.append("\\r");
                    break;
                case '\t':
                    json.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        json.append(String.format("\\u%04x", (int) c));
                    } else {
                        json.append(c);
                    }
                    break;
            }
        }
        json.append('"');
    }
}
