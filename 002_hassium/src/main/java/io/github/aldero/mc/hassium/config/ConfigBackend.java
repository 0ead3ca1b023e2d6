package io.github.aldero.mc.hassium.config;

/** Hassium's settings, as the platform's config backend reads them. */
public interface ConfigBackend {
    boolean isClientSeedGenEnabled();

    int getCompressionLevel();

    boolean isPacketAggregationEnabled();

    int getAggregationMaxSize();

    long getAggregationMaxWaitTimeMs();
}
