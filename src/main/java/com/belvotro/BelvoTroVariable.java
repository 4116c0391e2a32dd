/*
 * Names a document for a transform request. The name is trimmed and must not be blank, and
 * NativeJson writes it as the variable's name with the document as its value.
 */
package com.belvotro;

import java.util.Objects;

public final class BelvoTroVariable {

    private final String name;
    private final BelvoTroDocument value;

    public BelvoTroVariable(String name, BelvoTroDocument value) {
        Objects.requireNonNull(name, "name is null");
        this.name = name.trim();
        if (this.name.isEmpty()) {
            throw new IllegalArgumentException("name must not be blank");
        }
        this.value = Objects.requireNonNull(value, "value is null");
    }

    public String name() {
        return name;
    }

    public BelvoTroDocument value() {
        return value;
    }
}
