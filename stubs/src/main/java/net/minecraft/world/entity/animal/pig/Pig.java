// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.world.entity.animal.pig;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Pig extends Entity {
    public Pig(EntityType<? extends Pig> type, Level level) {
        super(type, level);
    }

    /** The stand-in pig has no AI to switch off. */
    public void setNoAi(boolean noAi) {
    }
}
