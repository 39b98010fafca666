/*
 * Stand-in for the Xendit payment SDK's Token (billing, not served).
 */
package com.xendit.Models;

public class Token {
    private final String id;
    private final String authenticationId;

    public Token(String id, String authenticationId) {
        this.id = id;
        this.authenticationId = authenticationId;
    }

    public String getId() {
        return id;
    }

    public String getAuthenticationId() {
        return authenticationId;
    }
}
