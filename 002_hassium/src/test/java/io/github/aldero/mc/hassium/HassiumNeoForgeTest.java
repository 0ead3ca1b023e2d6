/*
 * Starts Hassium once for the whole class, as NeoForge would. A plain mod bus is built, the mod
 * class is constructed on it and RegisterPayloadHandlersEvent is posted, so NetworkRegistry holds
 * Hassium's payload handlers before any test runs. The tests drive connections through
 * GameChannels' embedded channels and route payloads by hand through NetworkRegistry.handle with
 * small IPayloadContext objects. They share static state that outlives a test, such as registered
 * handlers and HassiumConnectionRegistry. Tests that change FMLEnvironment.production, a system
 * property or System.err restore them in a finally block.
 */
package io.github.aldero.mc.hassium;

import static org.junit.jupiter.api.Assertions.*;

import io.github.aldero.mc.hassium.mixin.HassiumMixinPlugin;
import io.github.aldero.mc.hassium.protocol.AggregationCarrierPayload;
import io.github.aldero.mc.hassium.protocol.DictionarySyncPayload;
import io.github.aldero.mc.hassium.protocol.HassiumConnectionRegistry;
import io.github.aldero.mc.hassium.protocol.egress.EgressFixture;
import io.github.aldero.mc.hassium.server.ServerNetworkGate;
import io.github.aldero.mc.hassium.shadow.server.ShadowSeedServer;
import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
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
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Hassium as NeoForge starts it: the @Mod class constructed with the mod bus, payloads registered. */
class HassiumNeoForgeTest {
    /**
     * Static, so the handlers registered through it outlive the per-test instances JUnit creates.
     */
    static final IEventBus modBus = BusBuilder.builder().build();

    @BeforeAll
    static void start() {
        new HassiumNeoForge(modBus);
        modBus.post(new RegisterPayloadHandlersEvent());
    }

    /**
     * reply feeds the answer straight into NetworkRegistry.handle under replyTo, so a reply is
     * handled as if the other side had received it, with no bytes on a wire.
     */
    static IPayloadContext context(Connection connection, IPayloadContext replyTo) {
        return new IPayloadContext() {
            public Connection connection() {
                return connection;
            }

            public void reply(CustomPacketPayload payload) {
                NetworkRegistry.handle(payload, replyTo);
            }
        };
    }

    /**
     * Builds a player in a new overworld level and hands it with the connection to the server's
     * player list, as a login would.
     */
    static ServerPlayer join(MinecraftServer server, Connection connection) {
        ServerPlayer player = new ServerPlayer(new ServerLevel(server, Level.OVERWORLD));
        server.getPlayerList().placeNewPlayer(connection, player);
        return player;
    }

    /**
     * Decodes one encoded packet with the PLAY codec. The cast throws for anything but a custom
     * payload packet, which fails the calling test.
     */
    static Object payloadOf(ByteBuf bytes) {
        return ((ClientboundCustomPayloadPacket) GameChannels.PLAY.codec().decode(bytes)).payload();
    }

    @Test
    void handshakeEnablesTheConnectionAndInstallsTheInboundHandler() {
        Connection serverSide = new Connection(), clientSide = new Connection();
        // The server channel ends in serverSide and the client channel in clientSide, so bytes the
        // server writes can be fed to the client as inbound input.
        EmbeddedChannel server = GameChannels.server(serverSide), client = GameChannels.client(clientSide);
        // The server-side context passes null as replyTo.
        IPayloadContext atServer = context(serverSide, null);
        // Every packet the client connection receives goes to NetworkRegistry with a context whose
        // replies land at atServer, which closes the round trip back to the server.
        clientSide.setListener((ClientGamePacketListener) packet -> NetworkRegistry.handle(packet.payload(), context(clientSide, atServer)));

        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(join(new MinecraftServer(Path.of("."), Path.of(".")), serverSide)));
        // The first message the server channel emitted after login becomes the client's input.
        // runPendingTasks then runs work queued on the client channel's event loop, which the
        // embedded channel does not run on its own.
        client.writeInbound((Object) server.readOutbound());
        client.runPendingTasks();

