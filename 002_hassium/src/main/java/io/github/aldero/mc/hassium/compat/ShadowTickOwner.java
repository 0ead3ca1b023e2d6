/*
 * Declares one setter that passes a boolean owner flag to the implementing object.
 */
package io.github.aldero.mc.hassium.compat;

public interface ShadowTickOwner {
    void hassium$setShadowOwner(boolean owner);
}
