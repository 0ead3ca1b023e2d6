/*
 * Hooks NeoForge's GenericPacketSplitter.encode twice: right after the packet's stream codec
 * writes into a buffer, that buffer goes to NeoForgeEncodedPacketReuse.capture, and on return the
 * output list goes to discardSplit.
 */
package io.github.aldero.mc.hassium.mixin.server;

import io.github.aldero.mc.hassium.compat.mods.NeoForgeEncodedPacketReuse;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.neoforged.neoforge.network.filters.GenericPacketSplitter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.LocalCapture;

/** Keeps the bytes the splitter encoded to measure a packet, so the encoder need not encode it again. */
@Mixin(GenericPacketSplitter.class)
public abstract class MixinGenericPacketSplitter {
    /**
     * The full descriptor pins the exact encode overload that both injections target.
     */
    private static final String ENCODE =
            "encode(Lio/netty/channel/ChannelHandlerContext;Lnet/minecraft/network/protocol/Packet;Ljava/util/List;)V";

    /**
     * CAPTURE_FAILHARD makes the game fail at load if the ByteBuf local is not found, rather than
     * injecting with the wrong locals; the buffer arrives as the last parameter.
     */
    @Inject(method = ENCODE, at = @At(value = "INVOKE", shift = At.Shift.AFTER,
            target = "Lnet/minecraft/network/codec/StreamCodec;encode(Ljava/lang/Object;Ljava/lang/Object;)V"),
            locals = LocalCapture.CAPTURE_FAILHARD)
    private void hassium$capture(ChannelHandlerContext ctx, Packet<?> packet, List<Object> out, CallbackInfo ci, ByteBuf buffer) {
        NeoForgeEncodedPacketReuse.capture(ctx, packet, buffer);
    }

    @Inject(method = ENCODE, at = @At("RETURN"))
    private void hassium$discardSplit(ChannelHandlerContext ctx, Packet<?> packet, List<Object> out, CallbackInfo ci) {
        // Runs on each return path of encode, once the splitter has filled out.
        NeoForgeEncodedPacketReuse.discardSplit(ctx, packet, out);
    }
}
