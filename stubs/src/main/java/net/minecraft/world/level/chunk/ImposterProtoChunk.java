// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.world.level.chunk;

/** A full chunk presented as a proto-chunk. */
public class ImposterProtoChunk extends ProtoChunk {
    private final LevelChunk wrapped;

    public ImposterProtoChunk(LevelChunk wrapped) {
        super(wrapped.getPos());
        this.wrapped = wrapped;
    }

    public LevelChunk getWrapped() {
        return wrapped;
    }
}
