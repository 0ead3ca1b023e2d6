/*
 * Empty pseudo mixin targeting ServerPlayerGameMode, declaring no members or injections.
 */
package io.github.aldero.mc.hassium.mixin.modcompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "net/minecraft/server/level/ServerPlayerGameMode")
public abstract class MixinLibXInteractionMetadata {}
