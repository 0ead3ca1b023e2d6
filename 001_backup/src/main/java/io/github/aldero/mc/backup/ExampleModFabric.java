/*
 * Sets up the shared mod with a Fabric loader helper, then wires Fabric's command and server
 * lifecycle events so each one hands off to the shared mod instance. The initialization step must
 * come first, because every callback later reads that instance.
 */
package io.github.aldero.mc.backup;

import io.github.aldero.mc.backup.test.BackupSelfTest;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;

public class ExampleModFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        // Runs before any callback is registered, so ExampleMod.mod() is ready whenever those
        // callbacks fire.
        ExampleMod.initializeForServer(new FabricLoaderHelper());

        // 注册命令
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            ExampleMod.mod().getLoaderHelper().registerCommand(dispatcher);
        });

        // 服务器启动时执行 Mod 初始化逻辑
        ServerLifecycleEvents.SERVER_STARTING.register((MinecraftServer server) -> {
            ExampleMod.mod().onServerStarting(server);
        });

        // 启用自检属性时，在服务器启动完成后运行备份自检
        ServerLifecycleEvents.SERVER_STARTED.register((MinecraftServer server) -> {
            // Boolean.getBoolean reads a JVM system property and is true only for "true", ignoring
            // case, for example when the server is started with -Dinstantbackup.selftest=true.
            if (Boolean.getBoolean("instantbackup.selftest")) {
                BackupSelfTest.run(ExampleMod.mod().getBackupPath());
            }
        });

        // 服务器停止时执行 Mod 关停逻辑
        ServerLifecycleEvents.SERVER_STOPPING.register((MinecraftServer server) -> {
            ExampleMod.mod().onServerStopping();
        });

        System.out.println("[Instant Backup] Fabric 模组已加载");
    }
}
