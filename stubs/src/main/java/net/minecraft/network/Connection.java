// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.local.LocalServerChannel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBundleDelimiterPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;

/** The game's per-connection handler, last in the pipeline: sends packets and hands received ones to its listener. */
public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
    private Channel channel;
    private PacketListener packetListener;

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        channel = ctx.channel();
    }

    public void setListener(PacketListener listener) {
        packetListener = listener;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void channelRead0(ChannelHandlerContext ctx, Packet<?> packet) {
        // Where the game throws on a packet that arrives before a listener is set, this stub
        // silently drops it.
        if (packetListener != null) ((Packet<PacketListener>) packet).handle(packetListener);
    }

    public Channel channel() {
        return channel;
    }

    public boolean isMemoryConnection() {
        return channel instanceof LocalChannel || channel instanceof LocalServerChannel;
    }

    public void send(Packet<?> packet) {
        send(packet, null);
    }

    public void send(Packet<?> packet, ChannelFutureListener listener) {
        // No queue here: the game holds packets until connected.
        if (channel.eventLoop().inEventLoop()) doSendPacket(packet, listener, true);
        else channel.eventLoop().execute(() -> doSendPacket(packet, listener, true));
    }

    private void doSendPacket(Packet<?> packet, ChannelFutureListener listener, boolean flush) {
        ChannelFuture future;
        // The game's unbundler: a bundle goes out as a delimiter, its packets, a delimiter.
        if (packet instanceof ClientboundBundlePacket bundle) {
            channel.write(new ClientboundBundleDelimiterPacket());
            bundle.subPackets().forEach(channel::write);
            future = channel.write(new ClientboundBundleDelimiterPacket());
        } else {
            future = channel.write(packet);
        }
        if (listener != null) future.addListener(listener);
        if (flush) channel.flush();
    }

    public void disconnect(Component reason) {
        // The reason is ignored; the game keeps it for its listener.
        if (channel.isOpen()) channel.close();
    }
}
