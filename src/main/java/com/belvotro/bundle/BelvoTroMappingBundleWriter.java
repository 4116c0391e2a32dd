/*
 * Serializes a mapping bundle into four files: the script as UTF-8 text, the sample input and
 * output documents as their raw bytes, and a compact JSON manifest. They are written either as
 * loose files under a directory or as entries of one zip archive. Both targets build the same
 * manifest through toManifest, which records the metadata and the three relative file names;
 * parameter default values pass through serializeDocumentValue. Every IOException is rethrown as
 * IllegalStateException naming the target path.
 */
package com.belvotro.bundle;

import com.belvotro.BelvoTroDocument;
import com.belvotro.internal.JsonMini;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes BelvoTro mapping bundles to a directory or zip archive.
 */
public final class BelvoTroMappingBundleWriter {
    /**
     * Private so the class is used only through its static methods.
     */
    private BelvoTroMappingBundleWriter() {
    }

    /**
     * Each metadata file name is resolved against the target directory, so a name with subfolders
     * lands in them, and existing files are overwritten. The manifest is written last and ends
     * with the platform line separator.
     */
    public static void writeDirectory(BelvoTroMappingBundle bundle, Path targetDirectory) {
        try {
            Files.createDirectories(targetDirectory);
            writeText(targetDirectory.resolve(bundle.metadata().scriptFile()), bundle.script());
            writeDocument(targetDirectory.resolve(bundle.metadata().sampleInputFile()), bundle.sampleInput());
            writeDocument(targetDirectory.resolve(bundle.metadata().sampleOutputFile()), bundle.sampleOutput());
            writeText(
                targetDirectory.resolve(BelvoTroMappingBundleLoader.MANIFEST_FILE),
                JsonMini.writeCompact(toManifest(bundle)) + System.lineSeparator()
            );
        } catch (IOException error) {
            throw new IllegalStateException("Failed to write BelvoTro mapping bundle directory to " + targetDirectory, error);
        }
    }

