// Stand-in for Minecraft's VoxelShape, written from the mod's calls.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

/** A block's shape as a list of boxes in block-local coordinates (0..1). Make them through Shapes. */
public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    /** isEmpty */
    public boolean m_83281_() {
        return boxes.isEmpty();
    }

    /** toAabbs(): the boxes, unmodifiable. */
    public List<AABB> m_83299_() {
        return boxes;
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
