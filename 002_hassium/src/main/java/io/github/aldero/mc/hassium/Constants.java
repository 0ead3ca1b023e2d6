/*
 * Holds the one SLF4J logger, named Hassium, for Hassium's log output.
 */
package io.github.aldero.mc.hassium;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Constants {
    public static final Logger LOG = LoggerFactory.getLogger("Hassium");

    private Constants() {
    }
}
