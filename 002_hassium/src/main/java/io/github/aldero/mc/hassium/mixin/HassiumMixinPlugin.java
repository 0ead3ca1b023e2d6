/*
 * Acts as the mixin config plugin: every mixin is applied, no extra mixins are added, the config's
 * own refmap setting is kept by returning null, and the only work happens after a mixin has been
 * applied. Repairs are chosen by the applied mixin's class name and receive the merged target
 * class.
 */
package io.github.aldero.mc.hassium.mixin;

import io.github.aldero.mc.hassium.compat.mods.EssentialGameRulesCompat;
import io.github.aldero.mc.hassium.compat.mods.LibXInteractStackCompat;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/** Repairs other mods' bytecode in the classes two of Hassium's compat mixins target, once those mixins are applied. */
public final class HassiumMixinPlugin implements IMixinConfigPlugin {
    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        // Matching on the name's suffix keeps the check independent of the package the compat
        // mixins sit in; the class node already contains Hassium's merged mixin code.
        if (mixinClassName.endsWith(".MixinEssentialGameRules")) EssentialGameRulesCompat.guardShadowCallbacks(targetClass);
        else if (mixinClassName.endsWith(".MixinLibXInteractionMetadata")) LibXInteractStackCompat.repair(targetClass);
    }
}
