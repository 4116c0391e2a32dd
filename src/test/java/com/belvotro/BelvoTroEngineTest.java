/*
 * Exercises the native-backed engine end to end with small scripts. The cases are a header-only
 * script that passes the payload through, a script naming a variable, a bundle's sample request,
 * script bodies the engine rejects, and use after close. Each test opens its own engine in
 * try-with-resources, so a failing assertion still closes it.
 */
package com.belvotro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvotro.bundle.BelvoTroMappingBundle;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class BelvoTroEngineTest {

    /**
     * ISO-8859-15 encodes both ü and € as single bytes, so comparing raw bytes and decoded text
     * shows that the charset property travels to the output.
     */
    private static final BelvoTroDocument PAYLOAD =
            BelvoTroDocument.fromText("Grüße €", "text/plain", Map.of("charset", "ISO-8859-15"));

    @Test
    void transformReturnsPayloadWithHeaderOutputMimeAndCharset() {
        try (BelvoTroEngine engine = new BelvoTroEngine()) {
            BelvoTroDocument output = engine.transformDocument(
                    TransformRequest.builder("input payload text/plain\r\n  output text/csv \r\n---\r\n payload \r\n", PAYLOAD).build());
            assertEquals("text/csv", output.mimeType());
            assertEquals(Map.of("charset", "ISO-8859-15"), output.properties());
            assertArrayEquals(PAYLOAD.bytes(), output.bytes());
            assertEquals("Grüße €", output.text());
        }
    }

    @Test
    void variableNamedByTheScriptComesBack() {
        try (BelvoTroEngine engine = new BelvoTroEngine()) {
            TransformRequest request = TransformRequest.builder("rates", PAYLOAD)
                    .headers(BelvoTroDocument.fromText("h", "text/plain"))
                    .addVariable("other", BelvoTroDocument.fromText("no", "text/plain"))
                    .addVariable("rates", BelvoTroDocument.fromText("{\"eur\":\"1\\u00e9\"}", "application/json"))
                    .build();
            BelvoTroDocument output = engine.transformDocument(request);
            assertEquals("application/json", output.mimeType());
            assertEquals("{\"eur\":\"1\\u00e9\"}", output.text());
        }
    }

    @Test
    void bundleSampleRequestRunsWithParameterDefault() {
        BelvoTroMappingBundle bundle = new BelvoTroMappingBundle(
                new BelvoTroMappingBundle.Metadata("fx", "1", null, "application/json", "text/x-currency",
                        List.of(new BelvoTroMappingBundle.Parameter("currency", null, "text/plain",
                                BelvoTroDocument.fromText("EUR", "text/plain"), true)),
                        List.of(), "main.script", "in.json", "out.txt"),
                "input payload application/json\n---\ncurrency\n",
                BelvoTroDocument.fromText("{}", "application/json"),
                BelvoTroDocument.fromText("EUR", "text/x-currency"));
        try (BelvoTroEngine engine = new BelvoTroEngine()) {
            TransformResult result = engine.transform(bundle.sampleRequest());
            assertEquals("text/x-currency", result.output().mimeType());
            assertEquals("EUR", result.output().text());
        }
    }

    @Test
    void unknownBodyOrAbsentDocumentRaisesBelvoTroException() {
        try (BelvoTroEngine engine = new BelvoTroEngine()) {
            // Neither body names anything the engine can return, and the error message must end
            // with a colon and the offending body text.
            for (String body : List.of("total", "attributes")) {
                BelvoTroException error = assertThrows(BelvoTroException.class,
                        () -> engine.transform(TransformRequest.builder("---\n" + body, PAYLOAD).build()));
                assertTrue(error.getMessage().endsWith(": " + body), error.getMessage());
            }
        }
    }

    @Test
    void closedEngineRefusesWorkAndClosesTwice() {
        BelvoTroEngine engine = new BelvoTroEngine();
        // clearCache before close must not fail, and the second close at the end must not throw.
        engine.clearCache();
        engine.close();
        BelvoTroException error = assertThrows(BelvoTroException.class,
                () -> engine.transform(TransformRequest.builder("payload", PAYLOAD).build()));
        assertEquals("Engine is closed", error.getMessage());
        engine.close();
    }
}
