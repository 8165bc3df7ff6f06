// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.network;

import io.netty.channel.Channel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import net.minecraft.network.protocol.Packet;

/** A player's network connection: records and prints every packet its client receives. */
public class Connection {
    /** Set by the runtime to print each packet a client receives. */
    public static volatile BiConsumer<Connection, Object> printer;

    public final Channel channel;
    /** Every packet this connection's client received, in order. */
    public final List<Packet> received = new CopyOnWriteArrayList<>();

    public Connection(Channel channel) {
        this.channel = channel;
    }

    public void send(Packet packet) {
        received.add(packet);
        var print = printer;
        if (print != null) print.accept(this, packet);
    }
}
