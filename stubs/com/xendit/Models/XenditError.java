/*
 * Stand-in for the Xendit payment SDK's XenditError (billing, not served).
 */
package com.xendit.Models;

public class XenditError {
    private final String errorMessage;

    public XenditError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return errorMessage;
    }
}
