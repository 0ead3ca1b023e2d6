/*
 * Overrides handlerAdded on vanilla's PacketDecoder so EgressPipeline hears whenever a decoder
 * joins a channel's pipeline.
 */
package io.github.aldero.mc.hassium.mixin.server;

import io.github.aldero.mc.hassium.protocol.egress.EgressPipeline;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import net.minecraft.network.PacketDecoder;

import org.spongepowered.asm.mixin.Mixin;

/** A new decoder (a protocol switch) lets the waiting inbound handler resume. */
@Mixin(PacketDecoder.class)
public abstract class MixinPacketDecoder extends ByteToMessageDecoder {
    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        // The superclass setup runs first, so the decoder is ready before the pipeline is told.
        super.handlerAdded(ctx);
        EgressPipeline.inboundReady(ctx.channel());
    }
}
