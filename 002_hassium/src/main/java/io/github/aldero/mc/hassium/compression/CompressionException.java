/*
 * Checked exception for a compression failure, with or without the underlying cause.
 */
package io.github.aldero.mc.hassium.compression;

public class CompressionException extends Exception {
    public CompressionException(String message) {
        super(message);
    }

    public CompressionException(String message, Throwable cause) {
        super(message, cause);
    }
}
