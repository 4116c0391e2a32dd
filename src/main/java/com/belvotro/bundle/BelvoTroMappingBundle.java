/*
 * Holds a loaded mapping bundle (manifest metadata, script text, and sample input and output
 * documents) and builds TransformRequest objects from it. createRequest rewrites the script's
 * output directive, merges parameter defaults with caller variables, checks that every expected or
 * required variable is present, and then builds the request. sampleRequest is the same call with
 * only the sample input. Metadata and Parameter reject null or blank required text in their
 * constructors, so later code reads those values without checks.
 */
package com.belvotro.bundle;

import com.belvotro.BelvoTroBundleException;
import com.belvotro.BelvoTroDocument;
import com.belvotro.BelvoTroVariable;
import com.belvotro.TransformRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Construction fails fast: a null metadata or sample, or a null or blank script, throws before any
 * request can be built.
 */
public final class BelvoTroMappingBundle {
    private final Metadata metadata;
    private final String script;
    private final BelvoTroDocument sampleInput;
    private final BelvoTroDocument sampleOutput;

    public BelvoTroMappingBundle(
            Metadata metadata,
            String script,
            BelvoTroDocument sampleInput,
            BelvoTroDocument sampleOutput) {
        this.metadata = Objects.requireNonNull(metadata, "metadata is null");
        this.script = requireNonBlank(script, "script");
        this.sampleInput = Objects.requireNonNull(sampleInput, "sampleInput is null");
        this.sampleOutput = Objects.requireNonNull(sampleOutput, "sampleOutput is null");
    }

    public Metadata metadata() {
        return metadata;
    }

    public String script() {
        return script;
    }

    public BelvoTroDocument sampleInput() {
        return sampleInput;
    }

    public BelvoTroDocument sampleOutput() {
        return sampleOutput;
    }

    public TransformRequest sampleRequest() {
        // Uses the sample input as payload with no attributes, headers, caller variables or MIME
        // override, so the declared outputMime and parameter defaults apply; it still throws if a
        // required variable has no default.
        return createRequest(sampleInput, null, null, List.of(), null);
    }

    /**
     * Variables are merged by name: parameter defaults go in first, then the caller's list, so a
     * caller variable replaces a default of the same name, and among caller variables the last one
     * with a given name wins. Null attributes or headers are simply not set.
     */
    public TransformRequest createRequest(
            BelvoTroDocument payload,
            BelvoTroDocument attributes,
            BelvoTroDocument headers,
            List<BelvoTroVariable> variables,
            String outputMimeOverride) {
        Objects.requireNonNull(payload, "payload is null");
        // A non-null override is used even when blank, and then applyOutputOverride leaves the
        // script unchanged instead of falling back to metadata.outputMime.
        TransformRequest.Builder builder = TransformRequest.builder(
                applyOutputOverride(script, outputMimeOverride != null ? outputMimeOverride : metadata.outputMime()),
                payload);
        if (attributes != null) {
            builder.attributes(attributes);
        }
        if (headers != null) {
            builder.headers(headers);
        }

        // LinkedHashMap keeps first-insertion order, so a replaced default keeps its original
        // position in the final variable list.
        Map<String, BelvoTroVariable> merged = new LinkedHashMap<>();
        for (Parameter parameter : metadata.parameters()) {
            if (parameter.defaultValue() != null) {
                merged.put(parameter.name(), new BelvoTroVariable(parameter.name(), parameter.defaultValue()));
            }
        }
        for (BelvoTroVariable variable : List.copyOf(Objects.requireNonNull(variables, "variables is null"))) {
            merged.put(variable.name(), Objects.requireNonNull(variable, "variables contains null"));
        }

        // Required names are the manifest's expectedVariables plus each parameter flagged
        // required, deduplicated in that order; a required parameter with a default is already
        // satisfied by the merge above.
        LinkedHashSet<String> requiredVariables = new LinkedHashSet<>(metadata.expectedVariables());
        for (Parameter parameter : metadata.parameters()) {
            if (parameter.required()) {
                requiredVariables.add(parameter.name());
            }
        }

        // Example: expectedVariables [a, b], parameter c required with no default, and the caller
        // passes only b; missing becomes [a, c] and the message ends with 'a, c'.
        List<String> missing = new ArrayList<>();
        for (String variableName : requiredVariables) {
            if (!merged.containsKey(variableName)) {
                missing.add(variableName);
            }
        }
        if (!missing.isEmpty()) {
            throw new BelvoTroBundleException("Missing required bundle variables: " + String.join(", ", missing));
        }

        builder.variables(new ArrayList<>(merged.values()));
        // Every request built here gets the Resource privilege, whatever the caller passed.
        builder.addPrivilege("Resource");
        return builder.build();
    }

