// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.craftbukkit.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** A mob or player: attributes, equipment, eyes. */
public class CraftLivingEntity extends CraftEntity implements LivingEntity {
    private final Map<Attribute, Value> attributes = new HashMap<>();
    private final Equipment equipment = new Equipment();
    protected boolean collidable = true;
    protected float bodyYaw;

    protected CraftLivingEntity(CraftServer server, net.minecraft.world.entity.Entity handle, EntityType type, UUID id, Location at) {
        super(server, handle, type, id, at);
        bodyYaw = at.getYaw();
    }

    /** Defaults of the attributes living entities have. */
    private static double defaultOf(Attribute attribute, EntityType type) {
        // Only these few attributes exist here and any other attribute yields null, whereas Paper
        // gives an instance for every attribute that the entity's type registers.
        if (attribute == Attribute.MAX_HEALTH) return type == EntityType.PLAYER ? 20 : type == EntityType.COW ? 10 : 20;
        if (attribute == Attribute.MOVEMENT_SPEED) return type == EntityType.PLAYER ? 0.1 : type == EntityType.VILLAGER ? 0.5 : 0.23;
        if (attribute == Attribute.SCALE) return 1;
        if (attribute == Attribute.ENTITY_INTERACTION_RANGE) return type == EntityType.PLAYER ? 3 : Double.NaN;
        return Double.NaN;
    }

    @Override public AttributeInstance getAttribute(Attribute attribute) {
        double initial = defaultOf(attribute, type);
        if (Double.isNaN(initial)) return null;
        return attributes.computeIfAbsent(attribute, a -> new Value(initial));
    }

    @Override protected double scale() {
        var value = attributes.get(Attribute.SCALE);
        return value == null ? 1.0 : value.getValue();
    }

    @Override public EntityEquipment getEquipment() { return equipment; }

    @Override public double getEyeHeight() {
        double eye = switch (type) { case PLAYER, MANNEQUIN -> 1.62; case COW -> 1.3; case ZOMBIE -> 1.74; default -> baseHeight() * 0.85; };
        return eye * scale();
    }

    @Override public Location getEyeLocation() { var at = getLocation(); at.add(0, getEyeHeight(), 0); return at; }
    @Override public float getBodyYaw() { return bodyYaw; }
    /**
     * Always false here, not the entity's jump state.
     */
    @Override public boolean isJumping() { return false; }
    /**
     * Null here, whereas the server gives the type's hurt sound.
     */
    @Override public Sound getHurtSound() { return null; }

    /** A melee hit: EntityDamageByEntityEvent (a fist does 1); the stand-in keeps no health. */
    @Override public void attack(Entity target) {
        // The damage is a fixed 1 scaled by damageFactor, and the event's outcome is not read,
        // whereas a server hit uses the attacker's attack damage and a cancelled event deals
        // nothing.
        server.getPluginManager().callEvent(new EntityDamageByEntityEvent(this, target, 1.0 * damageFactor()));
    }

    /** Players hit weaker before their attack cooldown has recharged. */
    protected double damageFactor() { return 1.0; }
    /**
     * This method, setRemoveWhenFarAway and setSilent are ignored here, while on the server they
     * turn off the mob's AI, its despawning when far away and its sounds.
     */
    @Override public void setAI(boolean ai) { }
    @Override public void setCollidable(boolean collidable) { this.collidable = collidable; }
    @Override public void setRemoveWhenFarAway(boolean remove) { }
    @Override public void setSilent(boolean silent) { }

    @Override protected void place(Location at) { super.place(at); bodyYaw = at.getYaw(); }

    private static final class Value implements AttributeInstance {
        private final double initial;
        private double base;
        Value(double initial) { this.initial = initial; this.base = initial; }
        /**
         * The value is the base alone and no modifiers take part, unlike Bukkit, where modifiers
         * are added to the base.
         */
        @Override public double getValue() { return base; }
        @Override public double getBaseValue() { return base; }
        @Override public void setBaseValue(double value) { base = value; }
        @Override public double getDefaultValue() { return initial; }
    }

