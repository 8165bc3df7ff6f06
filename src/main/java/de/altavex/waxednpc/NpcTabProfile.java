/*
 * Builds an NPC's tab-list profile from config. It takes a base64 texture value and signature, or
 * builds an unsigned value from a skin URL, and may swap in a signed fallback that names the same
 * Mojang texture. textureKey reduces a value to its textures.minecraft.net path for that
 * comparison. The profile UUID is derived from the id, texture and signature.
 */
package de.altavex.waxednpc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.altavex.waxedcore.network.Packets;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;

/** Builds the tab-list profile for an NPC from its configured skin. */
final class NpcTabProfile {
    /**
     * Same as the four-argument form, with no signed fallback.
     */
    static Packets.Profile create(String id, String name, ConfigurationSection section) {
        return create(id, name, section, null);
    }

    static Packets.Profile create(String id, String name,
                                  ConfigurationSection section,
                                  Packets.Texture signedFallback) {
        String texture = section.getString("skin-value", "");
        String signature = section.getString("skin-signature", "");
        if (texture.isBlank()) {
            // skin.identifier is read first, then skin; only values starting with http become a
            // texture.
            String url = section.getString("skin.identifier", section.getString("skin", ""));
            if (url.startsWith("http")) {
                JsonObject skin = new JsonObject();
                skin.addProperty("url", url);
                JsonObject textures = new JsonObject();
                textures.add("SKIN", skin);
                JsonObject payload = new JsonObject();
                payload.add("textures", textures);
                // Base64 of the JSON textures.SKIN.url, the shape textureKey reads back; it
                // carries no signature.
                texture = Base64.getEncoder().encodeToString(
                        payload.toString().getBytes(StandardCharsets.UTF_8));
                signature = "";
            }
        }
        // Reuse the fallback's signed value when both point at the same Mojang texture.
        if (signature.isBlank() && signedFallback != null
                && signedFallback.getSignature() != null && !signedFallback.getSignature().isBlank()
                && !textureKey(texture).isEmpty()
                && textureKey(texture).equals(textureKey(signedFallback.getValue()))) {
            texture = signedFallback.getValue();
            signature = signedFallback.getSignature();
        }

        // A blank texture gives a profile with no properties; a blank signature is passed as null.
        List<Packets.Texture> properties = texture.isBlank() ? List.of()
                : List.of(new Packets.Texture("textures", texture,
                signature.isBlank() ? null : signature));
        // Name-based UUID: the same id, texture and signature always give the same UUID, and a
        // skin change gives a different one.
        UUID uuid = UUID.nameUUIDFromBytes(("waxednpc-tab:" + id + ":" + texture + ":" + signature)
                .getBytes(StandardCharsets.UTF_8));
        return new Packets.Profile(uuid, name, properties);
    }

    /** Returns Mojang's texture path from decoded value JSON, or an empty string when it is not one. */
    static String textureKey(String texture) {
        try {
            String json = new String(Base64.getDecoder().decode(texture), StandardCharsets.UTF_8);
            String url = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("textures")
                    .getAsJsonObject("SKIN").get("url").getAsString();
            URI uri = URI.create(url);
            if (!"textures.minecraft.net".equalsIgnoreCase(uri.getHost()) || uri.getPath() == null)
                return "";
            // Accepts only /texture/ followed by 32 to 64 hex digits and lowercases it, so the
            // same hash in different case compares equal.
            return uri.getPath().matches("/texture/[a-fA-F0-9]{32,64}")
                    ? uri.getPath().toLowerCase(Locale.ROOT) : "";
        } catch (RuntimeException malformed) {
            // Bad base64, non-JSON, missing fields and invalid URIs all land here.
            return "";
        }
    }
}
