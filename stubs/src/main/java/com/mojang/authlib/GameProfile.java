// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package com.mojang.authlib;

import com.mojang.authlib.properties.Property;
import java.util.List;
import java.util.UUID;

/** A player's id, name and signed properties such as "textures". */
public record GameProfile(UUID id, String name, List<Property> properties) {
    @Override public String toString() {
        return name + " " + id + (properties.isEmpty() ? "" : " " + properties.stream().map(Property::name).toList());
    }
}
