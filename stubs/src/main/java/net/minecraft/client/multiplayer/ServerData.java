// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.client.multiplayer;

/** The stand-in connects nowhere (see ConnectScreen), so it keeps nothing of the server. */
public class ServerData {
    public ServerData(String name, String ip, Type type) {
    }

    public enum Type {
        OTHER
    }
}
