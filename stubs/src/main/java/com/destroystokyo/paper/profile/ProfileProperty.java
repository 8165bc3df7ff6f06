// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package com.destroystokyo.paper.profile;

import java.util.Objects;

/** One profile property, e.g. "textures" with its Base64 value and optional signature. */
public final class ProfileProperty {
    private final String name;
    private final String value;
    private final String signature;

    public ProfileProperty(String name, String value) {
        this(name, value, null);
    }

    public ProfileProperty(String name, String value, String signature) {
        this.name = Objects.requireNonNull(name, "name");
        this.value = Objects.requireNonNull(value, "value");
        this.signature = signature;
    }

    public String getName() { return name; }

    public String getValue() { return value; }

    /** The signature, or null when unsigned. */
    public String getSignature() { return signature; }

    @Override
    public boolean equals(Object other) {
        return other instanceof ProfileProperty property && name.equals(property.name)
                && value.equals(property.value) && Objects.equals(signature, property.signature);
    }

    @Override
    public int hashCode() { return Objects.hash(name, value, signature); }
}
