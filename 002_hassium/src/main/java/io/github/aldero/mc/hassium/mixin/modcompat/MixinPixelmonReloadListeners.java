/*
 * Cancels Pixelmon's addReloadListeners at its head while ShadowAssemblyScope is active, logging
 * each skip, so the method body does not run during a shadow assembly. Outside that scope it runs
 * unchanged.
 */
package io.github.aldero.mc.hassium.mixin.modcompat;

import io.github.aldero.mc.hassium.Constants;
import io.github.aldero.mc.hassium.shadow.server.ShadowAssemblyScope;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Omite el registro de los reload listeners de Pixelmon mientras hay un
 * ensamblado sombra activo.
 */
@Pseudo
@Mixin(
    targets = "com/pixelmonmod/pixelmon/init/loaders/PixelmonLoaders",
    remap = false
)
public abstract class MixinPixelmonReloadListeners {
    @Inject(method = "addReloadListeners", at = @At("HEAD"), cancellable = true, remap = false)
    private static void hassium$skipShadowGameplayReload(
        @Coerce Object event, CallbackInfo ci
    ) {
        if (!ShadowAssemblyScope.isActive()) return;

        Constants.LOG.info(
            "Hassium: skipped Pixelmon shared gameplay registry reload in shadow assembly"
        );
        ci.cancel();
    }
}
