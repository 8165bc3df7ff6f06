// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.minecraft.network.chat.Component;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** An entity's metadata values by index. */
public class SynchedEntityData {
    private final Map<Integer, DataValue<?>> values = new TreeMap<>();

    public synchronized <T> void set(EntityDataAccessor<T> accessor, T value) {
        values.put(accessor.id(), new DataValue<>(accessor.id(), accessor.serializer(), value));
    }

    /** Every value set so far, by index. */
    public synchronized List<DataValue<?>> packAll() {
        return new ArrayList<>(values.values());
    }

    /** One metadata entry as a packet carries it. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        /** e.g. 23="Hello" or 12=(0, 1.5, 0). */
        @Override public String toString() {
            return id + "=" + switch (value) {
                case Component text -> '"' + PlainTextComponentSerializer.plainText().serialize(text.adventure()) + '"';
                case Vector3f v -> String.format(Locale.ROOT, "(%s, %s, %s)", v.x, v.y, v.z);
                case Quaternionf q -> String.format(Locale.ROOT, "(%s, %s, %s, %s)", q.x, q.y, q.z, q.w);
                case null -> "null";
                default -> value.toString();
            };
        }
    }
}
