package de.altavex.waxednpc;

import java.util.Arrays;
import java.util.Locale;

import org.bukkit.entity.Pose;

/**
 * A pose an NPC shows to one viewer. pose is the value sent as ENTITY_POSE metadata, and height
 * is the box height on a 1.8-block figure, which PacketNpc scales to the NPC's real size.
 * DISABLED hides the NPC, so its pose is never sent.
 */
enum NpcPoseState {
    IDLE(Pose.STANDING, 1.8D),
    DISABLED(Pose.STANDING, 1.8D),
    SNEAKING(Pose.SNEAKING, 1.5D),
    // The seat makes the figure sit, so the entity itself stays standing.
    SITTING(Pose.STANDING, 1.2D),
    LYING(Pose.SLEEPING, 0.2D),
    SLEEPING(Pose.SLEEPING, 0.2D),
    SWIMMING(Pose.SWIMMING, 0.6D),
    CRAWLING(Pose.SWIMMING, 0.6D);

    final Pose pose;
    final double height;

    NpcPoseState(Pose pose, double height) {
        this.pose = pose;
        this.height = height;
    }

    /**
     * Case-insensitive, surrounding blanks ignored: " sneaking" gives SNEAKING. Anything else
     * throws IllegalArgumentException naming the valid states.
     */
    static NpcPoseState parse(String name) {
        String key = name == null ? "" : name.trim().toUpperCase(Locale.ROOT);
        for (NpcPoseState state : values()) if (state.name().equals(key)) return state;
        throw new IllegalArgumentException("Unknown state: " + name + " (use one of "
                + Arrays.toString(values()) + ")");
    }
}
