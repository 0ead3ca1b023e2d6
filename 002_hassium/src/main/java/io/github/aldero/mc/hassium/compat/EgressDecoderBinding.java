/*
 * Exposes, for a given Netty channel, the EgressProtocol that its implementer holds.
 */
package io.github.aldero.mc.hassium.compat;

import io.netty.channel.Channel;

public interface EgressDecoderBinding {
    EgressProtocol hassium$getProtocolInfo(Channel channel);
}
