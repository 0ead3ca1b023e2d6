/*
 * Runs the egress path end to end on a Netty server and client over loopback. Encoder and decoder
 * subclasses supply the protocol accessors that egress code reads. The server's encoder installs
 * the egress handlers as it joins its pipeline. On the client, received payloads go to NeoForge's
 * payload registry with a context whose replies are handled as if the server received them. main
 * ticks until the fixture has counted every payload or 600 ticks pass, then reports and exits.
 */
package io.github.aldero.mc.examples;

import io.github.aldero.mc.hassium.HassiumNeoForge;
import io.github.aldero.mc.hassium.compat.EgressEncoderBinding;
import io.github.aldero.mc.hassium.mixin.server.PacketDecoderProtocolAccess;
import io.github.aldero.mc.hassium.protocol.egress.EgressFixture;
import io.github.aldero.mc.hassium.protocol.egress.EgressPipeline;
import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketDecoder;
import net.minecraft.network.PacketEncoder;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.GameProtocols;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Does NeoForge's and the game's part for Hassium, and no more: constructs the mod, posts registration and client
 * start, runs a server with one player whose connection reaches a client over loopback TCP, logs the player in and
 * ticks the server in the egress dev scenario until the client has received the fixture's 512 payloads.
 */
public final class HassiumExample {
    /**
     * The single protocol that the encoder, the decoder and both accessors report, so both ends
     * agree on packet ids.
     */
    static final ProtocolInfo<ClientGamePacketListener> PLAY = GameProtocols.clientbound(RegistryAccess.BUILT_IN);

    // Mixin does not run here, so the game's encoder and decoder cannot carry Hassium's mixins. These two
    // classes stand for them as the mixins leave them (see mixin/server in the mod).
    static final class Encoder extends PacketEncoder<ClientGamePacketListener> implements EgressEncoderBinding {
        Encoder() {
            super(PLAY);
        }

        @Override
        public void handlerAdded(ChannelHandlerContext ctx) {
            // Runs as soon as the encoder joins a pipeline, and installServer places the egress
            // handlers relative to it. That is why the prepender must already be in the pipeline.
            EgressPipeline.installServer(ctx);
        }

        @Override
        protected void encode(ChannelHandlerContext ctx, Packet<ClientGamePacketListener> packet, ByteBuf out) {
            // The game's encoding runs first, then encoded records metadata for the finished bytes
            // in out; in the reverse order it would see an empty buffer.
            super.encode(ctx, packet, out);
            EgressPipeline.encoded(ctx, packet, out, PLAY);
        }

        @Override
        public ProtocolInfo<?> hassium$getNativeProtocol() {
            // Lets egress code read this encoder's protocol, which here is always PLAY.
            return PLAY;
        }
    }

    static final class Decoder extends PacketDecoder<ClientGamePacketListener> implements PacketDecoderProtocolAccess {
        Decoder() {
            super(PLAY);
        }

        @Override
        public ProtocolInfo<?> hassium$getProtocolInfo() {
            // Lets egress code read this decoder's protocol, which here is always PLAY.
            return PLAY;
        }
    }

    /**
     * A payload context that holds a connection and the context its replies are handed to.
     */
    record Context(Connection connection, IPayloadContext replyTo) implements IPayloadContext {
        @Override
        public void reply(CustomPacketPayload payload) {
            // The stand-in protocol has no serverbound packets: the client's reply is handed to the server's handler.
            NetworkRegistry.handle(payload, replyTo);
        }
    }

    public static void main(String[] args) throws Exception {
        // Marks a development environment and selects the egress scenario, both before the mod is
        // constructed.
        FMLEnvironment.production = false;
        System.setProperty("hassium.serverSmokeScenario", "egress");
        // A private mod bus: the mod registers on it, then registration and client setup are
        // posted in that order.
        IEventBus modBus = BusBuilder.builder().build();
        new HassiumNeoForge(modBus);
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new FMLClientSetupEvent());

        NioEventLoopGroup group = new NioEventLoopGroup(2);
        Connection serverSide = new Connection(), clientSide = new Connection();
        CompletableFuture<Void> accepted = new CompletableFuture<>();
        // Port 0 lets the OS choose a free loopback port. accepted completes once the server side
        // has built its pipeline for the incoming connection.
        Channel listener = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        // The prepender and packet handler go in first, and the encoder is then
                        // put before the packet handler. So the encoder's handlerAdded finds the
                        // prepender already there, and outbound data passes encoder, then
                        // prepender, then socket.
                        channel.pipeline().addLast("prepender", new LengthFieldPrepender(4)).addLast("packet_handler", serverSide);
                        channel.pipeline().addBefore("packet_handler", "encoder", new Encoder());
                        accepted.complete(null);
                    }
                }).bind(InetAddress.getLoopbackAddress(), 0).sync().channel();
        // Each packet reaching the client goes to the payload registry with a client context whose
        // replies go to a server context; that server context has no further reply target.
        clientSide.setListener((ClientGamePacketListener) packet ->
                NetworkRegistry.handle(packet.payload(), new Context(clientSide, new Context(serverSide, null))));
        Channel client = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        // Reads and strips the 4-byte length the prepender writes, so the decoder
                        // sees only packet bytes. Frames over 1 << 23 = 8,388,608 bytes are
                        // rejected.
                        channel.pipeline().addLast("splitter", new LengthFieldBasedFrameDecoder(1 << 23, 0, 4, 0, 4))
                                .addLast("decoder", new Decoder()).addLast("packet_handler", clientSide);
                    }
                }).connect(listener.localAddress()).sync().channel();
        // Waits until the server side has accepted the connection, so serverSide sits in a live
        // pipeline before the player uses it.
        accepted.join();

        Path world = Files.createTempDirectory("hassium-world");
        MinecraftServer server = new MinecraftServer(world, world);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        ServerPlayer player = new ServerPlayer(new ServerLevel(server, Level.OVERWORLD));
        // The player is placed with the server-side connection, whose pipeline holds the encoder
        // and the egress handlers.
        server.getPlayerList().placeNewPlayer(serverSide, player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        // At most 600 ticks with 50 ms sleeps, about 30 seconds, stopping early once every payload
        // is counted. Each tick runs queued server tasks before posting the tick event.
        for (int tick = 0; tick < 600 && EgressFixture.receivedCount() < EgressFixture.COUNT; tick++) {
            server.runAllTasks();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            Thread.sleep(50);
        }
        // The stopping event is posted first, then both channels close and the event loop threads
        // shut down.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        client.close().sync();
        listener.close().sync();
        group.shutdownGracefully().sync();
        System.out.println("Client received " + EgressFixture.receivedCount() + " of " + EgressFixture.COUNT
                + " fixture payloads; metrics " + EgressPipeline.METRICS.snapshot());
        // Exit status is 0 only when every fixture payload arrived, and 1 otherwise.
        System.exit(EgressFixture.receivedCount() == EgressFixture.COUNT ? 0 : 1);
    }
}
