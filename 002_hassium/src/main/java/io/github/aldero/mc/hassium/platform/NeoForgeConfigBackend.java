package io.github.aldero.mc.hassium.platform;

import io.github.aldero.mc.hassium.Constants;
import io.github.aldero.mc.hassium.platform.services.IConfigBackend;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Properties;

import net.neoforged.fml.loading.FMLPaths;

/** Reads config/hassium.properties once; a missing file or key keeps the default. */
public final class NeoForgeConfigBackend implements IConfigBackend {
    private final Properties values = new Properties();

    public NeoForgeConfigBackend() {
        Path file = FMLPaths.CONFIGDIR.get().resolve("hassium.properties");
        try (Reader reader = Files.newBufferedReader(file)) {
            values.load(reader);
        } catch (NoSuchFileException missing) {
            Constants.LOG.info("Hassium: {} not found, using defaults", file);
        } catch (IOException | IllegalArgumentException error) {
            Constants.LOG.warn("Hassium: cannot read {}, using defaults", file, error);
        }
    }

    private String value(String key, Object fallback) {
        return values.getProperty(key, String.valueOf(fallback)).trim();
    }

    @Override
    public boolean isClientSeedGenEnabled() {
        return Boolean.parseBoolean(value("clientSeedGenEnabled", false));
    }

    @Override
    public int getCompressionLevel() {
        return Integer.parseInt(value("compressionLevel", 3));
    }

    @Override
    public boolean isPacketAggregationEnabled() {
        return Boolean.parseBoolean(value("packetAggregationEnabled", true));
    }

    @Override
    public int getAggregationMaxSize() {
        return Integer.parseInt(value("aggregationMaxSize", 262144));
    }

    @Override
    public long getAggregationMaxWaitTimeMs() {
        return Long.parseLong(value("aggregationMaxWaitTimeMs", 10));
    }
}
