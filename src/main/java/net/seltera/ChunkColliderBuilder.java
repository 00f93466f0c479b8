/*
 * Builds one static Bullet rigid body for the collision of a 16-by-16 block chunk. It scans every
 * column between a lower and an upper Y bound and turns each kept block's shape from
 * BlockShapeFactory into collision geometry. The first buildChunkCollider adds each shape as a
 * child of a CompoundShape. The second flattens box and compound shapes into one triangle list
 * through addShapeGeometry and addBoxGeometry, then packs that list into direct buffers for a
 * BvhTriangleMeshShape. Both place geometry at world coordinates under an identity-transform body,
 * and both return null when nothing was kept.
 */
package net.seltera;

import com.bulletphysics.collision.dispatch.CollisionFlags;
import com.bulletphysics.collision.shapes.BoxShape;
import com.bulletphysics.collision.shapes.BvhTriangleMeshShape;
import com.bulletphysics.collision.shapes.CollisionShape;
import com.bulletphysics.collision.shapes.CompoundShape;
import com.bulletphysics.collision.shapes.TriangleIndexVertexArray;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.RigidBodyConstructionInfo;
import com.bulletphysics.linearmath.DefaultMotionState;
import com.bulletphysics.linearmath.Transform;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Vector3f;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.seltera.xbullet.init.XBullet;

public class ChunkColliderBuilder {

    /**
     * When true, the mesh builder keeps a shape equal to FULL_BLOCK_SHAPE only if
     * isAdjacentToNonCollidable finds an open side; every other shape is kept without the neighbor
     * test.
     */
    private static final boolean ADD_ONLY_ADJACENT_TO_NON_COLLIDABLE = true;
    /**
     * When true, the compound builder keeps a block only if at least one of its six neighbors
     * inside the world's height range gives true for m_60795_().
     */
    private static final boolean ADD_ONLY_ADJACENT_TO_AIR = true;
    private static final boolean ADD_ONLY_SIMPLE_BOXES = false;

