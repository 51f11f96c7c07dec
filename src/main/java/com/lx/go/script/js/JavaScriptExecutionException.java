/*
 * Checked error for failed script evaluation, carrying a readable message and optionally the
 * underlying cause.
 */
package com.lx.go.script.js;

public class JavaScriptExecutionException extends Exception {
    public JavaScriptExecutionException(String message) {
        super(message);
    }

    public JavaScriptExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
