/*
 * Cancels the MineColonies crafter recipe listener's apply at its head whenever
 * ShadowAssemblyScope reports an active shadow assembly, logging each skip. Outside that scope the
 * method runs unchanged.
 */
package io.github.aldero.mc.hassium.mixin.modcompat;

import io.github.aldero.mc.hassium.Constants;
import io.github.aldero.mc.hassium.shadow.server.ShadowAssemblyScope;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Omite la recarga de recetas de crafteadores de MineColonies mientras hay un
 * ensamblado sombra activo.
 */
@Pseudo
@Mixin(
    targets = "com/minecolonies/core/datalistener/CrafterRecipeListener",
    remap = false
)
public abstract class MixinMineColoniesCrafterRecipes {
    /**
     * The handler takes only CallbackInfo, so it matches apply without binding its arguments, and
     * remap=false keeps the target name as written.
     */
    @Inject(method = "apply", at = @At("HEAD"), cancellable = true, remap = false)
    private void hassium$skipShadowCrafterRecipes(CallbackInfo ci) {
        if (!ShadowAssemblyScope.isActive()) return;

        Constants.LOG.info(
            "Hassium: skipped MineColonies shared crafter recipe reload in shadow assembly"
        );
        ci.cancel();
    }
}
