/*
 * Turns a bundle location into a BelvoTroMappingBundle. open picks a directory-backed or
 * zip-backed BundleSource, and JsonMini parses the manifest. The manifest is then checked field by
 * field into Metadata and Parameter objects, and the script and sample files it names are read
 * through the same source. Every manifest path passes through normalizeRelativePath before any
 * file access. load(InputStream) spools to a temporary file and reuses load(Path), while validate
 * runs a full load and returns its failure as a message.
 */
package com.belvotro.bundle;

import com.belvotro.BelvoTroBundleException;
import com.belvotro.BelvoTroDocument;
import com.belvotro.internal.JsonMini;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Reads a bundle from a directory, its mapping.json, or a .zip or .dmbundle archive. Every failure
 * surfaces as a BelvoTroBundleException.
 */
public final class BelvoTroMappingBundleLoader {
    public static final String MANIFEST_FILE = "mapping.json";

    private BelvoTroMappingBundleLoader() {
    }

    /**
     * The manifest must be parsed first, because it names the script and sample paths and supplies
     * the MIME types used to decode the samples. Try-with-resources closes the source, which for
     * archives releases the zip file system.
     */
    public static BelvoTroMappingBundle load(Path source) {
        Objects.requireNonNull(source, "source is null");
        try (BundleSource bundleSource = open(source)) {
            Map<String, Object> manifest = asMap(JsonMini.parse(bundleSource.readText(MANIFEST_FILE)), MANIFEST_FILE);
            BelvoTroMappingBundle.Metadata metadata = parseMetadata(manifest);
            String script = bundleSource.readText(metadata.scriptFile());
            BelvoTroDocument sampleInput = bundleSource.readDocument(metadata.sampleInputFile(), metadata.inputMime());
            BelvoTroDocument sampleOutput = bundleSource.readDocument(metadata.sampleOutputFile(), metadata.outputMime());
            return new BelvoTroMappingBundle(metadata, script, sampleInput, sampleOutput);
        } catch (IOException error) {
            throw new BelvoTroBundleException("Failed to load BelvoTro mapping bundle from " + source, error);
        } catch (RuntimeException error) {
            if (error instanceof BelvoTroBundleException) {
                throw error;
            }
            throw new BelvoTroBundleException("Invalid BelvoTro mapping bundle at " + source + ": " + error.getMessage(), error);
        }
    }

    public static BelvoTroMappingBundle load(InputStream input) {
        Objects.requireNonNull(input, "input is null");
        try {
            // The .dmbundle suffix makes open treat the spooled bytes as an archive. The whole
            // stream is read into memory first, and the temporary file is deleted whether loading
            // succeeds or fails. The stream itself is not closed here.
            Path tempFile = Files.createTempFile("belvotro-bundle-", ".dmbundle");
            try {
                Files.write(tempFile, input.readAllBytes());
                return load(tempFile);
            } finally {
                Files.deleteIfExists(tempFile);
            }
        } catch (IOException error) {
            throw new BelvoTroBundleException("Failed to load BelvoTro mapping bundle from input stream", error);
        }
    }

    /**
     * At most one message is returned, because load stops at the first error, and an empty list
     * means success. A null source is also reported, as 'source is null'. An exception with no
     * usable message is reported by its simple class name.
     */
    public static BelvoTroBundleValidationResult validate(Path source) {
        try {
            load(source);
            return new BelvoTroBundleValidationResult(List.of());
        } catch (RuntimeException error) {
            String message = error.getMessage();
            if (message == null || message.isBlank()) {
                message = error.getClass().getSimpleName();
            }
            return new BelvoTroBundleValidationResult(List.of(message));
        }
    }

