// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package io.papermc.paper.datacomponent.item;

import com.destroystokyo.paper.profile.ProfileProperty;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A profile as a mannequin holds it: the id, name and properties (a skin is "textures") it was built with. */
public interface ResolvableProfile {
    static Builder resolvableProfile() {
        return new Builder();
    }

    final class Builder {
        private UUID uuid;
        private String name;
        private final List<ProfileProperty> properties = new ArrayList<>();

        public Builder uuid(UUID uuid) {
            this.uuid = uuid;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder addProperty(ProfileProperty property) {
            properties.add(property);
            return this;
        }

        public ResolvableProfile build() {
            return new Built(uuid, name, List.copyOf(properties));
        }
    }

    /** Prints as the entity data shows it, e.g. profile(name=guide, skin). */
    record Built(UUID uuid, String name, List<ProfileProperty> properties) implements ResolvableProfile {
        @Override public String toString() {
            return "profile(name=" + name + (properties.stream().anyMatch(p -> p.getName().equals("textures")) ? ", skin)" : ")");
        }
    }
}
