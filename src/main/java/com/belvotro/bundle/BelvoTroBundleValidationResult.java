package com.belvotro.bundle;

import java.util.List;
import java.util.Objects;

/**
 * Immutable outcome of BelvoTroMappingBundleLoader.validate: a bundle is valid when there is no
 * message.
 */
public final class BelvoTroBundleValidationResult {
    private final List<String> messages;

    public BelvoTroBundleValidationResult(List<String> messages) {
        // The list is copied, so later changes to the caller's list cannot alter the result.
        // List.copyOf also throws on a null element.
        this.messages = List.copyOf(Objects.requireNonNull(messages, "messages is null"));
    }

    public List<String> messages() {
        return messages;
    }

    public boolean isValid() {
        return messages.isEmpty();
    }
}