    /**
     * Name, version, both MIME types and the three file paths must be non-blank; a null
     * description becomes empty; parameters and expectedVariables are stored as unmodifiable
     * copies, which also rejects null elements.
     */
    public static final class Metadata {
        private final String name;
        private final String version;
        private final String description;
        private final String inputMime;
        private final String outputMime;
        private final List<Parameter> parameters;
        private final List<String> expectedVariables;
        private final String scriptFile;
        private final String sampleInputFile;
        private final String sampleOutputFile;

        public Metadata(
                String name,
                String version,
                String description,
                String inputMime,
                String outputMime,
                List<Parameter> parameters,
                List<String> expectedVariables,
                String scriptFile,
                String sampleInputFile,
                String sampleOutputFile) {
            this.name = requireNonBlank(name, "metadata.name");
            this.version = requireNonBlank(version, "metadata.version");
            this.description = description == null ? "" : description;
            this.inputMime = requireNonBlank(inputMime, "metadata.inputMime");
            this.outputMime = requireNonBlank(outputMime, "metadata.outputMime");
            this.parameters = List.copyOf(Objects.requireNonNull(parameters, "metadata.parameters is null"));
            this.expectedVariables = List.copyOf(Objects.requireNonNull(expectedVariables, "metadata.expectedVariables is null"));
            this.scriptFile = requireNonBlank(scriptFile, "metadata.scriptFile");
            this.sampleInputFile = requireNonBlank(sampleInputFile, "metadata.sampleInputFile");
            this.sampleOutputFile = requireNonBlank(sampleOutputFile, "metadata.sampleOutputFile");
        }

        public String name() {
            return name;
        }

        public String version() {
            return version;
        }

        public String description() {
            return description;
        }

        public String inputMime() {
            return inputMime;
        }

        public String outputMime() {
            return outputMime;
        }

        public List<Parameter> parameters() {
            return parameters;
        }

        public List<String> expectedVariables() {
            return expectedVariables;
        }

        public String scriptFile() {
            return scriptFile;
        }

        public String sampleInputFile() {
            return sampleInputFile;
        }

        public String sampleOutputFile() {
            return sampleOutputFile;
        }
    }

    /**
     * A null defaultValue means no variable is supplied unless the caller passes one; required
     * makes createRequest fail when neither a default nor a caller variable provides the name.
     */
    public static final class Parameter {
        private final String name;
        private final String description;
        private final String mimeType;
        private final BelvoTroDocument defaultValue;
        private final boolean required;

        public Parameter(
                String name,
                String description,
                String mimeType,
                BelvoTroDocument defaultValue,
                boolean required) {
            this.name = requireNonBlank(name, "parameter.name");
            this.description = description == null ? "" : description;
            this.mimeType = requireNonBlank(mimeType, "parameter.mimeType");
            this.defaultValue = defaultValue;
            this.required = required;
        }

        public String name() {
            return name;
        }

        public String description() {
            return description;
        }

        public String mimeType() {
            return mimeType;
        }

        public BelvoTroDocument defaultValue() {
            return defaultValue;
        }

        public boolean required() {
            return required;
        }
    }

    /**
     * The header is every line before the first line that equals '---' once trimmed. The first
     * header line starting with 'output ' after trimming is replaced whole, losing its
     * indentation. If there is no such line, a new output line is inserted directly before the
     * separator. A null or blank MIME type, or a script with no separator, returns the script
     * untouched.
     */
    private static String applyOutputOverride(String script, String outputMime) {
        if (outputMime == null || outputMime.isBlank()) {
            return script;
        }
        // Splits on any line break, and the -1 limit keeps trailing empty lines; the rejoin uses
        // the platform separator, so the original line endings are not preserved.
        String[] lines = script.split("\\R", -1);
        int separatorIndex = -1;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().equals("---")) {
                separatorIndex = i;
                break;
            }
        }
        if (separatorIndex < 0) {
            return script;
        }

        for (int i = 0; i < separatorIndex; i++) {
            if (lines[i].trim().startsWith("output ")) {
                lines[i] = "output " + outputMime;
                return String.join(System.lineSeparator(), lines);
            }
        }

        // Example: ['%dw 2.0', '---', 'payload'] with application/xml becomes ['%dw 2.0', 'output
        // application/xml', '---', 'payload'].
        List<String> rewritten = new ArrayList<>(lines.length + 1);
        for (int i = 0; i < lines.length; i++) {
            if (i == separatorIndex) {
                rewritten.add("output " + outputMime);
            }
            rewritten.add(lines[i]);
        }
        return String.join(System.lineSeparator(), rewritten);
    }

    /**
     * A null value throws NullPointerException and whitespace-only text throws
     * IllegalArgumentException, both naming the field.
     */
    private static String requireNonBlank(String value, String fieldName) {
        Objects.requireNonNull(value, fieldName + " is null");
        if (value.isBlank()) {
            throw new IllegalArgumentException(fieldName + " must not be blank");
        }
        return value;
    }
}
