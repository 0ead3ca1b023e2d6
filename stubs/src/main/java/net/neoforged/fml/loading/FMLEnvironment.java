// Stand-in for the host (NeoForge): only the members this project calls. The host sets it at launch; a
// development launch sets it to false.
package net.neoforged.fml.loading;

public final class FMLEnvironment {
    public static boolean production = true;

    private FMLEnvironment() {
    }
}
