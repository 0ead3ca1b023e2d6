/*
 * Calls mixin callback methods directly by reflection with a fresh cancellable CallbackInfo and
 * checks whether they cancel. The temple callback decides from its level argument and cancels only
 * for a ServerLevel of a ShadowSeedServer. The crafter and reload callbacks decide from whether
 * the call runs inside ShadowAssemblyScope.call.
 */
package io.github.aldero.mc.hassium.mixin.modcompat;

import static org.junit.jupiter.api.Assertions.*;

import io.github.aldero.mc.hassium.shadow.server.ShadowAssemblyScope;
import io.github.aldero.mc.hassium.shadow.server.ShadowSeedServer;

import java.lang.reflect.Method;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class ModCompatCallbacksTest {
    /** Whether the callback cancelled a fresh CallbackInfo, called with args followed by it. */
    static boolean cancels(Class<?> mixin, String name, Object receiver, Object... args) throws Exception {
        Method callback = null;
        // If several methods share the name, the last one declared wins; if none matches, callback
        // stays null and the next line fails.
        for (Method m : mixin.getDeclaredMethods()) if (m.getName().equals(name)) callback = m;
        // setAccessible lets private callbacks be invoked.
        callback.setAccessible(true);
        CallbackInfo ci = new CallbackInfo(name, true);
        // copyOf pads the extra slot with null, which is then filled with the CallbackInfo, since
        // Mixin passes it as the last argument.
        Object[] all = java.util.Arrays.copyOf(args, args.length + 1);
        all[args.length] = ci;
        callback.invoke(receiver, all);
        return ci.isCancelled();
    }

    @Test
    void deepVoidTempleIsSkippedOnlyInAShadowServerWorld() throws Exception {
        String name = "hassium$skipShadowTemplePlacement";
        Path dir = Path.of("server");
        var shadow = new ServerLevel(new ShadowSeedServer(dir, dir), Level.OVERWORLD);
        var ordinary = new ServerLevel(new MinecraftServer(dir, dir), Level.OVERWORLD);
        assertTrue(cancels(MixinDeepVoidCultTemple.class, name, null, "event", shadow));
        assertFalse(cancels(MixinDeepVoidCultTemple.class, name, null, "event", ordinary));
        // An argument that is not a level must neither cancel nor throw.
        assertFalse(cancels(MixinDeepVoidCultTemple.class, name, null, "event", "not a level"));
    }

    @Test
    void mineColoniesAndPixelmonReloadsAreSkippedOnlyInsideAShadowAssembly() throws Exception {
        // The anonymous subclass gives an instance to use as receiver for the instance callback.
        Object colonies = new MixinMineColoniesCrafterRecipes() {};
        String crafter = "hassium$skipShadowCrafterRecipes", pixelmon = "hassium$skipShadowGameplayReload";
        assertFalse(cancels(MixinMineColoniesCrafterRecipes.class, crafter, colonies));
        assertFalse(cancels(MixinPixelmonReloadListeners.class, pixelmon, null, "event"));
        // Both callbacks must cancel inside the scope, and neither did outside it just above.
        assertTrue(ShadowAssemblyScope.call(() -> {
            try {
                return cancels(MixinMineColoniesCrafterRecipes.class, crafter, colonies)
                    && cancels(MixinPixelmonReloadListeners.class, pixelmon, null, "event");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
    }
}
