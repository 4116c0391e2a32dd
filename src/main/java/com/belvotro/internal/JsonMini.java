/*
 * Parses JSON text with a single-pass recursive-descent reader that moves one shared cursor over
 * the input, and writes values back as compact JSON. parse builds a one-shot instance, reads one
 * value, then accepts only white space after it. Each read method starts on its opening character
 * and leaves the cursor just past what it consumed. The writer is static and recursive, and
 * dispatches on the runtime type of each value.
 */
package com.belvotro.internal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small JSON reader and writer for bundle manifests. Objects parse to a LinkedHashMap that keeps
 * key order, arrays to a List, integers to Long (BigDecimal when they do not fit) and other
 * numbers to BigDecimal, so a number writes back with the same value.
 */
public final class JsonMini {

    /**
     * The text being parsed and the index of the next unread character; every reader advances
     * position, and every error message reports it.
     */
    private final String json;
    private int position;

    private JsonMini(String json) {
        this.json = json;
    }

    /**
     * Malformed text, or anything but white space after the value, throws
     * IllegalArgumentException naming the position.
     */
    public static Object parse(String json) {
        JsonMini parser = new JsonMini(json);
        Object value = parser.readValue();
        // Trailing white space is allowed, so " {} " parses, while "{} x" fails here at position
        // 3, the x.
        parser.skipWhitespace();
        if (parser.position < parser.json.length()) {
            throw parser.error("Unexpected text after the JSON value");
        }
        return value;
    }

    /**
     * Compact JSON of maps, lists and other iterables, strings, numbers, booleans and null; any
     * other type throws IllegalArgumentException.
     */
    public static String writeCompact(Object value) {
        StringBuilder json = new StringBuilder();
        write(json, value);
        return json.toString();
    }

    private Object readValue() {
        skipWhitespace();
        // Covers empty input and a value cut off after a comma or colon, such as "[1," reaching
        // here with nothing left.
        if (position >= json.length()) {
            throw error("Unexpected end of JSON");
        }
        char c = json.charAt(position);
        switch (c) {
            case '{':
                return readObject();
            case '[':
                return readArray();
            case '"':
                return readString();
            case 't':
                return readLiteral("true", Boolean.TRUE);
            case 'f':
                return readLiteral("false", Boolean.FALSE);
            case 'n':
                return readLiteral("null", null);
            default:
                // Only a minus sign or a digit can start a number, so a leading '+' or '.' reaches
                // the error below.
                if (c == '-' || (c >= '0' && c <= '9')) {
                    return readNumber();
                }
                throw error("Unexpected character '" + c + "'");
        }
    }

    private Map<String, Object> readObject() {
        position++;
        Map<String, Object> map = new LinkedHashMap<>();
        skipWhitespace();
        // peek gives '\0' at end of input, so an input of just "{" falls into the loop and fails
        // with Expected a string key instead of an index error.
        if (peek() == '}') {
            position++;
            return map;
        }
        while (true) {
            skipWhitespace();
            if (peek() != '"') {
                throw error("Expected a string key");
            }
            String key = readString();
            skipWhitespace();
            expect(':');
            // For a repeated key, put keeps the later value, while the key stays at its first
            // insertion position.
            map.put(key, readValue());
            skipWhitespace();
            if (peek() == ',') {
                position++;
            } else {
                // Anything other than a comma must close the object, so a missing comma between
                // members is reported here.
                expect('}');
                return map;
            }
        }
    }

    private List<Object> readArray() {
        position++;
        List<Object> list = new ArrayList<>();
        skipWhitespace();
        if (peek() == ']') {
            position++;
            return list;
        }
        while (true) {
            // After a comma readValue runs again, so a trailing comma as in "[1,]" fails there
            // with Unexpected character ']'.
            list.add(readValue());
            skipWhitespace();
            if (peek() == ',') {
                position++;
            } else {
                expect(']');
                return list;
            }
        }
    }

