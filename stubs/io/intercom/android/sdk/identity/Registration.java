/*
 * Plain stand-in for the Intercom SDK (no registry serves it), written from this app's calls only.
 */
package io.intercom.android.sdk.identity;

import io.intercom.android.sdk.UserAttributes;

/**
 * Who the user is: an email and their attributes.
 */
public class Registration {
    private String email;
    private UserAttributes attributes;

    public static Registration create() {
        return new Registration();
    }

    public Registration withEmail(String email) {
        this.email = email;
        return this;
    }

    public Registration withUserAttributes(UserAttributes attributes) {
        this.attributes = attributes;
        return this;
    }
}
