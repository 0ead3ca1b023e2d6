// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.client.multiplayer;

/** State carried over a server transfer; only ever passed as null here. */
public final class TransferState {
    private TransferState() {
    }
}
