// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.entity;

public interface Phantom extends LivingEntity {
}
