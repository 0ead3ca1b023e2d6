/*
 * Injects at the head of the Deep Void temple placement procedure and cancels it when the level
 * argument belongs to a ShadowSeedServer. @Pseudo lets the mixin load even when the target class
 * is absent.
 */
package io.github.aldero.mc.hassium.mixin.modcompat;

import io.github.aldero.mc.hassium.Constants;
import io.github.aldero.mc.hassium.shadow.server.ShadowSeedServer;

import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Omite la colocación única del templo de Deep Void cuando el mundo pertenece
 * a un {@code ShadowSeedServer}. {@code remap=false} evita que refmap trate el
 * objetivo como una clase de Minecraft.
 */
@Pseudo
@Mixin(
    targets = "net/mcreator/thedeepvoid/procedures/CultTemplePlacementProcedure",
    remap = false
)
public abstract class MixinDeepVoidCultTemple {
    /**
     * Both descriptors are listed, one with the Forge and one with the NeoForge event type, so a
     * single handler matches whichever event package the loaded mod uses.
     */
    @Inject(
        method = {
            "execute(Lnet/minecraftforge/eventbus/api/Event;"
                + "Lnet/minecraft/world/level/LevelAccessor;)V",
            "execute(Lnet/neoforged/bus/api/Event;"
                + "Lnet/minecraft/world/level/LevelAccessor;)V"
        },
        at = @At("HEAD"),
        cancellable = true,
        remap = false
    )
    private static void hassium$skipShadowTemplePlacement(
        @Coerce Object event, @Coerce Object world, CallbackInfo ci
    ) {
        // Because @Coerce parameters arrive as Object, the world type is tested here. A
        // non-LevelAccessor, or a level whose server is not a shadow server, lets placement run as
        // normal.
        if (!(world instanceof LevelAccessor level)
            || !(level.getServer() instanceof ShadowSeedServer)) {
            return;
        }

        Constants.LOG.info(
            "Hassium: skipped Deep Void one-time temple placement in shadow world"
        );
        ci.cancel();
    }
}
