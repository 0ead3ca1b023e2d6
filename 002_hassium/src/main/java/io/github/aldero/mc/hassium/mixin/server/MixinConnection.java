/*
 * Brackets each doSendPacket call with a flag on the connection's channel: set at HEAD to whether
 * a listener was passed, cleared again at RETURN.
 */
package io.github.aldero.mc.hassium.mixin.server;

import io.github.aldero.mc.hassium.protocol.egress.EgressPipeline;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A send with a listener marks its packets as barriers, so the listener fires when they are written. */
@Mixin(Connection.class)
public abstract class MixinConnection {
    @Shadow
    private Channel channel;

    @Inject(method = "doSendPacket", at = @At("HEAD"))
    private void hassium$markCallback(Packet<?> packet, ChannelFutureListener listener, boolean flush, CallbackInfo ci) {
        // channel is this connection's Netty channel, so the flag is kept per connection rather
        // than globally.
        EgressPipeline.callback(channel, listener != null);
    }

    @Inject(method = "doSendPacket", at = @At("RETURN"))
    private void hassium$clearCallback(Packet<?> packet, ChannelFutureListener listener, boolean flush, CallbackInfo ci) {
        // Cleared on every normal return so a later send without a listener does not carry the
        // flag over.
        EgressPipeline.callback(channel, false);
    }
}
