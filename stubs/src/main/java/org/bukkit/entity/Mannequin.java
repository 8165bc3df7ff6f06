// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.entity;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import net.kyori.adventure.text.Component;

/** A player-shaped mob; the plug-in reaches these methods by reflection (OptionalMannequin). */
public interface Mannequin extends LivingEntity {
    void setImmovable(boolean immovable);

    /** The line under the name; null shows none. */
    void setDescription(Component description);

    /** The profile whose skin the mannequin wears. */
    void setProfile(ResolvableProfile profile);
}
