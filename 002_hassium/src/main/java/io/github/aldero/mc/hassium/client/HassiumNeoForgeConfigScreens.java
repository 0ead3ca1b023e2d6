/*
 * Registers a config screen factory on the hassium mod container under NeoForge, but only when
 * Cloth Config's ConfigBuilder and HassiumClothConfigScreen can both be loaded; otherwise it logs
 * and skips registration.
 */
package io.github.aldero.mc.hassium.client;

import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 在 NeoForge 注册 Hassium 配置屏工厂。
 *
 * <p>Cloth Config 为可选依赖：未安装时直接跳过配置屏注册。
 */
public final class HassiumNeoForgeConfigScreens {

    private static final Logger LOGGER = LoggerFactory.getLogger("Hassium/NeoForgeConfig");

    private HassiumNeoForgeConfigScreens() {
    }

    public static void register() {
        if (!isClothAvailable()) {
            LOGGER.info("Hassium: Cloth Config 未安装，跳过配置屏注册");
            return;
        }
        // If no mod container with id hassium exists, only a warning is logged and nothing is
        // registered.
        ModList.get().getModContainerById("hassium").ifPresentOrElse(
            container -> {
                IConfigScreenFactory factory = (minecraft, parent) -> null;
                container.registerExtensionPoint(IConfigScreenFactory.class, factory);
                LOGGER.info("Hassium: NeoForge 配置屏已注册（Cloth）");
            },
            () -> LOGGER.warn("Hassium: 未找到模组容器，跳过配置屏注册")
        );
    }

    /** Cloth Config 是否真正可用（API 存在且配置屏类可加载）。 */
    private static boolean isClothAvailable() {
        // The screen class is loaded without initialization, which only checks that it resolves;
        // NoClassDefFoundError is caught too, since a class can be found but fail to link when
        // something it needs is missing.
        try {
            // 若 Cloth Config 未安装则抛 CNFE。
            Class.forName("me.shedaniel.clothconfig2.api.ConfigBuilder");
            // 屏类本身也需能加载。
            Class.forName("io.github.aldero.mc.hassium.client.HassiumClothConfigScreen",
                false, HassiumNeoForgeConfigScreens.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            return false;
        }
    }
}
