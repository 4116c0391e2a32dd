/*
 * Checks the order in which a document chooses its charset: the charset property wins, a blank one
 * gives way to the encoding property, then the MIME type's charset parameter, found despite the
 * capitalised name and quotes, then UTF-8.
 */
package com.belvotro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.junit.jupiter.api.Test;

class BelvoTroDocumentTest {

    @Test
    void charsetComesFromCharsetThenEncodingThenMimeThenUtf8() {
        String mime = "text/plain; Charset=\"US-ASCII\"; x=y";
        byte[] bytes = new byte[0];
        assertEquals(StandardCharsets.ISO_8859_1, BelvoTroDocument.fromBytes(bytes, mime,
                Map.of("charset", "ISO-8859-1", "encoding", "UTF-16")).charset());
        assertEquals(StandardCharsets.UTF_16, BelvoTroDocument.fromBytes(bytes, mime,
                Map.of("charset", " ", "encoding", "UTF-16")).charset());
        assertEquals(StandardCharsets.US_ASCII, BelvoTroDocument.fromBytes(bytes, mime).charset());
        assertEquals(StandardCharsets.UTF_8, BelvoTroDocument.fromBytes(bytes, "text/plain").charset());
    }
}
