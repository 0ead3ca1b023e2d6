// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import java.util.List;

public record ClientboundLightUpdatePacketData(BitSet skyYMask, BitSet blockYMask, BitSet emptySkyYMask,
        BitSet emptyBlockYMask, List<byte[]> skyUpdates, List<byte[]> blockUpdates) {
}
