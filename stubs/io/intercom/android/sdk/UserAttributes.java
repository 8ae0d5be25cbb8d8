/*
 * Plain stand-in for the Intercom SDK (no registry serves it), written from this app's calls only.
 */
package io.intercom.android.sdk;

/**
 * The user's details sent with a registration: email and name.
 */
public class UserAttributes {
    private final String email;
    private final String name;

    private UserAttributes(Builder builder) {
        email = builder.email;
        name = builder.name;
    }

    public static class Builder {
        private String email;
        private String name;

        public Builder withEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes(this);
        }
    }
}
