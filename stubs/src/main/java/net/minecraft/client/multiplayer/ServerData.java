// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.client.multiplayer;

public class ServerData {
    public final String name;
    public final String ip;
    private final Type type;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public Type type() {
        return type;
    }

    public enum Type {
        LAN, REALM, OTHER
    }
}
