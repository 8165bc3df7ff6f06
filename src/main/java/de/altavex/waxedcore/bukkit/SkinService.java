package de.altavex.waxedcore.bukkit;

import com.destroystokyo.paper.profile.ProfileProperty;

import de.altavex.waxedcore.cache.AsyncCache;

import java.net.URL;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.bukkit.Bukkit;
import org.bukkit.profile.PlayerTextures;

/**
 * Looks up a player's skin by name through a Paper profile update and caches the result per
 * lowercase name. The cache is given 1024, thirty minutes in milliseconds (1000 * 60 * 30 =
 * 1,800,000) and the wall clock. close closes the cache.
 */
public final class SkinService implements AutoCloseable {
    public enum Model { AUTO, CLASSIC, SLIM }
    public record Skin(String url, String texture, String signature, Model detectedModel) {}
    private final AsyncCache<String, Skin> cache = new AsyncCache<>(1024, 1000L * 60L * 30L, System::currentTimeMillis);

    public CompletionStage<Skin> lookup(String name) {
        // Accepts 1 to 16 letters, digits or underscores. Invalid names return a failed stage
        // instead of throwing.
        if (name == null || !name.matches("[A-Za-z0-9_]{1,16}")) {
            return CompletableFuture.failedStage(new IllegalArgumentException("Invalid player name"));
        }
        // The key is lowercased, so "Steve" and "steve" share one entry, but the profile request
        // uses the name as given.
        return cache.get(name.toLowerCase(Locale.ROOT), () -> Bukkit.createProfile(name).update().thenApply(profile -> {
            URL url = profile.getTextures().getSkin();
            // A missing skin URL or a missing textures property fails the returned stage with an
            // IllegalArgumentException.
            if (url == null) throw new IllegalArgumentException("Skin not found: " + name);
            ProfileProperty property = profile.getProperties().stream().filter(p -> p.getName().equals("textures")).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Profile has no texture payload"));
            // Anything other than SLIM maps to CLASSIC; AUTO is never produced here.
            Model model = profile.getTextures().getSkinModel() == PlayerTextures.SkinModel.SLIM ? Model.SLIM : Model.CLASSIC;
            // A null signature is stored as an empty string.
            return new Skin(url.toString(), property.getValue(), property.getSignature() == null ? "" : property.getSignature(), model);
        }));
    }
    @Override public void close() { cache.close(); }
}
