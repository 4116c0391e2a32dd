package com.belvotro;

/**
 * Subtype of BelvoTroException, so callers catching the base type also catch bundle failures.
 */
public class BelvoTroBundleException extends BelvoTroException {
    private static final long serialVersionUID = 1L;

    public BelvoTroBundleException(String message) {
        super(message);
    }

    public BelvoTroBundleException(String message, Throwable cause) {
        super(message, cause);
    }
}
