// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package io.papermc.paper.datacomponent.item;

import com.destroystokyo.paper.profile.ProfileProperty;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A profile as a mannequin holds it: id, name and properties such as the skin. */
public interface ResolvableProfile {
    UUID uuid();

    String name();

    List<ProfileProperty> properties();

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
            record Built(UUID uuid, String name, List<ProfileProperty> properties) implements ResolvableProfile {
            }
            return new Built(uuid, name, List.copyOf(properties));
        }
    }
}