    private String readString() {
        position++;
        StringBuilder text = new StringBuilder();
        while (true) {
            if (position >= json.length()) {
                throw error("Unterminated string");
            }
            // position moves past the character before it is checked, so an error raised for it
            // reports the index just after it.
            char c = json.charAt(position++);
            if (c == '"') {
                return text.toString();
            }
            // Raw characters below U+0020, such as a literal newline, must be escaped inside a
            // JSON string.
            if (c < 0x20) {
                throw error("Control character in string");
            }
            if (c != '\\') {
                text.append(c);
                continue;
            }
            // A backslash at the very end of the text yields '\0', which the default branch
            // rejects as an invalid escape.
            char escape = position < json.length() ? json.charAt(position++) : '\0';
            switch (escape) {
                case '"':
                case '\\':
                case '/':
                    text.append(escape);
                    break;
                case 'b':
                    text.append('\b');
                    break;
                case 'f':
                    text.append('\f');
                    break;
                case 'n':
                    text.append('\n');
                    break;
                case 'r':
                    text.append('\r');
                    break;
                case 't':
                    text.append('\t');
                    break;
                case 'u':
                    if (position + 4 > json.length()) {
                        throw error("Incomplete \\u escape");
                    }
                    try {
                        text.append((char) Integer.parseInt(json.substring(position, position + 4), 16));
                    } catch (NumberFormatException invalid) {
                        throw error("Invalid \\u escape");
                    }
                    position += 4;
                    break;
                default:
                    throw error("Invalid escape");
            }
        }
    }

    private Object readLiteral(String literal, Object value) {
        if (!json.startsWith(literal, position)) {
            throw error("Expected " + literal);
        }
        position += literal.length();
        return value;
    }

    private Number readNumber() {
        int start = position;
        // Greedily takes every character that could belong to a number, then checks the whole run
        // against the JSON grammar, so "01" is rejected as one run instead of being read as 0
        // followed by stray text.
        while (position < json.length() && "+-0123456789.eE".indexOf(json.charAt(position)) >= 0) {
            position++;
        }
        String number = json.substring(start, position);
        if (!number.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
            // Rewinds so the error names the position where the number began.
            position = start;
            throw error("Invalid number '" + number + "'");
        }
        // Only plain integers try Long; "1E+3" passes the grammar but not this pattern, so it
        // becomes a BigDecimal and writes back as 1E+3, not 1000.
        if (number.matches("-?[0-9]+")) {
            try {
                // A value such as 12345678901234567890 exceeds Long.MAX_VALUE and lands in the
                // catch below.
                return Long.parseLong(number);
            } catch (NumberFormatException tooLarge) {
                // Falls through to BigDecimal, which holds any integer.
            }
        }
        // BigDecimal keeps the scale, so -2.50 stays -2.50 and is written back with its trailing
        // zero.
        return new BigDecimal(number);
    }

    private void skipWhitespace() {
        while (position < json.length() && " \t\r\n".indexOf(json.charAt(position)) >= 0) {
            position++;
        }
    }

    private char peek() {
        // '\0' stands for end of input and matches none of the characters callers compare it with,
        // so they need no bounds checks of their own.
        return position < json.length() ? json.charAt(position) : '\0';
    }

    private void expect(char expected) {
        if (peek() != expected) {
            throw error("Expected '" + expected + "'");
        }
        position++;
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at position " + position);
    }

    private static void write(StringBuilder json, Object value) {
        // append(Object) goes through String.valueOf, giving null, true or false, and each
        // Number's toString digits.
        if (value == null || value instanceof Boolean || value instanceof Number) {
            json.append(value);
        } else if (value instanceof String) {
            writeString(json, (String) value);
        } else if (value instanceof Map<?, ?>) {
            json.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    json.append(',');
                }
                first = false;
                // Non-string keys are written through String.valueOf, so an Integer key 1 comes
                // out as "1".
                writeString(json, String.valueOf(entry.getKey()));
                json.append(':');
                write(json, entry.getValue());
            }
            json.append('}');
        } else if (value instanceof Iterable<?>) {
            // Any Iterable, a Set included, is written as a JSON array in its iteration order.
            json.append('[');
            boolean first = true;
            for (Object item : (Iterable<?>) value) {
                if (!first) {
                    json.append(',');
                }
                first = false;
                write(json, item);
            }
            json.append(']');
        } else {
            throw new IllegalArgumentException("Cannot write " + value.getClass().getName() + " as JSON");
        }
    }

    private static void writeString(StringBuilder json, String value) {
        json.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < 0x20) {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        json.append('"');
    }
}
