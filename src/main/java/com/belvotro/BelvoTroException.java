/*
 * Unchecked base exception for engine and native-loading failures; BelvoTroEngine rethrows it from
 * native calls without wrapping.
 */
package com.belvotro;

public class BelvoTroException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public BelvoTroException(String message) {
        super(message);
    }

    public BelvoTroException(String message, Throwable cause) {
        super(message, cause);
    }
}
