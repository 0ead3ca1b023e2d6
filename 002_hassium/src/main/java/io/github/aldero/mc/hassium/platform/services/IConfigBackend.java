package io.github.aldero.mc.hassium.platform.services;

import io.github.aldero.mc.hassium.config.ConfigBackend;

/** 各加载器平台提供的 Mod 配置后端。 */
public interface IConfigBackend extends ConfigBackend {
}
