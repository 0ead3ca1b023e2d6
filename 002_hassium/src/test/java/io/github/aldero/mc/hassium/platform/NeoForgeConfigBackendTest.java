/*
 * Writes a hassium.properties file into the FML config directory and builds NeoForgeConfigBackend
 * while System.err is captured. It then checks that valid keys were read and that malformed ones
 * kept their defaults and logged warnings.
 */
package io.github.aldero.mc.hassium.platform;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

class NeoForgeConfigBackendTest {
    @Test
    void aMissingOrMalformedKeyKeepsItsDefaultWithAWarningAndTheOthersAreRead() throws Exception {
        Path file = Files.createDirectories(FMLPaths.CONFIGDIR.get()).resolve("hassium.properties");
        // Valid values are 7 and TRUE (upper case is accepted); malformed ones are yes for a
        // boolean and abc for an integer; the wait-time key is absent.
        Files.writeString(file, "compressionLevel=7\nclientSeedGenEnabled=TRUE\npacketAggregationEnabled=yes\naggregationMaxSize=abc\n");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        NeoForgeConfigBackend config;
        try {
            config = new NeoForgeConfigBackend();
        } finally {
            System.setErr(err);
            Files.delete(file);
        }
        assertEquals(7, config.getCompressionLevel());
        assertTrue(config.isClientSeedGenEnabled());
        // yes is rejected, so true here is the default.
        assertTrue(config.isPacketAggregationEnabled());
        // abc is rejected, so this is the default of 262144 bytes (256 × 1024).
        assertEquals(262144, config.getAggregationMaxSize());
        assertEquals(10, config.getAggregationMaxWaitTimeMs());
        String warnings = log.toString(StandardCharsets.UTF_8);
        assertTrue(warnings.contains("packetAggregationEnabled=yes") && warnings.contains("aggregationMaxSize=abc"), warnings);
    }
}