    public static void writeZip(BelvoTroMappingBundle bundle, Path targetZipFile) {
        try {
            // A bare relative name such as "bundle.zip" has no parent until made absolute, and
            // then its parent is the working directory; only a root path leaves parent null.
            Path parent = targetZipFile.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // Resources close in reverse order, so the zip stream finishes its archive before the
            // file stream closes. Entry names are encoded as UTF-8, and entries go in the fixed
            // order script, input, output, manifest.
            try (OutputStream output = Files.newOutputStream(targetZipFile);
                 ZipOutputStream zip = new ZipOutputStream(output, StandardCharsets.UTF_8)) {
                writeZipEntry(zip, bundle.metadata().scriptFile(), bundle.script().getBytes(StandardCharsets.UTF_8));
                writeZipEntry(zip, bundle.metadata().sampleInputFile(), bundle.sampleInput().bytes());
                writeZipEntry(zip, bundle.metadata().sampleOutputFile(), bundle.sampleOutput().bytes());
                // Unlike the directory form, the manifest here always ends with "\n".
                writeZipEntry(zip, BelvoTroMappingBundleLoader.MANIFEST_FILE, (JsonMini.writeCompact(toManifest(bundle)) + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException error) {
            throw new IllegalStateException("Failed to write BelvoTro mapping bundle zip to " + targetZipFile, error);
        }
    }

    /**
     * LinkedHashMap keeps insertion order, so iterating the manifest follows this listing.
     */
    private static Map<String, Object> toManifest(BelvoTroMappingBundle bundle) {
        LinkedHashMap<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("name", bundle.metadata().name());
        manifest.put("version", bundle.metadata().version());
        manifest.put("description", bundle.metadata().description());
        manifest.put("inputMime", bundle.metadata().inputMime());
        manifest.put("outputMime", bundle.metadata().outputMime());
        manifest.put("parameters", toManifestParameters(bundle.metadata().parameters()));
        manifest.put("expectedVariables", bundle.metadata().expectedVariables());
        manifest.put("scriptFile", bundle.metadata().scriptFile());
        manifest.put("sampleInputFile", bundle.metadata().sampleInputFile());
        manifest.put("sampleOutputFile", bundle.metadata().sampleOutputFile());
        return manifest;
    }

    /**
     * Each parameter becomes its own ordered map. The defaultValue key is left out entirely when
     * there is no default, rather than stored as null.
     */
    private static List<Object> toManifestParameters(List<BelvoTroMappingBundle.Parameter> parameters) {
        List<Object> serialized = new ArrayList<>(parameters.size());
        for (BelvoTroMappingBundle.Parameter parameter : parameters) {
            LinkedHashMap<String, Object> manifestParameter = new LinkedHashMap<>();
            manifestParameter.put("name", parameter.name());
            manifestParameter.put("description", parameter.description());
            manifestParameter.put("mimeType", parameter.mimeType());
            manifestParameter.put("required", parameter.required());
            if (parameter.defaultValue() != null) {
                manifestParameter.put("defaultValue", serializeDocumentValue(parameter.defaultValue()));
            }
            serialized.add(manifestParameter);
        }
        return serialized;
    }

    private static Object serializeDocumentValue(BelvoTroDocument document) {
        String mimeType = document.mimeType();
        // A JSON-typed document whose text parses is written as parsed JSON: inlined when it has
        // no properties, else as the descriptor's "content", since the loader reads a string
        // there as a JSON string literal. Any property forces the descriptor form.
        Object content = isTextualMime(mimeType) ? document.text() : null;
        // Example: "application/json" with text "[1,2]" and no properties returns the parsed list
        // directly. Text "[1," fails to parse, so content stays the raw string and a descriptor is
        // built.
        if (isJsonMime(mimeType)) {
            try {
                content = JsonMini.parse(document.text());
                if (document.properties().isEmpty()) {
                    return content;
                }
            } catch (RuntimeException ignored) {
                // Fall through to a descriptor for malformed JSON-shaped payloads.
            }
        }

        // Descriptor form: textual types keep their content under "content", all others are
        // Base64 under "contentBase64", so binary payloads survive a JSON manifest.
        LinkedHashMap<String, Object> descriptor = new LinkedHashMap<>();
        descriptor.put("mimeType", mimeType);
        if (!document.properties().isEmpty()) {
            descriptor.put("properties", document.properties());
        }
        if (isTextualMime(mimeType)) {
            descriptor.put("content", content);
        } else {
            // Example: an "image/png" default is stored as its bytes encoded in Base64.
            descriptor.put("contentBase64", Base64.getEncoder().encodeToString(document.bytes()));
        }
        return descriptor;
    }

    private static boolean isJsonMime(String mimeType) {
        // Example: "application/vnd.api+json" matches by its suffix, but "text/json" does not
        // match, so it is only treated as text.
        String normalized = mimeType.toLowerCase();
        return normalized.equals("application/json") || normalized.endsWith("+json") || normalized.equals("application/x-ndjson");
    }

    private static boolean isTextualMime(String mimeType) {
        String normalized = mimeType.toLowerCase();
        // This is substring matching, so "application/xhtml+xml" counts as textual. mimeType must
        // be non-null because it is lowercased first.
        return normalized.startsWith("text/")
            || normalized.contains("json")
            || normalized.contains("xml")
            || normalized.contains("yaml")
            || normalized.contains("csv")
            || normalized.contains("dm")
            || normalized.contains("urlencoded");
    }

    /**
     * The bytes are written unchanged, with no charset conversion, so binary samples keep their
     * exact content.
     */
    private static void writeDocument(Path path, BelvoTroDocument document) throws IOException {
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Files.write(path, document.bytes());
    }

    private static void writeText(Path path, String text) throws IOException {
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Files.writeString(path, text, StandardCharsets.UTF_8);
    }

    private static void writeZipEntry(ZipOutputStream zip, String relativePath, byte[] content) throws IOException {
        // Zip entry names use '/' as separator, so "samples\in.json" is stored as
        // "samples/in.json". The directory writer does no such conversion.
        ZipEntry entry = new ZipEntry(relativePath.replace('\\', '/'));
        zip.putNextEntry(entry);
        zip.write(content);
        zip.closeEntry();
    }
}
