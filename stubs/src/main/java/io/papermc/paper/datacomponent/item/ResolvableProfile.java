// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package io.papermc.paper.datacomponent.item;

import com.destroystokyo.paper.profile.ProfileProperty;
import java.util.UUID;

/** A profile as a mannequin holds it; this server shows no skins, so nothing reads it back. */
public interface ResolvableProfile {
    static Builder resolvableProfile() {
        return new Builder();
    }

    final class Builder {
        public Builder uuid(UUID uuid) {
            return this;
        }

        public Builder name(String name) {
            return this;
        }

        public Builder addProperty(ProfileProperty property) {
            return this;
        }

        public ResolvableProfile build() {
            return new ResolvableProfile() { };
        }
    }
}
