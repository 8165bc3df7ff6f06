package de.altavex.waxedcore.api;

import de.altavex.waxedcore.scene.SceneDefinition;

import java.util.Set;
import java.util.concurrent.CompletionStage;

import org.bukkit.entity.Player;

/**
 * Service for listing scenes, reading one scene's definition, and asynchronously playing or
 * stopping a scene for one viewer.
 */
public interface WaxedSceneApi {
    Set<String> scenes();
    SceneDefinition snapshot(String scene);
    CompletionStage<OperationResult> play(String scene, Player viewer);
    CompletionStage<OperationResult> stop(String scene, Player viewer);
}
