// Stand-in for Minecraft's Shapes, written from the mod's calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

/** Makes VoxelShapes. The full block and the empty shape are single instances, so callers may compare them with ==. */
public final class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    private static final VoxelShape EMPTY = new VoxelShape(List.of());

    private Shapes() {
    }

    /** block(): the full unit cube. */
    public static VoxelShape m_83144_() {
        return BLOCK;
    }

    /** empty(): the shape with no boxes. */
    public static VoxelShape empty() {
        return EMPTY;
    }

    /** One box in block-local coordinates (0..1); the full cube gives the shared full-block shape. */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        AABB b = new AABB(minX, minY, minZ, maxX, maxY, maxZ);
        if (b.equals(BLOCK.m_83299_().get(0))) return BLOCK;
        if (b.m_82362_() <= 0 || b.m_82376_() <= 0 || b.m_82385_() <= 0) return EMPTY;
        return new VoxelShape(List.of(b));
    }

    /** The union of the shapes' boxes (boxes are kept as they are, not merged). */
    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> all = new ArrayList<>(first.m_83299_());
        for (VoxelShape s : others) all.addAll(s.m_83299_());
        return all.isEmpty() ? EMPTY : new VoxelShape(all);
    }
}
