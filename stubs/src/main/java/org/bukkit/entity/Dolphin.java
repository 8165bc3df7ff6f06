// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.entity;

public interface Dolphin extends LivingEntity {
}
