/*
 * Tests mapping bundles on disk and in memory. The cases cover loading one layout of manifest,
 * script and sample files from a directory, a manifest path, zip archives and a stream. They also
 * cover validation that reports one message per fault, round-tripping through the writer, and
 * building transform requests from parameters, expected variables and an output override. Bundles
 * go under a JUnit temporary directory, each case in its own folder.
 */
package com.belvotro.bundle;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvotro.BelvoTroBundleException;
import com.belvotro.BelvoTroDocument;
import com.belvotro.BelvoTroVariable;
import com.belvotro.TransformRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BelvoTroMappingBundleTest {

    /**
     * Manifest template whose %s is the script path, so fault cases can swap in a bad path. The
     * sample paths and the single sep parameter with default ; match what writeBundle creates.
     */
    private static final String MANIFEST = "{\"name\":\"orders\",\"version\":\"1.0\",\"inputMime\":\"application/json\","
            + "\"outputMime\":\"text/csv\",\"parameters\":[{\"name\":\"sep\",\"mimeType\":\"text/plain\","
            + "\"defaultValue\":\";\"}],\"expectedVariables\":[],\"scriptFile\":\"%s\","
            + "\"sampleInputFile\":\"samples/in.json\",\"sampleOutputFile\":\"samples/out.csv\"}";

    @TempDir
    Path temp;

    private Path writeBundle(String name, String manifest) throws IOException {
        // Creates name/samples, then writes the manifest and script beside it with resolveSibling.
        // This gives name/mapping.json, name/script.script and the two samples under name/samples,
        // and the bundle root is returned.
        Path dir = Files.createDirectories(temp.resolve(name).resolve("samples"));
        Files.writeString(dir.resolveSibling("mapping.json"), manifest);
        Files.writeString(dir.resolveSibling("script.script"), "input x\n---\npayload");
        Files.writeString(dir.resolve("in.json"), "{\"id\":1}");
        Files.writeString(dir.resolve("out.csv"), "id\n1\n");
        return dir.getParent();
    }

    private static Path zip(Path dir, Path target) throws IOException {
        try (OutputStream out = Files.newOutputStream(target);
             ZipOutputStream zip = new ZipOutputStream(out);
             Stream<Path> files = Files.walk(dir)) {
            // Adapts the walk stream to an Iterable so entries can be written in a plain loop; the
            // stream stays open until the try closes it.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names are relative to the bundle root, such as samples/in.json, so the
                // archive holds the same layout as the directory.
                zip.putNextEntry(new ZipEntry(dir.relativize(file).toString()));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return target;
    }

    @Test
    void loadsFromDirectoryManifestArchivesAndStream() throws IOException {
        Path dir = writeBundle("good", String.format(MANIFEST, "script.script"));
        // The .dmbundle and .zip archives hold the same content, so both extensions are loaded
        // alongside the directory.
        Path dmbundle = zip(dir, temp.resolve("good.dmbundle"));
        List<BelvoTroMappingBundle> bundles;
        // All five loads run inside the try, so the stream is still open while its load reads it.
        try (InputStream stream = Files.newInputStream(dmbundle)) {
            bundles = List.of(
                    BelvoTroMappingBundleLoader.load(dir),
                    BelvoTroMappingBundleLoader.load(dir.resolve("mapping.json")),
                    BelvoTroMappingBundleLoader.load(zip(dir, temp.resolve("good.zip"))),
                    BelvoTroMappingBundleLoader.load(dmbundle),
                    BelvoTroMappingBundleLoader.load(stream));
        }
        // Every source must yield the same name and script, samples typed by the manifest's input
        // and output MIME types, and the ; default.
        for (BelvoTroMappingBundle bundle : bundles) {
            assertEquals("orders", bundle.metadata().name());
            assertEquals("input x\n---\npayload", bundle.script());
            assertEquals("{\"id\":1}", bundle.sampleInput().text());
            assertEquals("application/json", bundle.sampleInput().mimeType());
            assertEquals("text/csv", bundle.sampleOutput().mimeType());
            assertEquals(";", bundle.metadata().parameters().get(0).defaultValue().text());
        }
    }

    @Test
    void validateReportsOneMessageNamingTheFault() throws IOException {
        assertTrue(BelvoTroMappingBundleLoader.validate(writeBundle("good", String.format(MANIFEST, "script.script"))).isValid());

        // Each entry maps an expected message fragment to a manifest with one fault: no version, a
        // script path with '..', an absolute path, or a script file that does not exist.
        Map<String, String> faults = Map.of(
                "version must be a non-blank string", String.format(MANIFEST, "script.script").replace("\"version\":\"1.0\",", ""),
                "must not contain '..'", String.format(MANIFEST, "../script.script"),
                "must be relative", String.format(MANIFEST, "/etc/script.script"),
                "Bundle file not found: missing.script", String.format(MANIFEST, "missing.script"));
        for (Map.Entry<String, String> fault : faults.entrySet()) {
            BelvoTroBundleValidationResult result = BelvoTroMappingBundleLoader.validate(
                    writeBundle("bad" + fault.getValue().hashCode(), fault.getValue()));
            // Exactly one message is required, so a single fault must not trigger follow-on
            // messages.
            assertEquals(1, result.messages().size(), fault.getKey());
            assertTrue(result.messages().get(0).contains(fault.getKey()), result.messages().get(0));
        }
    }

    /**
     * Builds a bundle in memory with fixed metadata, varying only the parameters, the expected
     * variable names and the script text.
     */
    private static BelvoTroMappingBundle bundle(List<BelvoTroMappingBundle.Parameter> parameters, List<String> expected, String script) {
        return new BelvoTroMappingBundle(
                new BelvoTroMappingBundle.Metadata("orders", "2.1", "Orders to CSV", "application/json", "text/csv",
                        parameters, expected, "main.script", "samples/in.json", "samples/out.csv"),
                script,
                BelvoTroDocument.fromText("{\"id\":1}", "application/json"),
                BelvoTroDocument.fromText("id\n1\n", "text/csv"));
    }

    @Test
    void writtenDirectoryAndZipLoadBackTheSameBundle() {
        // The three parameters cover a text default with a charset property, a binary default with
        // bytes 0, -1 and 7, and JSON holding 2.50, whose bytes must survive unchanged.
        BelvoTroMappingBundle original = bundle(List.of(
                new BelvoTroMappingBundle.Parameter("options", "opts", "application/json",
                        BelvoTroDocument.fromText("{\"a\":1}", "application/json", Map.of("charset", "UTF-8")), false),
                new BelvoTroMappingBundle.Parameter("key", null, "application/octet-stream",
                        BelvoTroDocument.fromBytes(new byte[] {0, -1, 7}, "application/octet-stream"), true),
                new BelvoTroMappingBundle.Parameter("limits", null, "application/json",
                        BelvoTroDocument.fromText("[1,2.50,\"x\"]", "application/json"), false)),
                List.of("user"), "output text/csv\n---\npayload");
        // Both writers are checked by loading each result back below.
        BelvoTroMappingBundleWriter.writeDirectory(original, temp.resolve("dir"));
        BelvoTroMappingBundleWriter.writeZip(original, temp.resolve("out/bundle.zip"));

        for (Path source : List.of(temp.resolve("dir"), temp.resolve("out/bundle.zip"))) {
            BelvoTroMappingBundle loaded = BelvoTroMappingBundleLoader.load(source);
            BelvoTroMappingBundle.Metadata metadata = loaded.metadata();
            assertEquals(List.of("orders", "2.1", "Orders to CSV", "application/json", "text/csv", List.of("user")),
                    List.of(metadata.name(), metadata.version(), metadata.description(), metadata.inputMime(),
                            metadata.outputMime(), metadata.expectedVariables()));
            assertEquals(original.script(), loaded.script());
            assertArrayEquals(original.sampleInput().bytes(), loaded.sampleInput().bytes());
            assertArrayEquals(original.sampleOutput().bytes(), loaded.sampleOutput().bytes());
            // Parameters are compared in declared order by name, required flag, MIME type,
            // properties and raw bytes.
            for (int i = 0; i < 3; i++) {
                BelvoTroMappingBundle.Parameter expected = original.metadata().parameters().get(i);
                BelvoTroMappingBundle.Parameter actual = metadata.parameters().get(i);
                assertEquals(expected.name(), actual.name());
                assertEquals(expected.required(), actual.required());
                assertEquals(expected.defaultValue().mimeType(), actual.defaultValue().mimeType());
                assertEquals(expected.defaultValue().properties(), actual.defaultValue().properties());
                assertArrayEquals(expected.defaultValue().bytes(), actual.defaultValue().bytes(), expected.name());
            }
        }
    }

    @Test
    void createRequestMergesDefaultsReportsMissingAndRewritesOutput() {
        BelvoTroMappingBundle bundle = bundle(List.of(
                new BelvoTroMappingBundle.Parameter("sep", null, "text/plain", BelvoTroDocument.fromText(",", "text/plain"), true),
                new BelvoTroMappingBundle.Parameter("quote", null, "text/plain", BelvoTroDocument.fromText("'", "text/plain"), false),
                new BelvoTroMappingBundle.Parameter("key", null, "text/plain", null, true)),
                List.of("user"), "input x\n---\npayload");

        // With no supplied variables, the message lists expected variables first and then required
        // parameters lacking a default, giving user, then key. sep has a default and quote is
        // optional, so neither appears.
        BelvoTroBundleException missing = assertThrows(BelvoTroBundleException.class, bundle::sampleRequest);
        assertEquals("Missing required bundle variables: user, key", missing.getMessage());

        List<BelvoTroVariable> variables = List.of(
                new BelvoTroVariable("user", BelvoTroDocument.fromText("ann", "text/plain")),
                new BelvoTroVariable("key", BelvoTroDocument.fromText("k1", "text/plain")),
                new BelvoTroVariable("quote", BelvoTroDocument.fromText("|", "text/plain")));
        // Parameters come first in declared order, sep with its default and quote overridden by |.
        // The supplied user and key follow, so the caller's order user, key, quote is not kept.
        TransformRequest request = bundle.createRequest(bundle.sampleInput(), null, null, variables, null);
        // An output line with the manifest's outputMime is added before the --- line, and the
        // lines are joined with the platform line separator.
        assertEquals(String.join(System.lineSeparator(), "input x", "output text/csv", "---", "payload"), request.script());
        assertEquals(List.of("sep=,", "quote=|", "user=ann", "key=k1"), request.variables().stream()
                .map(variable -> variable.name() + "=" + variable.value().text()).toList());
        // The request carries the Resource privilege although the caller passed none.
        assertEquals(List.of("Resource"), request.privileges());

        // An existing output line, here with leading spaces, is replaced by one naming the
        // requested MIME type, and the rest of the header keeps its order.
        BelvoTroMappingBundle withOutput = bundle(List.of(), List.of(), "  output text/csv\ninput x\n---\npayload");
        assertEquals(String.join(System.lineSeparator(), "output application/xml", "input x", "---", "payload"),
                withOutput.createRequest(withOutput.sampleInput(), null, null, List.of(), "application/xml").script());
    }
}
