/*
 * Empty mixin on GameRules at priority 500; it adds no members or injections.
 */
package io.github.aldero.mc.hassium.mixin.modcompat;

import net.minecraft.world.level.gamerules.GameRules;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(
    value = GameRules.class,
    priority = 500
)
public abstract class MixinEssentialGameRules {
}
