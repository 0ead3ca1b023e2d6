// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.world.level.gamerules;

/** Only named as a mixin target; nothing calls a member. */
public class GameRules {
}
