// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.network.syncher;

import io.papermc.paper.datacomponent.item.ResolvableProfile;
import java.util.function.UnaryOperator;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Unlike Minecraft's serializers, which carry a stream codec for network reads and writes, these
 * only copy values, and their toString gives the name passed to of.
 */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = of("byte", UnaryOperator.identity());
    public static final EntityDataSerializer<Integer> INT = of("int", UnaryOperator.identity());
    public static final EntityDataSerializer<Float> FLOAT = of("float", UnaryOperator.identity());
    public static final EntityDataSerializer<Boolean> BOOLEAN = of("boolean", UnaryOperator.identity());
    public static final EntityDataSerializer<Component> COMPONENT = of("component", UnaryOperator.identity());
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = of("item_stack", ItemStack::copy);
    public static final EntityDataSerializer<Pose> POSE = of("pose", UnaryOperator.identity());
    public static final EntityDataSerializer<BlockState> BLOCK_STATE = of("block_state", UnaryOperator.identity());
    public static final EntityDataSerializer<Vector3f> VECTOR3 = of("vector3", Vector3f::new);
    public static final EntityDataSerializer<Quaternionf> QUATERNION = of("quaternion", Quaternionf::new);
    public static final EntityDataSerializer<ResolvableProfile> RESOLVABLE_PROFILE = of("resolvable_profile", UnaryOperator.identity());

    private EntityDataSerializers() {
    }

    private static <T> EntityDataSerializer<T> of(String name, UnaryOperator<T> copier) {
        return new EntityDataSerializer<>() {
            @Override public T copy(T value) {
                return copier.apply(value);
            }

            @Override public String toString() {
                return name;
            }
        };
    }
}