        // After the round trip, the client pipeline holds hassium_ingress_v3 and the server
        // connection is enabled. The next server message must be a dictionary sync.
        assertNotNull(client.pipeline().get("hassium_ingress_v3"));
        assertTrue(HassiumConnectionRegistry.isEnabled(serverSide));
        assertInstanceOf(DictionarySyncPayload.class, payloadOf(server.readOutbound()));
    }

    @Test
    void tickWithTheFixtureScenarioSendsPayloadsAndAShadowServerLeavesTheGateOff() {
        // Production is turned off for this test only and restored in finally, since
        // NeoForgePlatformHelper reads this shared static.
        FMLEnvironment.production = false;
        System.setProperty("hassium.serverSmokeScenario", "egress");
        try {
            // Starting a ShadowSeedServer must leave the gate off.
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(new ShadowSeedServer(Path.of("."), Path.of("."))));
            assertFalse(ServerNetworkGate.isNetworkServerActive());
            Connection connection = new Connection();
            EmbeddedChannel channel = GameChannels.server(connection);
            MinecraftServer server = new MinecraftServer(Path.of("."), Path.of("."));
            join(server, connection);
            // Marks the connection enabled directly, skipping the handshake.
            HassiumConnectionRegistry.markEnabled(connection);
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            List<Object> sent = List.copyOf(channel.outboundMessages());
            assertEquals(4 + 2, sent.size()); // sequences 0-3 bundled: delimiter, 4 payloads, delimiter
            // Index 1 is the first payload after the opening delimiter, and it must carry sequence
            // 0.
            assertEquals(0, ((EgressFixture.Payload) payloadOf((ByteBuf) sent.get(1))).sequence());
        } finally {
            FMLEnvironment.production = true;
            System.clearProperty("hassium.serverSmokeScenario");
        }
    }

    @Test
    void clientStartSkipsTheConfigScreenWithoutClothConfig() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // stderr is captured only around the client setup and restored in finally. The assertion
        // then looks for the message naming Cloth Config.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            modBus.post(new FMLClientSetupEvent());
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("Cloth Config"));
    }

    @Test
    void aCarrierReachingItsPayloadHandlerDisconnects() {
        Connection connection = new Connection();
        // The connection is the channel's only handler, so closing the connection closes the
        // channel the assertion inspects.
        EmbeddedChannel channel = new EmbeddedChannel(connection);
        // A one-byte carrier goes straight to its registered payload handler, and the test expects
        // that handler to close the connection.
        NetworkRegistry.handle(new AggregationCarrierPayload(new byte[] {1}), context(connection, null));
        assertFalse(channel.isOpen());
    }

    static ClassNode target(String mixin, String method) {
        ClassNode node = new ClassNode();
        node.name = "test/Target";
        MethodNode m = new MethodNode(Opcodes.ACC_PUBLIC, method, "(Ljava/lang/Object;)V", null, null);
        m.instructions.add(new InsnNode(Opcodes.RETURN));
        m.visibleAnnotations = List.of(new AnnotationNode("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;"));
        // ASM stores annotation values as alternating names and values, so this list is the single
        // pair mixin = name.
        m.visibleAnnotations.get(0).values = List.of("mixin", mixin);
        node.methods.add(m);
        return node;
    }

    @Test
    void pluginRepairsTheTargetsOfItsTwoMixinsOnly() {
        String essential = "gg.essential.mixins.transformers.server.integrated.Mixin_SetGameRules";
        // Both nodes carry the same Essential merge marker, so only the mixin class passed to
        // postApply differs between them.
        ClassNode rules = target(essential, "onNotifyChange"), other = target(essential, "onNotifyChange");
        HassiumMixinPlugin plugin = new HassiumMixinPlugin();
        plugin.postApply("GameRules", rules, "io.github.aldero.mc.hassium.mixin.modcompat.MixinEssentialGameRules", null);
        plugin.postApply("GameRules", other, "io.github.aldero.mc.hassium.mixin.server.MixinConnection", null);
        // For MixinEssentialGameRules the plugin rewrote the body, putting an INSTANCEOF second.
        // For MixinConnection it left the lone RETURN as it was.
        assertEquals(Opcodes.INSTANCEOF, rules.methods.get(0).instructions.get(1).getOpcode());
        assertEquals(1, other.methods.get(0).instructions.size());

        ClassNode interaction = target("x", "interact");
        MethodNode method = interaction.methods.get(0);
        method.instructions.insert(new InsnNode(Opcodes.POP));
        // insert adds at the front, so the body reads INVOKESTATIC, POP, RETURN, which needs stack
        // depth one for the int the call returns.
        method.instructions.insert(new MethodInsnNode(Opcodes.INVOKESTATIC, "org/moddingx/libx/impl/libxcore/CoreInteract", "useItemOn", "()I"));
        plugin.postApply("ServerPlayerGameMode", interaction, "io.github.aldero.mc.hassium.mixin.modcompat.MixinDeepVoidCultTemple", null);
        // For MixinDeepVoidCultTemple maxStack stays 0. For MixinLibXInteractionMetadata it rises
        // to 1, so the two mixins the plugin repairs are the Essential and LibX ones.
        assertEquals(0, method.maxStack);
        plugin.postApply("ServerPlayerGameMode", interaction, "io.github.aldero.mc.hassium.mixin.modcompat.MixinLibXInteractionMetadata", null);
        assertEquals(1, method.maxStack);
    }
}
