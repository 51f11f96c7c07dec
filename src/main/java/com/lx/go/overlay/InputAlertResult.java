/*
 * Holds the text a user entered and whether they confirmed it; null text is stored as empty.
 */
package com.lx.go.overlay;

public class InputAlertResult {
    private final String text;
    private final boolean confirmed;

    public InputAlertResult(String text, boolean confirmed) {
        this.text = text == null ? "" : text;
        this.confirmed = confirmed;
    }

    public String getText() {
        return text;
    }

    public boolean isConfirmed() {
        return confirmed;
    }
}
