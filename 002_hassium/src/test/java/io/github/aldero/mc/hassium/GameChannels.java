/*
 * Builds EmbeddedChannels laid out like the game's play pipeline, with an encoder and decoder that
 * implement Hassium's mixin interfaces directly. Both are bound to PLAY, the clientbound game
 * protocol over the built-in registries. Adding the encoder to a pipeline installs the server
 * egress handlers. Each encode then passes the packet and its native bytes to EgressPipeline.
 * server and client build separate channels, and tests move messages between them by hand.
 */
package io.github.aldero.mc.hassium;

import io.github.aldero.mc.hassium.compat.EgressEncoderBinding;
import io.github.aldero.mc.hassium.mixin.server.PacketDecoderProtocolAccess;
import io.github.aldero.mc.hassium.protocol.egress.EgressPipeline;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketDecoder;
import net.minecraft.network.PacketEncoder;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.GameProtocols;

/** Channels laid out as the game lays them, with its encoder and decoder as Hassium's mixins leave them. */
public final class GameChannels {
    public static final ProtocolInfo<ClientGamePacketListener> PLAY = GameProtocols.clientbound(RegistryAccess.BUILT_IN);

    public static final class MixedEncoder extends PacketEncoder<ClientGamePacketListener> implements EgressEncoderBinding {
        public MixedEncoder() {
            super(PLAY);
        }

        @Override
        public void handlerAdded(ChannelHandlerContext ctx) {
            // Netty calls this as the handler joins a pipeline. In server that happens after
            // prepender and packet_handler are already present, so installServer sees the full
            // layout.
            EgressPipeline.installServer(ctx);
        }

        @Override
        protected void encode(ChannelHandlerContext ctx, Packet<ClientGamePacketListener> packet, ByteBuf out) {
            super.encode(ctx, packet, out);
            // Runs after super.encode, so out already holds the packet's native encoding when
            // EgressPipeline receives it.
            EgressPipeline.encoded(ctx, packet, out, PLAY);
        }

        @Override
        public ProtocolInfo<?> hassium$getNativeProtocol() {
            return PLAY;
        }
    }

    public static final class MixedDecoder extends PacketDecoder<ClientGamePacketListener> implements PacketDecoderProtocolAccess {
        public MixedDecoder() {
            super(PLAY);
        }

        @Override
        public ProtocolInfo<?> hassium$getProtocolInfo() {
            return PLAY;
        }
    }

    /** prepender, encoder, then the connection. */
    public static EmbeddedChannel server(Connection connection) {
        EmbeddedChannel channel = new EmbeddedChannel();
        // packet_handler is added first and the encoder is placed before it afterwards, giving the
        // order prepender, encoder, packet_handler. Outbound writes travel from packet_handler
        // towards the head.
        channel.pipeline().addLast("prepender", new ChannelOutboundHandlerAdapter()).addLast("packet_handler", connection);
        channel.pipeline().addBefore("packet_handler", "encoder", new MixedEncoder());
        return channel;
    }

    /** decoder, then the connection. */
    public static EmbeddedChannel client(Connection connection) {
        EmbeddedChannel channel = new EmbeddedChannel();
        // Inbound data runs from head to tail, so bytes pass through the decoder before they reach
        // the connection.
        channel.pipeline().addLast("decoder", new MixedDecoder()).addLast("packet_handler", connection);
        return channel;
    }

    private GameChannels() {
    }
}
