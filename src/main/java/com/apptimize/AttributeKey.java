/*
 * Each constant carries a namespace prefix, and getUnqualifiedKey tests a qualified key against it
 * and strips it.
 */
package com.apptimize;

/**
 * Namespaces of the attributes kept in an {@link AttributeStore}; a stored key is the
 * namespace's prefix followed by the attribute's own name.
 */
public enum AttributeKey {
    USER("user."),
    DEVICE("device."),
    SOURCE("source."),
    PARTICIPATION("participation."),
    ACCOUNT("account."),
    HISTORY("history."),
    TARGETING("targeting."),
    PROFILE("profile."),
    /** Keys read from a source whose keys already carry their namespace prefix. */
    DEFAULT("");

    private final String prefix;

    AttributeKey(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    /** The attribute's own name when the qualified key is in this namespace, else null. */
    public String getUnqualifiedKey(String qualifiedKey) {
        // Example: USER turns "user.email" into "email" and gives null for "device.model".
        // DEFAULT, with its empty prefix, returns every non-null key unchanged.
        if (qualifiedKey == null || !qualifiedKey.startsWith(prefix)) {
            return null;
        }
        return qualifiedKey.substring(prefix.length());
    }
}