    /**
     * Scans Y from level.m_141937_() inclusive to level.m_151558_() exclusive in each of the 256
     * columns. Friction and restitution are set once on the whole body, so every block in the
     * chunk shares them.
     */
    public static BodyBuildResult buildChunkCollider(Level level, ChunkPos chunkPos, float averageFriction, float averageRestitution) {
        if (level == null || chunkPos == null) return null;

        CompoundShape compoundShape = new CompoundShape();
        int shapeCount = 0;
        int startX = chunkPos.m_45604_();
        int startZ = chunkPos.m_45605_();
        int minY = level.m_141937_();
        int maxY = level.m_151558_();

        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos neighborPos = new BlockPos.MutableBlockPos();

        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                for (int y = minY; y < maxY; y++) {
                    mutablePos.m_122178_(startX + dx, y, startZ + dz);
                    BlockState state = level.m_8055_(mutablePos);
                    // Blocks whose state gives true for m_60795_() never contribute a shape.
                    if (state.m_60795_()) continue;


                    boolean shouldProcessBlock = true;
                    // Neighbors below minY or at or above maxY are skipped rather than counted as
                    // open, so a block on the world floor with six solid sides is still dropped.
                    if (ADD_ONLY_ADJACENT_TO_AIR) {
                        shouldProcessBlock = false;
                        for (Direction dir : Direction.values()) {
                            neighborPos.m_122159_(mutablePos, dir);
                            if (neighborPos.m_123342_() < minY || neighborPos.m_123342_() >= maxY) continue;
                            if (level.m_8055_(neighborPos).m_60795_()) {
                                shouldProcessBlock = true;
                                break;
                            }
                        }
                    }

                    if (!shouldProcessBlock) continue;

                    CollisionShape shape = BlockShapeFactory.getShape(state);
                    // The neighbor test runs before this lookup, so a block with no shape still
                    // costs up to six neighbor reads.
                    if (shape == null) continue;

                    Transform localTransform = new Transform();
                    localTransform.setIdentity();

                    // The chunk body sits at the origin, so children are placed at world coordinates
                    localTransform.origin.set(startX + dx + 0.5f, y + 0.5f, startZ + dz + 0.5f);

                    // Example: with startX 32, dx 3 and y 64, the child is centered at x 35.5, y
                    // 64.5, so a shape centered on its own origin fills exactly that block cell.
                    compoundShape.addChildShape(localTransform, shape);
                    shapeCount++;

                }
            }
        }

        if (shapeCount > 0) {
            Transform startTransform = new Transform();
            startTransform.setIdentity();
            DefaultMotionState motionState = new DefaultMotionState(startTransform);

            Vector3f inertia = new Vector3f(0, 0, 0);
            // Mass 0 with zero inertia makes Bullet treat the body as static, and the
            // STATIC_OBJECT flag below marks it the same way.
            RigidBodyConstructionInfo rbInfo = new RigidBodyConstructionInfo(0, motionState, compoundShape, inertia);
            RigidBody chunkBody = new RigidBody(rbInfo);
            chunkBody.setFriction(averageFriction);
            chunkBody.setRestitution(averageRestitution);
            chunkBody.setCollisionFlags(chunkBody.getCollisionFlags() | CollisionFlags.STATIC_OBJECT);
            // Links the body to its ChunkPos, so code that holds only the body can read which
            // chunk it was built for.
            chunkBody.setUserPointer(chunkPos);

            // shapeCount equals the number of child shapes added to compoundShape.
            return new BodyBuildResult(chunkBody, shapeCount);
        } else {
            XBullet.LOGGER.debug("Chunk {} resulted in 0 shapes added with simplification.", chunkPos);
            return null;
        }
    }

    /**
     * The requested Y slice is clamped to the world's height range. For example, a world spanning
     * -64 to 320 with a request of 0 to 400 builds 0 to 320. An empty or inverted slice returns
     * null.
     */
    public static BodyBuildResult buildChunkCollider(Level level, ChunkPos chunkPos, float friction, float restitution, int minY, int maxY) {
        if (level == null || chunkPos == null) {
            return null;
        }

        int worldMinY = level.m_141937_();
        int worldMaxY = level.m_151558_();
        minY = Math.max(worldMinY, minY);
        maxY = Math.min(worldMaxY, maxY);

        if (minY >= maxY) {
            return null;
        }

        List<Vector3f> vertices = new ArrayList<>();
        List<Integer> indices = new ArrayList<>();
        int blocksAdded = 0;
        int chunkBaseX = chunkPos.m_45604_();
        int chunkBaseZ = chunkPos.m_45605_();
        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos neighborPos = new BlockPos.MutableBlockPos();
        Transform tempTransform = new Transform();
        Transform childTransform = new Transform();
        Transform combinedTransform = new Transform();

        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = minY; y < maxY; ++y) {
                    mutablePos.m_122178_(chunkBaseX + x, y, chunkBaseZ + z);

                    BlockState state = level.m_8055_(mutablePos);
                    if (state.m_60795_()) continue;
                    // The shape is looked up first, so any shape other than FULL_BLOCK_SHAPE skips
                    // the neighbor test in the expression below.
                    CollisionShape shape = BlockShapeFactory.getShape(state);
                    if (shape == null) continue;

                    // Full blocks enclosed by collidable neighbors are skipped
                    boolean shouldAddBlock = !ADD_ONLY_ADJACENT_TO_NON_COLLIDABLE ||
                                             shape != BlockShapeFactory.FULL_BLOCK_SHAPE ||
                                             // Pass minY/maxY to adjacency check
                                             isAdjacentToNonCollidable(level, mutablePos, neighborPos, worldMinY, worldMaxY, minY, maxY);

                    if (shouldAddBlock) {
                         tempTransform.setIdentity();
                         tempTransform.origin.set(chunkBaseX + x + 0.5f, y + 0.5f, chunkBaseZ + z + 0.5f);
                         // The three Transform objects are scratch values reused for every block;
                         // addShapeGeometry copies their results into fresh vertices, so reusing
                         // them here is harmless.
                         addShapeGeometry(shape, tempTransform, vertices, indices, childTransform, combinedTransform);
                         blocksAdded++;
                    }
                }
            }
        }

        // An empty list means no block in the slice produced a box, for example a slice made only
        // of blocks whose shape is neither a BoxShape nor a CompoundShape.
        if (vertices.isEmpty() || indices.isEmpty()) return null;

        TriangleIndexVertexArray meshInterface = createTriangleIndexVertexArray(vertices, indices);
        if (meshInterface == null) return null;

        // The true argument turns on quantized AABB compression for the BVH built over the
        // triangles.
        BvhTriangleMeshShape meshShape = new BvhTriangleMeshShape(meshInterface, true);
        Transform centerTransform = new Transform();
        centerTransform.setIdentity();
        DefaultMotionState motionState = new DefaultMotionState(centerTransform);

        RigidBodyConstructionInfo rbInfo = new RigidBodyConstructionInfo(0.0f, motionState, meshShape, new Vector3f(0, 0, 0));
        RigidBody chunkRigidBody = new RigidBody(rbInfo);
        chunkRigidBody.setFriction(friction);
        chunkRigidBody.setRestitution(restitution);
        chunkRigidBody.setCollisionFlags(chunkRigidBody.getCollisionFlags() | CollisionFlags.STATIC_OBJECT);
        chunkRigidBody.setUserPointer(chunkPos);

        // Pass minY and maxY to ChunkCollider
        return new BodyBuildResult(chunkRigidBody, vertices.size(), indices.size(), minY, maxY);
    }

    /**
     * Returns true at the first of the six neighbors that is outside the built Y slice, outside
     * the world height, true for m_60795_(), or without a shape. It returns false only when all
     * six are collidable. Neighbors beyond the chunk's X or Z edge are read from the level like
     * any other block.
     */
    private static boolean isAdjacentToNonCollidable(Level level, BlockPos pos, BlockPos.MutableBlockPos neighborPos, int worldMinY, int worldMaxY, int chunkMinY, int chunkMaxY) {
        for (Direction direction : Direction.values()) {
            neighborPos.m_122159_(pos, direction);
            int ny = neighborPos.m_123342_();

            // Consider neighbors outside the *built* chunk range as non-collidable
            if (ny < chunkMinY || ny >= chunkMaxY) return true;
            // Also consider neighbors outside the world's absolute limits as non-collidable
            if (ny < worldMinY || ny >= worldMaxY) return true;

            BlockState neighborState = level.m_8055_(neighborPos);
            CollisionShape neighborShape = BlockShapeFactory.getShape(neighborState);
            if (neighborState.m_60795_() || neighborShape == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * A BoxShape adds 8 vertices and 36 indices. A CompoundShape recurses into each child. Any
     * other shape type adds nothing.
     */
    private static void addShapeGeometry(CollisionShape shape, Transform transform, List<Vector3f> vertices, List<Integer> indices, Transform childTransform, Transform combinedTransform) {
        if (shape instanceof BoxShape) {
            addBoxGeometry((BoxShape) shape, transform, vertices, indices);
        } else if (shape instanceof CompoundShape) {
            CompoundShape compound = (CompoundShape) shape;
            for (int i = 0; i < compound.getNumChildShapes(); i++) {
                CollisionShape childShape = compound.getChildShape(i);
                compound.getChildTransform(i, childTransform);
                combinedTransform.set(transform);
                // combinedTransform becomes parent times child, so the child's local placement is
                // applied first and the block's world placement last.
                combinedTransform.mul(childTransform);
                addShapeGeometry(childShape, combinedTransform, vertices, indices, childTransform, combinedTransform);
            }
        }
    }

    private static void addBoxGeometry(BoxShape box, Transform transform, List<Vector3f> vertices, List<Integer> indices) {
        // These half extents include the collision margin, so the mesh box has the shape's full
        // size.
        Vector3f halfExtents = box.getHalfExtentsWithMargin(new Vector3f());
        float hx = halfExtents.x;
        float hy = halfExtents.y;
        float hz = halfExtents.z;

        Vector3f[] localCorners = {
            new Vector3f(-hx, -hy, -hz), new Vector3f( hx, -hy, -hz), new Vector3f( hx,  hy, -hz), new Vector3f(-hx,  hy, -hz),
            new Vector3f(-hx, -hy,  hz), new Vector3f( hx, -hy,  hz), new Vector3f( hx,  hy,  hz), new Vector3f(-hx,  hy,  hz)
        };

        // Offsets the box's local corner indices 0 to 7 past the vertices already in the list. For
        // example, the second box added uses indices 8 to 15.
        int startVertexIndex = vertices.size();
        for (Vector3f localCorner : localCorners) {
            Vector3f worldCorner = new Vector3f(localCorner);
            transform.transform(worldCorner);
            vertices.add(worldCorner);
        }
        // Two triangles per face for six faces gives 12 triangles, which is 36 indices into the
        // eight corners above.
        int[] boxIndices = {
            0, 1, 2, 0, 2, 3, 4, 7, 6, 4, 6, 5, 0, 4, 5, 0, 5, 1,
            3, 2, 6, 3, 6, 7, 0, 3, 7, 0, 7, 4, 1, 5, 6, 1, 6, 2
        };
        for(int boxIndex : boxIndices) {
            indices.add(startVertexIndex + boxIndex);
        }
    }

    private static TriangleIndexVertexArray createTriangleIndexVertexArray(List<Vector3f> vertices, List<Integer> indices) {
        int numVertices = vertices.size();
        int numIndices = indices.size();
        int numTriangles = numIndices / 3;
        // A count that is not a multiple of 3 cannot form whole triangles, so null is returned
        // instead of a partial mesh.
        if (numVertices == 0 || numIndices == 0 || numIndices % 3 != 0) return null;

        // Each vertex takes 3 floats of 4 bytes. One box gives 8 vertices (96 bytes) and 36
        // indices (144 bytes), which is 12 triangles.
        ByteBuffer vertexBuffer = ByteBuffer.allocateDirect(numVertices * 3 * 4).order(ByteOrder.nativeOrder());
        for (Vector3f v : vertices) {
            vertexBuffer.putFloat(v.x);
            vertexBuffer.putFloat(v.y);
            vertexBuffer.putFloat(v.z);
        }
        // flip sets the limit to the written length and the position back to 0, so Bullet reads
        // the buffers from their start.
        vertexBuffer.flip();

        ByteBuffer indexBuffer = ByteBuffer.allocateDirect(numIndices * 4).order(ByteOrder.nativeOrder());
        for (Integer index : indices) {
            indexBuffer.putInt(index);
        }
        indexBuffer.flip();

        // The index stride of 12 bytes is three ints per triangle, and the vertex stride of 12
        // bytes is three floats per vertex.
        return new TriangleIndexVertexArray(numTriangles, indexBuffer, 3 * 4, numVertices, vertexBuffer, 3 * 4);
    }
}
