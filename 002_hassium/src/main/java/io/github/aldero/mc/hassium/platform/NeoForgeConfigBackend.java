/*
 * Reads five settings once, in the constructor, from hassium.properties in the loader's config
 * directory, and serves them unchanged through the IConfigBackend getters, so edits to the file
 * only reach a new instance. Each key goes through value, which keeps the hardcoded default when
 * the key is absent or its parser throws IllegalArgumentException. A missing or unreadable file
 * leaves the Properties empty, so every key takes its default.
 */
package io.github.aldero.mc.hassium.platform;

import io.github.aldero.mc.hassium.Constants;
import io.github.aldero.mc.hassium.platform.services.IConfigBackend;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.Function;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Reads config/hassium.properties once; a missing file or key keeps the default, and so does a value
 * that does not parse, with a warning naming its key.
 */
public final class NeoForgeConfigBackend implements IConfigBackend {
    private final boolean clientSeedGenEnabled;
    private final int compressionLevel;
    private final boolean packetAggregationEnabled;
    private final int aggregationMaxSize;
    private final long aggregationMaxWaitTimeMs;

    public NeoForgeConfigBackend() {
        Properties values = new Properties();
        Path file = FMLPaths.CONFIGDIR.get().resolve("hassium.properties");
        // Properties.load also throws IllegalArgumentException on a malformed unicode escape,
        // which is why it is caught beside IOException. The try-with-resources closes the reader
        // in every case.
        try (Reader reader = Files.newBufferedReader(file)) {
            values.load(reader);
        } catch (NoSuchFileException missing) {
            Constants.LOG.info("Hassium: {} not found, using defaults", file);
        } catch (IOException | IllegalArgumentException error) {
            Constants.LOG.warn("Hassium: cannot read {}, using defaults", file, error);
        }
        clientSeedGenEnabled = value(values, "clientSeedGenEnabled", false, NeoForgeConfigBackend::parseSwitch);
        // Integer::parseInt throws NumberFormatException, a subclass of IllegalArgumentException,
        // so "abc" here logs a warning and yields 3, while " 7 " is trimmed and yields 7.
        compressionLevel = value(values, "compressionLevel", 3, Integer::parseInt);
        packetAggregationEnabled = value(values, "packetAggregationEnabled", true, NeoForgeConfigBackend::parseSwitch);
        aggregationMaxSize = value(values, "aggregationMaxSize", 262144, Integer::parseInt);
        aggregationMaxWaitTimeMs = value(values, "aggregationMaxWaitTimeMs", 10L, Long::parseLong);
    }

    private static <T> T value(Properties values, String key, T fallback, Function<String, T> parser) {
        String value = values.getProperty(key);
        if (value == null) return fallback;
        try {
            // Trimming lets "true " or " 10" parse; the warning below logs the untrimmed text.
            return parser.apply(value.trim());
        } catch (IllegalArgumentException malformed) {
            Constants.LOG.warn("Hassium: {}={} in hassium.properties is not valid, using the default {}", key, value, fallback);
            return fallback;
        }
    }

    /**
     * Boolean.parseBoolean alone maps every text but "true" to false. This check makes a value
     * like "yes" throw, so value keeps the default, while "TRUE" or "False" pass in any letter
     * case.
     */
    private static boolean parseSwitch(String value) {
        if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) throw new IllegalArgumentException(value);
        return Boolean.parseBoolean(value);
    }

    @Override
    public boolean isClientSeedGenEnabled() {
        return clientSeedGenEnabled;
    }

    @Override
    public int getCompressionLevel() {
        return compressionLevel;
    }

    @Override
    public boolean isPacketAggregationEnabled() {
        return packetAggregationEnabled;
    }

    @Override
    public int getAggregationMaxSize() {
        return aggregationMaxSize;
    }

    @Override
    public long getAggregationMaxWaitTimeMs() {
        return aggregationMaxWaitTimeMs;
    }
}
