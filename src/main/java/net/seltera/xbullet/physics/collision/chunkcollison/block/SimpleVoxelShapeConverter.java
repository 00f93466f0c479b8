package net.seltera.xbullet.physics.collision.chunkcollison.block;

import com.jme3.bullet.collision.shapes.BoxCollisionShape;
import com.jme3.bullet.collision.shapes.CollisionShape;
import com.jme3.bullet.collision.shapes.CompoundCollisionShape;
import com.jme3.math.Transform;
import com.jme3.math.Vector3f;

import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SimpleVoxelShapeConverter {

    private static final float MIN_VOXEL_EXTENT = 0.0001f;

    private SimpleVoxelShapeConverter() {
    }

    /**
     * Converts a Minecraft VoxelShape into a jME3 CollisionShape.
     * The resulting shape is centered relative to the block's own origin (0,0,0 corner).
     * For a standard full block, this means it will span from (-0.5, -0.5, -0.5) to (+0.5, +0.5, +0.5)
     * in its local coordinate system, suitable for positioning via a Transform later.
     *
     * @param voxelShape The Minecraft VoxelShape to convert.
     * @return A jME3 CollisionShape (BoxCollisionShape or CompoundCollisionShape),
     * or null if the input is null, empty or yields no usable boxes.
     */
    public static CollisionShape convert(VoxelShape voxelShape) {
        if (voxelShape == null || voxelShape.m_83281_()) {
            return null;
        }

        // Handle common case: Full block shape
        if (voxelShape == Shapes.m_83144_()) {
            // A full block spans a 1x1x1 area.
            // Its center should be at the local origin (0,0,0) for easy placement later.
            // Its half-extents are therefore 0.5 in each direction.
            // The range in local space will be [-0.5, -0.5, -0.5] to [+0.5, +0.5, +0.5].
            float halfExtent = 0.5f;
            return new BoxCollisionShape(halfExtent, halfExtent, halfExtent);
        }

        // Handle complex shapes using bounding boxes (AABBs)
        List<AABB> aabbs = voxelShape.m_83299_();
        if (aabbs.isEmpty()) {
            return null;
        }

        CompoundCollisionShape compoundShape = new CompoundCollisionShape();

        for (AABB box : aabbs) {
            // Calculate half-extents for this specific box
            float halfX = (float) (box.m_82362_() / 2.0);
            float halfY = (float) (box.m_82376_() / 2.0);
            float halfZ = (float) (box.m_82385_() / 2.0);

            // Avoid creating shapes with zero half-extents
            if (halfX < MIN_VOXEL_EXTENT || halfY < MIN_VOXEL_EXTENT || halfZ < MIN_VOXEL_EXTENT) {
                continue; // Skip very thin boxes
            }

            // Calculate the center of the box in block-local coordinates (0 to 1)
            float centerX = (float) (box.f_82288_ + halfX);
            float centerY = (float) (box.f_82289_ + halfY);
            float centerZ = (float) (box.f_82290_ + halfZ);

            BoxCollisionShape boxShape = new BoxCollisionShape(halfX, halfY, halfZ);

            // Calculate offset relative to the block center (subtract 0.5 from coordinates in 0..1 range)
            Transform localTransform = new Transform();
            Vector3f offset = new Vector3f(centerX - 0.5f, centerY - 0.5f, centerZ - 0.5f);
            localTransform.setTranslation(offset);

            compoundShape.addChildShape(boxShape, localTransform);
        }

        return compoundShape.countChildren() > 0 ? compoundShape : null;
    }
}
