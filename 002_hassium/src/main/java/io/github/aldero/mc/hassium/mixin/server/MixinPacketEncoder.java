/*
 * Adds three hooks to vanilla's PacketEncoder. When the encoder joins a pipeline it installs the
 * server egress handler; each encode either writes bytes cached by NeoForge's splitter and cancels
 * the vanilla body, or runs normally, and in both cases EgressPipeline.encoded receives the
 * packet, its bytes and the protocol. It also implements EgressEncoderBinding by exposing the
 * encoder's protocol.
 */
package io.github.aldero.mc.hassium.mixin.server;

import io.github.aldero.mc.hassium.compat.EgressEncoderBinding;
import io.github.aldero.mc.hassium.compat.mods.NeoForgeEncodedPacketReuse;
import io.github.aldero.mc.hassium.protocol.egress.EgressPipeline;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import net.minecraft.network.PacketEncoder;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.protocol.Packet;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Installs the egress handler beside the encoder and reports each encoded packet to it. */
@Mixin(PacketEncoder.class)
public abstract class MixinPacketEncoder extends MessageToByteEncoder<Packet<?>> implements EgressEncoderBinding {
    /**
     * The full descriptor pins the exact encode overload that both injections target.
     */
    private static final String ENCODE =
            "encode(Lio/netty/channel/ChannelHandlerContext;Lnet/minecraft/network/protocol/Packet;Lio/netty/buffer/ByteBuf;)V";

    @Shadow
    @Final
    private ProtocolInfo<?> protocolInfo;

    @Override
    public ProtocolInfo<?> hassium$getNativeProtocol() {
        return protocolInfo;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        super.handlerAdded(ctx);
        // The superclass setup runs first, so the encoder is in place before the egress handler is
        // installed beside it.
        EgressPipeline.installServer(ctx);
    }

    /** Bytes NeoForge's splitter already encoded for this packet are written as they are. */
    @Inject(method = ENCODE, at = @At("HEAD"), cancellable = true)
    private void hassium$writeCached(ChannelHandlerContext ctx, Packet<?> packet, ByteBuf out, CallbackInfo ci) {
        if (NeoForgeEncodedPacketReuse.writeCached(ctx, packet, protocolInfo, out)) {
            EgressPipeline.encoded(ctx, packet, out, protocolInfo);
            // Cancelling skips the RETURN hook below, so encoded is called here or a cached packet
            // would go unreported.
            ci.cancel();
        }
    }

    @Inject(method = ENCODE, at = @At("RETURN"))
    private void hassium$encoded(ChannelHandlerContext ctx, Packet<?> packet, ByteBuf out, CallbackInfo ci) {
        // Runs after the vanilla body has written the packet into out.
        EgressPipeline.encoded(ctx, packet, out, protocolInfo);
    }
}
