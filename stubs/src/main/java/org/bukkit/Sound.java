// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit;

/** The sounds the plug-ins and their tests name; Registry.SOUNDS lists them by key. */
public interface Sound extends Keyed {
    Sound UI_BUTTON_CLICK = () -> NamespacedKey.minecraft("ui.button.click");
    Sound ENTITY_PLAYER_HURT = () -> NamespacedKey.minecraft("entity.player.hurt");
    Sound ENTITY_PLAYER_ATTACK_CRIT = () -> NamespacedKey.minecraft("entity.player.attack.crit");
    Sound ENTITY_PLAYER_ATTACK_KNOCKBACK = () -> NamespacedKey.minecraft("entity.player.attack.knockback");
    Sound ENTITY_PLAYER_ATTACK_STRONG = () -> NamespacedKey.minecraft("entity.player.attack.strong");
    Sound ENTITY_PLAYER_ATTACK_WEAK = () -> NamespacedKey.minecraft("entity.player.attack.weak");
    Sound BLOCK_NOTE_BLOCK_PLING = () -> NamespacedKey.minecraft("block.note_block.pling");
    Sound BLOCK_NOTE_BLOCK_BELL = () -> NamespacedKey.minecraft("block.note_block.bell");

    /** The constant with this field name; IllegalArgumentException for any other name. */
    static Sound valueOf(String name) {
        try {
            if (Sound.class.getField(name).get(null) instanceof Sound sound) return sound;
        } catch (ReflectiveOperationException unknown) {
            // Reported below.
        }
        throw new IllegalArgumentException("No sound named " + name);
    }
}
