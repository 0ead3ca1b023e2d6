/*
 * Constant ring counts for ShadowPull; AUTHORITY_MARGIN widens the server's request radius beyond
 * the player's view distance.
 */
package io.github.aldero.mc.hassium.protocol;

/**
 * ShadowPull 使用的半径常量。
 */
public final class ShadowPullRadii {
    /**
     * 在玩家视距之上再外扩的圈数。
     */
    public static final int AUTHORITY_MARGIN = 2;
    /** 光晕的基准厚度（圈数）。 */
    public static final int LIGHT_HALO_RADIUS = 1;
    /**
     * 光晕厚度上限（圈数）。
     */
    public static final int MAX_LIGHT_HALO_RADIUS = 1;

    private ShadowPullRadii() {
    }
}