    private static BelvoTroMappingBundle.Metadata parseMetadata(Map<String, Object> manifest) {
        // Parameters are parsed before the other fields, so a bad parameter is reported ahead of,
        // for example, a missing name.
        List<BelvoTroMappingBundle.Parameter> parameters = parseParameters(optionalList(manifest.get("parameters"), "parameters"));
        return new BelvoTroMappingBundle.Metadata(
                requiredString(manifest, "name"),
                requiredString(manifest, "version"),
                optionalString(manifest.get("description")),
                requiredString(manifest, "inputMime"),
                requiredString(manifest, "outputMime"),
                parameters,
                toStringList(optionalList(manifest.get("expectedVariables"), "expectedVariables"), "expectedVariables"),
                requiredString(manifest, "scriptFile"),
                requiredString(manifest, "sampleInputFile"),
                requiredString(manifest, "sampleOutputFile"));
    }

    private static List<BelvoTroMappingBundle.Parameter> parseParameters(List<Object> rawParameters) {
        List<BelvoTroMappingBundle.Parameter> parameters = new ArrayList<>(rawParameters.size());
        for (int i = 0; i < rawParameters.size(); i++) {
            Map<String, Object> rawParameter = asMap(rawParameters.get(i), "parameters[" + i + "]");
            // When mimeType is absent it defaults to application/json, which also decides how
            // defaultValue is converted below.
            String mimeType = optionalString(rawParameter.get("mimeType"));
            if (mimeType == null) {
                mimeType = "application/json";
            }
            // Only a JSON true makes a parameter required; false, a missing key or the string
            // 'true' all give false.
            parameters.add(new BelvoTroMappingBundle.Parameter(
                    requiredString(rawParameter, "name"),
                    optionalString(rawParameter.get("description")),
                    mimeType,
                    parseDocumentValue(rawParameter.get("defaultValue"), mimeType, "parameters[" + i + "].defaultValue"),
                    Boolean.TRUE.equals(rawParameter.get("required"))));
        }
        return parameters;
    }

    /**
     * An object with a string mimeType and a content or contentBase64 key is an explicit envelope
     * that carries its own type and string-only properties. Anything else, including an object
     * lacking those keys, is converted under the parameter's MIME type. A null value yields no
     * document.
     */
    private static BelvoTroDocument parseDocumentValue(Object rawValue, String defaultMimeType, String fieldName) {
        if (rawValue == null) {
            return null;
        }
        if (rawValue instanceof Map<?, ?>) {
            Map<String, Object> map = coerceToStringObjectMap((Map<?, ?>) rawValue, fieldName);
            String explicitMimeType = optionalString(map.get("mimeType"));
            if (explicitMimeType != null && (map.containsKey("content") || map.containsKey("contentBase64"))) {
                Map<String, String> properties = toStringMap(optionalMap(map.get("properties"), fieldName + ".properties"));
                // contentBase64 wins when both keys are present; invalid Base64 throws
                // IllegalArgumentException, which load reports with the source path.
                if (map.containsKey("contentBase64")) {
                    String encoded = requiredString(map, "contentBase64");
                    return BelvoTroDocument.fromBytes(Base64.getDecoder().decode(encoded), explicitMimeType, properties);
                }
                Object content = map.get("content");
                // String content is kept as raw text only for non-JSON types; under a JSON type,
                // or when content is not a string, it goes through JsonMini.writeCompact.
                if (content instanceof String && !isJsonMime(explicitMimeType)) {
                    return BelvoTroDocument.fromText((String) content, explicitMimeType, properties);
                }
                return BelvoTroDocument.fromText(JsonMini.writeCompact(content), explicitMimeType, properties);
            }
        }

        // Example: a default of 'abc' under text/plain becomes the text abc, while under
        // application/json it goes through writeCompact; numbers, lists and objects take that path
        // under any type.
        if (isJsonMime(defaultMimeType)) {
            return BelvoTroDocument.fromText(JsonMini.writeCompact(rawValue), defaultMimeType);
        }
        if (rawValue instanceof String) {
            return BelvoTroDocument.fromText((String) rawValue, defaultMimeType);
        }
        return BelvoTroDocument.fromText(JsonMini.writeCompact(rawValue), defaultMimeType);
    }

