/*
 * Immutable input for one transform: a required script and payload, plus optional attributes,
 * headers, variables, privileges and resources. Builder gathers these in mutable lists and a map,
 * and the private constructor snapshots them with List.copyOf and Map.copyOf. NativeJson reads the
 * request through its accessors.
 */
package com.belvotro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class TransformRequest {

    private final String script;
    private final BelvoTroDocument payload;
    private final BelvoTroDocument attributes;
    private final BelvoTroDocument headers;
    private final List<BelvoTroVariable> variables;
    private final List<String> privileges;
    private final Map<String, String> resources;

    private TransformRequest(Builder builder) {
        this.script = requireScript(builder.script);
        this.payload = Objects.requireNonNull(builder.payload, "payload is null");
        this.attributes = builder.attributes;
        this.headers = builder.headers;
        // These copies keep each built request independent: one Builder can build several
        // requests, and later builder calls leave earlier requests unchanged.
        this.variables = List.copyOf(builder.variables);
        this.privileges = List.copyOf(builder.privileges);
        this.resources = Map.copyOf(builder.resources);
    }

    public static Builder builder(String script, BelvoTroDocument payload) {
        return new Builder(script, payload);
    }

    public String script() {
        return script;
    }

    public BelvoTroDocument payload() {
        return payload;
    }

    public BelvoTroDocument attributes() {
        return attributes;
    }

    public BelvoTroDocument headers() {
        return headers;
    }

    public List<BelvoTroVariable> variables() {
        return variables;
    }

    public List<String> privileges() {
        return privileges;
    }

    public Map<String, String> resources() {
        return resources;
    }

    /**
     * isBlank rejects empty and whitespace-only scripts, but a valid script is returned untrimmed,
     * unlike BelvoTroVariable names.
     */
    private static String requireScript(String script) {
        Objects.requireNonNull(script, "script is null");
        if (script.isBlank()) {
            throw new IllegalArgumentException("script must not be blank");
        }
        return script;
    }

    public static final class Builder {

        private final String script;
        private final BelvoTroDocument payload;
        private BelvoTroDocument attributes;
        private BelvoTroDocument headers;
        private final List<BelvoTroVariable> variables;
        private final List<String> privileges;
        private final Map<String, String> resources;

        private Builder(String script, BelvoTroDocument payload) {
            this.script = requireScript(script);
            this.payload = Objects.requireNonNull(payload, "payload is null");
            this.variables = new ArrayList<>();
            this.privileges = new ArrayList<>();
            this.resources = new HashMap<>();
        }

        public Builder attributes(BelvoTroDocument attributes) {
            // Null is refused, so once set these documents cannot be cleared through the builder.
            // JSON null is sent only when the setter is never called.
            this.attributes = Objects.requireNonNull(attributes, "attributes is null");
            return this;
        }

        public Builder headers(BelvoTroDocument headers) {
            this.headers = Objects.requireNonNull(headers, "headers is null");
            return this;
        }

        /**
         * BelvoTroVariable trims and checks the name, so a blank name fails at this call rather
         * than at build(). Duplicate names are kept, in order.
         */
        public Builder addVariable(String name, BelvoTroDocument value) {
            this.variables.add(new BelvoTroVariable(name, value));
            return this;
        }

        public Builder addVariable(BelvoTroVariable variable) {
            this.variables.add(Objects.requireNonNull(variable, "variable is null"));
            return this;
        }

        /**
         * Replaces all earlier variables. They are cleared first; List.copyOf then makes a list
         * with a null element throw before anything is added.
         */
        public Builder variables(List<BelvoTroVariable> variables) {
            this.variables.clear();
            this.variables.addAll(List.copyOf(Objects.requireNonNull(variables, "variables is null")));
            return this;
        }

        /**
         * Duplicates are kept; privileges form a list, not a set.
         */
        public Builder addPrivilege(String privilege) {
            this.privileges.add(Objects.requireNonNull(privilege, "privilege is null"));
            return this;
        }

        public Builder privileges(List<String> privileges) {
            // As in variables(), the old entries are cleared before the argument is checked, so a
            // null list or a null element throws and leaves the builder's privileges empty.
            this.privileges.clear();
            this.privileges.addAll(List.copyOf(Objects.requireNonNull(privileges, "privileges is null")));
            return this;
        }

        public Builder addResource(String path, String content) {
            // A repeated path overwrites the earlier content.
            this.resources.put(Objects.requireNonNull(path, "path is null"), Objects.requireNonNull(content, "content is null"));
            return this;
        }

        public Builder resources(Map<String, String> resources) {
            this.resources.clear();
            // Replaces rather than merges, and clears before the null check. putAll into a HashMap
            // accepts null keys and values, which then make Map.copyOf throw in build().
            this.resources.putAll(Objects.requireNonNull(resources, "resources is null"));
            return this;
        }

        public TransformRequest build() {
            // Can be called more than once; each call snapshots the builder's current state.
            return new TransformRequest(this);
        }
    }
}
