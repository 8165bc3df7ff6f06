// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.network;

import io.netty.channel.Channel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;

/** A player's network connection: records and prints every packet its client receives. */
public class Connection {
    public final Channel channel;
    /** Every packet this connection's client received, in order. */
    public final List<Packet> received = new CopyOnWriteArrayList<>();
    /** The runtime's printer of each packet the client receives. */
    private final Consumer<Packet> printer;

    public Connection(Channel channel, Consumer<Packet> printer) {
        this.channel = channel;
        this.printer = printer;
    }

    public void send(Packet packet) {
        received.add(packet);
        printer.accept(packet);
    }
}