    /**
     * A directory is used directly, and a file named mapping.json (compared case-insensitively)
     * stands for its parent directory. Names ending in .zip or .dmbundle open as archives.
     * Anything else, including a root path with no file name, is rejected. A missing path with an
     * archive extension reaches the zip constructor, and load wraps its IOException.
     */
    private static BundleSource open(Path source) throws IOException {
        if (Files.isDirectory(source)) {
            return new DirectoryBundleSource(source);
        }
        String fileName = source.getFileName() == null ? "" : source.getFileName().toString().toLowerCase(Locale.ROOT);
        if (MANIFEST_FILE.equals(fileName)) {
            Path parent = source.getParent();
            if (parent == null) {
                throw new BelvoTroBundleException("Bundle manifest path has no parent directory: " + source);
            }
            return new DirectoryBundleSource(parent);
        }
        if (fileName.endsWith(".zip") || fileName.endsWith(".dmbundle")) {
            return new ZipBundleSource(source);
        }
        throw new BelvoTroBundleException("Bundle source must be a directory, mapping.json, .zip, or .dmbundle: " + source);
    }

    /**
     * Ignoring case, this counts application/json, any type with a +json suffix, and
     * application/x-ndjson as JSON.
     */
    private static boolean isJsonMime(String mimeType) {
        String normalized = mimeType.toLowerCase(Locale.ROOT);
        return normalized.equals("application/json")
                || normalized.endsWith("+json")
                || normalized.equals("application/x-ndjson");
    }

    /**
     * coerceToStringObjectMap rejects blank keys as well as non-string ones.
     */
    private static Map<String, Object> asMap(Object value, String fieldName) {
        if (!(value instanceof Map<?, ?>)) {
            throw new BelvoTroBundleException(fieldName + " must be a JSON object");
        }
        return coerceToStringObjectMap((Map<?, ?>) value, fieldName);
    }

    private static Map<String, Object> optionalMap(Object value, String fieldName) {
        if (value == null) {
            return Map.of();
        }
        return asMap(value, fieldName);
    }

    /**
     * A missing value gives an empty list, and a present one is copied into a new ArrayList.
     */
    private static List<Object> optionalList(Object value, String fieldName) {
        if (value == null) {
            return List.of();
        }
        if (!(value instanceof List<?>)) {
            throw new BelvoTroBundleException(fieldName + " must be a JSON array");
        }
        return new ArrayList<>((List<?>) value);
    }

    private static List<String> toStringList(List<Object> values, String fieldName) {
        List<String> items = new ArrayList<>(values.size());
        for (int i = 0; i < values.size(); i++) {
            Object value = values.get(i);
            if (!(value instanceof String) || ((String) value).isBlank()) {
                throw new BelvoTroBundleException(fieldName + "[" + i + "] must be a non-blank string");
            }
            items.add((String) value);
        }
        return items;
    }

