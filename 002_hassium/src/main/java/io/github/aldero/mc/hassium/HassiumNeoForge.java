/*
 * Wires Hassium into NeoForge from the mod constructor, using the mod bus for client setup and
 * payload registration and the game bus for server start and stop, end-of-tick work and player
 * login. Each server tick runs the egress fixture and benchmark ticks before
 * EgressPipeline.flushAll. The handshake is a chain of payloads: the server sends the hello at
 * login, the client activates its egress pipeline and answers with an ack, and the server then
 * sends the current dictionary sync and enables it on that connection.
 */
package io.github.aldero.mc.hassium;

import io.github.aldero.mc.hassium.client.HassiumNeoForgeConfigScreens;
import io.github.aldero.mc.hassium.compat.PlayerCompat;
import io.github.aldero.mc.hassium.protocol.AggregationCarrierPayload;
import io.github.aldero.mc.hassium.protocol.ConnectionChannelAccess;
import io.github.aldero.mc.hassium.protocol.DictionaryManager;
import io.github.aldero.mc.hassium.protocol.DictionarySyncPayload;
import io.github.aldero.mc.hassium.protocol.HandshakeAckPayload;
import io.github.aldero.mc.hassium.protocol.PreHandshakeHelloPayload;
import io.github.aldero.mc.hassium.protocol.egress.EgressFixture;
import io.github.aldero.mc.hassium.protocol.egress.EgressPipeline;
import io.github.aldero.mc.hassium.protocol.egress.FactoryEgressBenchmark;
import io.github.aldero.mc.hassium.server.ServerNetworkGate;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.HandlerThread;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Joins Hassium to NeoForge: payloads, the handshake, server lifecycle and ticks, the client's config screen. */
@Mod("hassium")
public final class HassiumNeoForge {
    /**
     * NeoForge hands the mod's own event bus to the constructor; game-wide events are registered
     * on NeoForge.EVENT_BUS instead.
     */
    public HassiumNeoForge(IEventBus modBus) {
        // Client setup fires only on a client, so the config screens are never registered on a
        // dedicated server.
        modBus.addListener(FMLClientSetupEvent.class, event -> HassiumNeoForgeConfigScreens.register());
        modBus.addListener(RegisterPayloadHandlersEvent.class, HassiumNeoForge::registerPayloads);
        NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class, event -> ServerNetworkGate.onServerStarted(event.getServer()));
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, event -> ServerNetworkGate.onServerStopping(event.getServer()));
        // The Post phase fires after the server has done its own tick work.
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> {
            EgressFixture.tickServer(event.getServer());
            FactoryEgressBenchmark.tickServer(event.getServer());
            // Flushing comes last, after both tick hooks have run.
            EgressPipeline.flushAll();
        });
        // An in-memory connection has no pipeline to aggregate on, so it gets no hello.
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, event -> {
            // Entities other than a ServerPlayer, and players without a game connection, give null
            // and so get no hello.
            Connection connection = event.getEntity() instanceof ServerPlayer player ? PlayerCompat.getConnection(player) : null;
            if (connection != null && !connection.isMemoryConnection())
                connection.send(new ClientboundCustomPayloadPacket(PreHandshakeHelloPayload.INSTANCE));
        });
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Every payload registered below shares network version 3.
        PayloadRegistrar registrar = event.registrar("3");
        // On the network thread, in wire order: the inbound handler decodes the next frame, which may
        // need this dictionary, as soon as it has passed the sync on.
        registrar.executesOn(HandlerThread.NETWORK).playToClient(DictionarySyncPayload.TYPE, DictionarySyncPayload.STREAM_CODEC,
                (payload, context) -> DictionaryManager.receiveSync(payload));
        // The ack is passed to activateClient as a callback instead of being sent here, so
        // activateClient controls when the client answers.
        registrar.playToClient(PreHandshakeHelloPayload.TYPE, PreHandshakeHelloPayload.STREAM_CODEC, (payload, context) ->
                        EgressPipeline.activateClient(context.connection(), () -> context.reply(HandshakeAckPayload.INSTANCE)))
                .playToServer(HandshakeAckPayload.TYPE, HandshakeAckPayload.STREAM_CODEC,
                        (payload, context) -> DictionaryManager.sendCurrentSyncAndEnable(context.connection()))
                // Only reached when no inbound handler unpacked the carrier.
                .playToClient(AggregationCarrierPayload.TYPE, AggregationCarrierPayload.STREAM_CODEC, (payload, context) -> {
                    Connection connection = context.connection();
                    // The disconnect goes through the first handler context of the connection's
                    // Netty pipeline.
                    EgressPipeline.disconnectInvalid(connection, ConnectionChannelAccess.getConnectionChannel(connection).pipeline().firstContext(),
                            new IllegalStateException("Aggregation carrier without an inbound handler"));
                })
                .playToClient(EgressFixture.TYPE, EgressFixture.CODEC, (payload, context) -> EgressFixture.receive(payload));
    }
}
