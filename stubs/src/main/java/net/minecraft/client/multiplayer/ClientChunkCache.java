// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.client.multiplayer;

public class ClientChunkCache {
    private volatile int viewRadius;

    public void updateViewRadius(int viewRadius) {
        this.viewRadius = viewRadius;
    }
}