    /**
     * Every property value must be a string; an empty input returns an immutable empty map.
     */
    private static Map<String, String> toStringMap(Map<String, Object> values) {
        if (values.isEmpty()) {
            return Map.of();
        }
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (!(value instanceof String)) {
                throw new BelvoTroBundleException("Expected string value for property '" + entry.getKey() + "'");
            }
            result.put(entry.getKey(), (String) value);
        }
        return result;
    }

    private static Map<String, Object> coerceToStringObjectMap(Map<?, ?> rawMap, String fieldName) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : rawMap.entrySet()) {
            Object rawKey = entry.getKey();
            if (!(rawKey instanceof String) || ((String) rawKey).isBlank()) {
                throw new BelvoTroBundleException(fieldName + " contains a non-string key");
            }
            map.put((String) rawKey, entry.getValue());
        }
        return map;
    }

    /**
     * Missing, non-string and whitespace-only values all fail with the same message.
     */
    private static String requiredString(Map<String, Object> map, String fieldName) {
        Object value = map.get(fieldName);
        if (!(value instanceof String) || ((String) value).isBlank()) {
            throw new BelvoTroBundleException(fieldName + " must be a non-blank string");
        }
        return (String) value;
    }

    /**
     * Unlike requiredString, this accepts blank strings; only a present value that is not a string
     * fails.
     */
    private static String optionalString(Object value) {
        if (value == null) {
            return null;
        }
        if (!(value instanceof String)) {
            throw new BelvoTroBundleException("Expected string value but got " + value.getClass().getSimpleName());
        }
        return (String) value;
    }

    /**
     * readText always decodes UTF-8, and readDocument passes the raw bytes along with the
     * manifest's MIME type. The default close does nothing, since only the archive source holds an
     * open resource.
     */
    private interface BundleSource extends AutoCloseable {
        byte[] readBytes(String relativePath) throws IOException;

        default String readText(String relativePath) throws IOException {
            return new String(readBytes(relativePath), StandardCharsets.UTF_8);
        }

        default BelvoTroDocument readDocument(String relativePath, String mimeType) throws IOException {
            return BelvoTroDocument.fromBytes(readBytes(relativePath), mimeType);
        }

        @Override
        default void close() throws IOException {
        }
    }

    private static final class DirectoryBundleSource implements BundleSource {
        private final Path rootDirectory;

        private DirectoryBundleSource(Path rootDirectory) {
            // Keeping the root absolute and normalized lets readBytes compare it with normalized
            // resolved paths using startsWith.
            this.rootDirectory = rootDirectory.toAbsolutePath().normalize();
        }

        @Override
        public byte[] readBytes(String relativePath) throws IOException {
            Path resolved = rootDirectory.resolve(normalizeRelativePath(relativePath)).normalize();
            // Any path that still resolves outside the root is rejected here. A missing file
            // raises a bundle exception naming the manifest path, instead of an IOException.
            if (!resolved.startsWith(rootDirectory)) {
                throw new BelvoTroBundleException("Bundle file escapes the bundle directory: " + relativePath);
            }
            if (!Files.exists(resolved)) {
                throw new BelvoTroBundleException("Bundle file not found: " + relativePath);
            }
            return Files.readAllBytes(resolved);
        }
    }

    private static final class ZipBundleSource implements BundleSource {
        private final FileSystem fileSystem;

        private ZipBundleSource(Path zipFile) throws IOException {
            // Passing a null class loader limits the lookup to installed providers, which include
            // the zip file system; paths are then resolved inside the archive, not on disk.
            this.fileSystem = FileSystems.newFileSystem(zipFile, (ClassLoader) null);
        }

        @Override
        public byte[] readBytes(String relativePath) throws IOException {
            // Manifest paths are looked up relative to the archive root, with the same
            // normalization as the directory source.
            Path resolved = fileSystem.getPath(normalizeRelativePath(relativePath)).normalize();
            if (!Files.exists(resolved)) {
                throw new BelvoTroBundleException("Bundle file not found: " + relativePath);
            }
            return Files.readAllBytes(resolved);
        }

        @Override
        public void close() throws IOException {
            fileSystem.close();
        }
    }

    /**
     * Backslashes become forward slashes, so 'data\in.json' becomes 'data/in.json' in both
     * sources. A null or blank path, a leading slash, or any '..' segment (as in 'a/../b') is
     * rejected before resolution.
     */
    private static String normalizeRelativePath(String relativePath) {
        if (relativePath == null || relativePath.isBlank()) {
            throw new BelvoTroBundleException("Bundle path must not be blank");
        }
        String normalized = relativePath.replace('\\', '/');
        if (normalized.startsWith("/")) {
            throw new BelvoTroBundleException("Bundle path must be relative: " + relativePath);
        }
        for (String part : normalized.split("/")) {
            if (part.equals("..")) {
                throw new BelvoTroBundleException("Bundle path must not contain '..': " + relativePath);
            }
        }
        return normalized;
    }
}