    /** What it wears and holds; a player's hands and armour live in its inventory instead. */
    class Equipment implements EntityEquipment {
        private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);
        @Override public ItemStack getItem(EquipmentSlot slot) { var item = items.get(slot); return item == null ? ItemStack.empty() : item.clone(); }
        @Override public void setItem(EquipmentSlot slot, ItemStack item) { if (item == null) items.remove(slot); else items.put(slot, item.clone()); }
    }

    static final class Mannequin extends CraftLivingEntity implements org.bukkit.entity.Mannequin {
        Mannequin(CraftServer server, net.minecraft.world.entity.Entity handle, UUID id, Location at) { super(server, handle, EntityType.MANNEQUIN, id, at); }
        /**
         * Ignored here, as is setDescription below, while Paper applies both to the mannequin.
         */
        @Override public void setImmovable(boolean immovable) { }
        @Override public void setDescription(net.kyori.adventure.text.Component description) { }
        @Override public void setProfile(io.papermc.paper.datacomponent.item.ResolvableProfile profile) { data(17, net.minecraft.network.syncher.EntityDataSerializers.RESOLVABLE_PROFILE, profile); }
    }

    static final class Cow extends CraftLivingEntity implements org.bukkit.entity.Cow {
        Cow(CraftServer server, net.minecraft.world.entity.Entity handle, UUID id, Location at) { super(server, handle, EntityType.COW, id, at); }
    }

    static final class Villager extends CraftLivingEntity implements org.bukkit.entity.Villager {
        Villager(CraftServer server, net.minecraft.world.entity.Entity handle, UUID id, Location at) { super(server, handle, EntityType.VILLAGER, id, at); }
    }

    static final class Zombie extends CraftLivingEntity implements org.bukkit.entity.Zombie {
        Zombie(CraftServer server, net.minecraft.world.entity.Entity handle, UUID id, Location at) { super(server, handle, EntityType.ZOMBIE, id, at); }
    }

    /** The other mobs an NPC can be made of: plain living entities, each with its own type. */
    static final class Cat extends CraftLivingEntity implements org.bukkit.entity.Cat { Cat(CraftServer s, net.minecraft.world.entity.Entity h, UUID id, Location at) { super(s, h, EntityType.CAT, id, at); } }
    static final class Fox extends CraftLivingEntity implements org.bukkit.entity.Fox { Fox(CraftServer s, net.minecraft.world.entity.Entity h, UUID id, Location at) { super(s, h, EntityType.FOX, id, at); } }
    static final class Rabbit extends CraftLivingEntity implements org.bukkit.entity.Rabbit { Rabbit(CraftServer s, net.minecraft.world.entity.Entity h, UUID id, Location at) { super(s, h, EntityType.RABBIT, id, at); } }
    static final class Frog extends CraftLivingEntity implements org.bukkit.entity.Frog { Frog(CraftServer s, net.minecraft.world.entity.Entity h, UUID id, Location at) { super(s, h, EntityType.FROG, id, at); } }
    static final class Phantom extends CraftLivingEntity implements org.bukkit.entity.Phantom { Phantom(CraftServer s, net.minecraft.world.entity.Entity h, UUID id, Location at) { super(s, h, EntityType.PHANTOM, id, at); } }
    static final class Bee extends CraftLivingEntity implements org.bukkit.entity.Bee { Bee(CraftServer s, net.minecraft.world.entity.Entity h, UUID id, Location at) { super(s, h, EntityType.BEE, id, at); } }
    static final class Dolphin extends CraftLivingEntity implements org.bukkit.entity.Dolphin { Dolphin(CraftServer s, net.minecraft.world.entity.Entity h, UUID id, Location at) { super(s, h, EntityType.DOLPHIN, id, at); } }
    static final class Allay extends CraftLivingEntity implements org.bukkit.entity.Allay { Allay(CraftServer s, net.minecraft.world.entity.Entity h, UUID id, Location at) { super(s, h, EntityType.ALLAY, id, at); } }
    static final class Chicken extends CraftLivingEntity implements org.bukkit.entity.Chicken { Chicken(CraftServer s, net.minecraft.world.entity.Entity h, UUID id, Location at) { super(s, h, EntityType.CHICKEN, id, at); } }
    static final class Pig extends CraftLivingEntity implements org.bukkit.entity.Pig { Pig(CraftServer s, net.minecraft.world.entity.Entity h, UUID id, Location at) { super(s, h, EntityType.PIG, id, at); } }
    static final class Spider extends CraftLivingEntity implements org.bukkit.entity.Spider { Spider(CraftServer s, net.minecraft.world.entity.Entity h, UUID id, Location at) { super(s, h, EntityType.SPIDER, id, at); } }
    static final class Parrot extends CraftLivingEntity implements org.bukkit.entity.Parrot { Parrot(CraftServer s, net.minecraft.world.entity.Entity h, UUID id, Location at) { super(s, h, EntityType.PARROT, id, at); } }
    static final class Bat extends CraftLivingEntity implements org.bukkit.entity.Bat { Bat(CraftServer s, net.minecraft.world.entity.Entity h, UUID id, Location at) { super(s, h, EntityType.BAT, id, at); } }
    static final class Sheep extends CraftLivingEntity implements org.bukkit.entity.Sheep { Sheep(CraftServer s, net.minecraft.world.entity.Entity h, UUID id, Location at) { super(s, h, EntityType.SHEEP, id, at); } }
    static final class Goat extends CraftLivingEntity implements org.bukkit.entity.Goat { Goat(CraftServer s, net.minecraft.world.entity.Entity h, UUID id, Location at) { super(s, h, EntityType.GOAT, id, at); } }
    static final class PolarBear extends CraftLivingEntity implements org.bukkit.entity.PolarBear { PolarBear(CraftServer s, net.minecraft.world.entity.Entity h, UUID id, Location at) { super(s, h, EntityType.POLAR_BEAR, id, at); } }
    static final class Creeper extends CraftLivingEntity implements org.bukkit.entity.Creeper { Creeper(CraftServer s, net.minecraft.world.entity.Entity h, UUID id, Location at) { super(s, h, EntityType.CREEPER, id, at); } }
    static final class Camel extends CraftLivingEntity implements org.bukkit.entity.Camel { Camel(CraftServer s, net.minecraft.world.entity.Entity h, UUID id, Location at) { super(s, h, EntityType.CAMEL, id, at); } }
    static final class Enderman extends CraftLivingEntity implements org.bukkit.entity.Enderman { Enderman(CraftServer s, net.minecraft.world.entity.Entity h, UUID id, Location at) { super(s, h, EntityType.ENDERMAN, id, at); } }
    static final class IronGolem extends CraftLivingEntity implements org.bukkit.entity.IronGolem { IronGolem(CraftServer s, net.minecraft.world.entity.Entity h, UUID id, Location at) { super(s, h, EntityType.IRON_GOLEM, id, at); } }
    static final class Skeleton extends CraftLivingEntity implements org.bukkit.entity.Skeleton { Skeleton(CraftServer s, net.minecraft.world.entity.Entity h, UUID id, Location at) { super(s, h, EntityType.SKELETON, id, at); } }
    static final class Witch extends CraftLivingEntity implements org.bukkit.entity.Witch { Witch(CraftServer s, net.minecraft.world.entity.Entity h, UUID id, Location at) { super(s, h, EntityType.WITCH, id, at); } }
    static final class Piglin extends CraftLivingEntity implements org.bukkit.entity.Piglin { Piglin(CraftServer s, net.minecraft.world.entity.Entity h, UUID id, Location at) { super(s, h, EntityType.PIGLIN, id, at); } }
}
