/*
 * Turns block states into JBullet collision shapes whose local origin is the block's center, so
 * coordinates run from -0.5 to 0.5. getShape returns null for null or liquid states and for states
 * where m_60795_ is true. Otherwise it sends the state to createShapeInternal, which picks a
 * shared slab or full-cube shape, builds a stair shape, or converts the voxel boxes. Slab, stair
 * and full-cube states are kept in a concurrent map keyed by BlockState until clearCache empties
 * it. Callers may therefore get the same shape object for many states.
 */
package net.seltera;

import com.bulletphysics.collision.shapes.BoxShape;
import com.bulletphysics.collision.shapes.CollisionShape;
import com.bulletphysics.collision.shapes.CompoundShape;
import com.bulletphysics.linearmath.Transform;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.vecmath.Vector3f;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockShapeFactory {
    /**
     * The concurrent map lets getShape run from several threads at once; an entry stays until
     * clearCache.
     */
    private static final Map<BlockState, CollisionShape> shapeCache = new ConcurrentHashMap<>();
    /**
     * Half-extents of 0.5 give a 1×1×1 box centered on the origin. This one instance is returned
     * for double slabs and full cubes alike.
     */
    static final BoxShape FULL_BLOCK_SHAPE = new BoxShape(new Vector3f(0.5f, 0.5f, 0.5f));

    private static final CompoundShape BOTTOM_SLAB_SHAPE;
    private static final CompoundShape TOP_SLAB_SHAPE;
    static {
        // Bottom Slab (y=0 to 0.5), Center at y=0.25, extents = (0.5, 0.25, 0.5)
        CompoundShape bottom = new CompoundShape();
        Transform t = new Transform(); t.setIdentity(); t.origin.set(0, -0.25f, 0);
        bottom.addChildShape(t, new BoxShape(new Vector3f(0.5f, 0.25f, 0.5f)));
        BOTTOM_SLAB_SHAPE = bottom;

        // Top Slab (y=0.5 to 1.0), Center at y=0.75, extents = (0.5, 0.25, 0.5)
        CompoundShape top = new CompoundShape();
        t = new Transform(); t.setIdentity(); t.origin.set(0, 0.25f, 0);
        top.addChildShape(t, new BoxShape(new Vector3f(0.5f, 0.25f, 0.5f)));
        TOP_SLAB_SHAPE = top;
    }

    public static CollisionShape getShape(BlockState blockState) {
        // A null result means no collision shape, so callers must check for it.
        if (blockState == null || blockState.m_60795_() || blockState.m_60734_() instanceof LiquidBlock) {
            return null;
        }

        Block block = blockState.m_60734_();
        // Only slabs, stairs and full cubes are cached. The full-cube test compares by identity
        // (==) with the instance from Shapes.m_83144_(), not by content. A state that fails this
        // test goes through createShapeInternal on every call and gets a new compound each time.
        boolean shouldCache = block instanceof SlabBlock || block instanceof StairBlock || (blockState.m_60804_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_) && blockState.m_60812_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_) == Shapes.m_83144_());

        if (shouldCache) {
            // If createShapeInternal returns null, computeIfAbsent stores nothing, so that state
            // is built again on the next call.
            return shapeCache.computeIfAbsent(blockState, BlockShapeFactory::createShapeInternal);
        } else {
            return createShapeInternal(blockState);
        }
    }

    private static CollisionShape createShapeInternal(BlockState blockState) {
        Block block = blockState.m_60734_();

        // Slabs need no new object: each SlabType maps to a shared static shape.
        if (block instanceof SlabBlock) {
            SlabType type = blockState.m_61143_(SlabBlock.f_56353_);
            switch (type) {
                case BOTTOM:
                    return BOTTOM_SLAB_SHAPE;
                case TOP:
                    return TOP_SLAB_SHAPE;
                case DOUBLE:
                    return FULL_BLOCK_SHAPE;
                default:
                    return null;
            }
        }

        if (block instanceof StairBlock) {
            return createStairShape(blockState);
        }

        // This repeats the test from getShape. Here a state that passes it but has a non-full
        // shape, and where m_83281_ is false, falls through to the box-by-box conversion.
        if (blockState.m_60804_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_)) {
            VoxelShape voxelShape = blockState.m_60812_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
            if (voxelShape == Shapes.m_83144_()) return FULL_BLOCK_SHAPE;
            if (voxelShape.m_83281_()) return null;
            return createShapeFromVoxel(voxelShape);
        }

        return null;
    }

    /**
     * Builds a half-height base and one step box that covers the half of the block on the facing
     * side. Example for a bottom stair facing EAST: the base spans y -0.5..0; the step is centered
     * at (0.25, 0.25, 0) with half-extents (0.25, 0.25, 0.5), so it spans x 0..0.5 and y 0..0.5.
     */
    private static CollisionShape createStairShape(BlockState blockState) {
        CompoundShape compoundShape = new CompoundShape();
        Half half = blockState.m_61143_(StairBlock.f_56842_);
        Direction facing = blockState.m_61143_(StairBlock.f_56841_);
        StairsShape shape = blockState.m_61143_(StairBlock.f_56843_);

        Transform transform;
        float baseY = half == Half.BOTTOM ? -0.25f : 0.25f;

        // Base: half-height slab, center at baseY, extents=(0.5, 0.25, 0.5)
        transform = new Transform(); transform.setIdentity(); transform.origin.set(0, baseY, 0);
        compoundShape.addChildShape(transform, new BoxShape(new Vector3f(0.5f, 0.25f, 0.5f)));

        // The step always sits in the vertical half opposite the base: +0.25 for bottom stairs,
        // -0.25 for top stairs.
        float stepY = half == Half.BOTTOM ? 0.25f : -0.25f;
        // These starting values match the NORTH case, so a facing that no switch case matches
        // keeps them.
        Vector3f stepPos = new Vector3f(0, stepY, -0.25f);
        Vector3f stepExt = new Vector3f(0.5f, 0.25f, 0.25f);


        if (shape == StairsShape.STRAIGHT) {
            // Top Step
            switch (facing) {
                case NORTH: stepPos.set(0, stepY, -0.25f); stepExt.set(0.5f, 0.25f, 0.25f); break;
                case SOUTH: stepPos.set(0, stepY, +0.25f); stepExt.set(0.5f, 0.25f, 0.25f); break;
                case WEST:  stepPos.set(-0.25f, stepY, 0); stepExt.set(0.25f, 0.25f, 0.5f); break;
                case EAST:  stepPos.set(+0.25f, stepY, 0); stepExt.set(0.25f, 0.25f, 0.5f); break;
            }
            transform = new Transform(); transform.setIdentity(); transform.origin.set(stepPos);
            compoundShape.addChildShape(transform, new BoxShape(stepExt));

        } else {
            // Every non-STRAIGHT shape is built exactly like a straight stair. The message is
            // printed each time such a shape is built; with caching, that is once per state until
            // clearCache.
            System.out.println("[XBullet] Warning: Corner stair shape approximated for " + blockState);
            switch (facing) {
                case NORTH: stepPos.set(0, stepY, -0.25f); stepExt.set(0.5f, 0.25f, 0.25f); break;
                case SOUTH: stepPos.set(0, stepY, +0.25f); stepExt.set(0.5f, 0.25f, 0.25f); break;
                case WEST:  stepPos.set(-0.25f, stepY, 0); stepExt.set(0.25f, 0.25f, 0.5f); break;
                case EAST:  stepPos.set(+0.25f, stepY, 0); stepExt.set(0.25f, 0.25f, 0.5f); break;
            }
            transform = new Transform(); transform.setIdentity(); transform.origin.set(stepPos);
            compoundShape.addChildShape(transform, new BoxShape(stepExt));
        }

        return compoundShape;
    }

    /**
     * Each box from m_83299_ becomes one child box, moved from block-corner coordinates to
     * block-center coordinates.
     */
    private static CollisionShape createShapeFromVoxel(VoxelShape voxelShape) {
        if (voxelShape.m_83281_()) return null;
        if (voxelShape == Shapes.m_83144_()) return FULL_BLOCK_SHAPE;

        List<AABB> boxes = voxelShape.m_83299_();
        if (boxes.isEmpty()) return null;
        if (boxes.size() == 1) {
            AABB box = boxes.get(0);
            // A single box spanning 0..1 on all three axes reuses the shared full-cube shape
            // instead of creating a compound.
            if (box.f_82288_ == 0 && box.f_82289_ == 0 && box.f_82290_ == 0 && box.f_82291_ == 1 && box.f_82292_ == 1 && box.f_82293_ == 1) {
                return FULL_BLOCK_SHAPE;
            }
        }

        CompoundShape compound = new CompoundShape();
        for (AABB box : boxes) {
            // Half of m_82362_ serves as the X half-extent, and adding it to f_82288_ gives the X
            // center. For example, f_82288_ = 0.25 with m_82362_ = 0.5 gives dx = 0.25 and cx =
            // 0.5.
            float dx = (float) (box.m_82362_() / 2.0);
            float dy = (float) (box.m_82376_() / 2.0);
            float dz = (float) (box.m_82385_() / 2.0);
            float cx = (float) (box.f_82288_ + dx);
            float cy = (float) (box.f_82289_ + dy);
            float cz = (float) (box.f_82290_ + dz);
            // Shift from block corner origin to block center origin
            float offsetX = cx - 0.5f;
            float offsetY = cy - 0.5f;
            float offsetZ = cz - 0.5f;
            BoxShape boxShape = new BoxShape(new Vector3f(dx, dy, dz));
            Transform localTransform = new Transform();
            localTransform.setIdentity();
            localTransform.origin.set(offsetX, offsetY, offsetZ);
            compound.addChildShape(localTransform, boxShape);
        }
        return compound;
    }

    /**
     * After clearing, the next getShape rebuilds each state, and corner stairs print their warning
     * again. The shared slab and full-cube instances are not affected.
     */
    public static void clearCache() {
        shapeCache.clear();
        System.out.println("[XBullet] BlockShapeFactory cache cleared.");
    }
}
