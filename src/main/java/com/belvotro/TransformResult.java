/*
 * Wraps the non-null output document of one transform, as returned by BelvoTroEngine.transform.
 */
package com.belvotro;

import java.util.Objects;

public final class TransformResult {

    private final BelvoTroDocument output;

    public TransformResult(BelvoTroDocument output) {
        this.output = Objects.requireNonNull(output, "output is null");
    }

    public BelvoTroDocument output() {
        return output;
    }
}
