// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.craftbukkit.profile;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import org.bukkit.profile.PlayerTextures;

/**
 * A profile: id, name and properties. update() answers from the players this server knows (no
 * network lookup); every known player has a "textures" property naming a skin made from its name.
 */
public final class CraftPlayerProfile implements PlayerProfile {
    private final UUID id;
    private final String name;
    private final Set<ProfileProperty> properties = new LinkedHashSet<>();
    /** (id, name) to the known player's full profile, or null. */
    private final BiFunction<UUID, String, CraftPlayerProfile> lookup;

    public CraftPlayerProfile(UUID id, String name, BiFunction<UUID, String, CraftPlayerProfile> lookup) {
        this.id = id;
        this.name = name;
        this.lookup = lookup;
    }

    /** The full profile of a player of this server: its id, name and skin. */
    public static CraftPlayerProfile known(UUID id, String name, BiFunction<UUID, String, CraftPlayerProfile> lookup) {
        var profile = new CraftPlayerProfile(id, name, lookup);
        String url = "http://textures.minecraft.net/texture/" + sha256(name.toLowerCase(java.util.Locale.ROOT));
        String json = "{\"profileId\":\"" + id.toString().replace("-", "") + "\",\"profileName\":\"" + name
                + "\",\"textures\":{\"SKIN\":{\"url\":\"" + url + "\"}}}";
        // The property carries no signature, unlike the textures that Mojang's session service
        // gives Paper, which come signed.
        profile.setProperty(new ProfileProperty("textures", Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8))));
        return profile;
    }

    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    public UUID getId() { return id; }

    @Override public Set<ProfileProperty> getProperties() { return properties; }

    @Override public void setProperty(ProfileProperty property) {
        properties.removeIf(p -> p.getName().equals(property.getName()));
        properties.add(property);
    }

    @Override public PlayerTextures getTextures() {
        URL skin = null;
        boolean slim = false;
        for (var property : properties) if (property.getName().equals("textures")) {
            var root = JsonParser.parseString(new String(Base64.getDecoder().decode(property.getValue()), StandardCharsets.UTF_8)).getAsJsonObject();
            var textures = root.getAsJsonObject("textures");
            var entry = textures == null ? null : textures.getAsJsonObject("SKIN");
            if (entry != null) {
                try { skin = URI.create(entry.get("url").getAsString()).toURL(); } catch (Exception bad) { skin = null; }
                slim = entry.has("metadata") && entry.getAsJsonObject("metadata").has("model")
                        && entry.getAsJsonObject("metadata").get("model").getAsString().equals("slim");
            }
        }
        URL url = skin;
        PlayerTextures.SkinModel model = slim ? PlayerTextures.SkinModel.SLIM : PlayerTextures.SkinModel.CLASSIC;
        return new PlayerTextures() {
            @Override public URL getSkin() { return url; }
            @Override public PlayerTextures.SkinModel getSkinModel() { return model; }
        };
    }

    /**
     * The future is already complete when it is returned, on the calling thread; Paper completes
     * it later, from a background executor.
     */
    @Override public CompletableFuture<PlayerProfile> update() {
        var found = lookup.apply(id, name);
        if (found == null) return CompletableFuture.failedFuture(new IllegalStateException("Profile not found: " + (name != null ? name : id)));
        var filled = new CraftPlayerProfile(found.id, found.name, lookup);
        found.properties.forEach(filled::setProperty);
        properties.forEach(filled::setProperty);
        return CompletableFuture.completedFuture(filled);
    }

    /** The native profile (NativePackets reaches it by name). */
    public GameProfile getGameProfile() {
        List<Property> list = properties.stream().map(p -> new Property(p.getName(), p.getValue(), p.getSignature())).toList();
        return new GameProfile(id, name, list);
    }
}
