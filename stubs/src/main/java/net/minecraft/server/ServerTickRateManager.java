// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.server;

public class ServerTickRateManager {
    private volatile float tickrate = 20.0F;
    private volatile boolean frozen;

    public float tickrate() {
        return tickrate;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }
}
