// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.command.CommandSender;

/** A connected player; the server runtime implements it. */
public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    @Override
    String getName();

    boolean isOnline();

    boolean isSneaking();

    boolean isSprinting();

    boolean performCommand(String command);

    void resetCooldown();

    PlayerProfile getPlayerProfile();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Location location, String sound, float volume, float pitch);

    void playSound(Location location, String sound, SoundCategory category, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count);

    void spawnParticle(Particle particle, double x, double y, double z, int count,
                       double offsetX, double offsetY, double offsetZ, double extra);

    <T> void spawnParticle(Particle particle, Location location, int count,
                           double offsetX, double offsetY, double offsetZ, double extra, T data);
}
