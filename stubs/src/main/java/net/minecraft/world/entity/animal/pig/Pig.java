// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.world.entity.animal.pig;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Pig extends Entity {
    private boolean noAi;

    public Pig(EntityType<? extends Pig> type, Level level) {
        super(type, level);
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }
}
