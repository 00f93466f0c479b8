package net.seltera.xbullet.physics.collision.chunkcollison.terrain;

import com.jme3.bullet.collision.shapes.CollisionShape;

import java.util.List;

import net.minecraft.core.BlockPos;

/** The collidable blocks of one section: world block position plus its shape, centred on the block. */
public class ChunkTerrain {

    public record BlockShape(BlockPos pos, CollisionShape shape) {
    }

    private final List<BlockShape> blocks;

    public ChunkTerrain(List<BlockShape> blocks) {
        this.blocks = List.copyOf(blocks);
    }

    public List<BlockShape> getBlocks() {
        return blocks;
    }

    public boolean isEmpty() {
        return blocks.isEmpty();
    }
}
