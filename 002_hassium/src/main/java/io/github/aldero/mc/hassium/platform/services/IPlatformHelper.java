/*
 * Lets common code ask the loader whether it runs in development.
 */
package io.github.aldero.mc.hassium.platform.services;

public interface IPlatformHelper {
    boolean isDevelopmentEnvironment();
}
