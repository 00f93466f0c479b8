package net.seltera;

import com.bulletphysics.collision.dispatch.CollisionFlags;
import com.bulletphysics.collision.shapes.CollisionShape;
import com.bulletphysics.collision.shapes.CompoundShape;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.RigidBodyConstructionInfo;
import com.bulletphysics.linearmath.DefaultMotionState;
import com.bulletphysics.linearmath.Transform;

import javax.vecmath.Vector3f;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ChunkColliderBuilder {

    private static final boolean ADD_ONLY_ADJACENT_TO_AIR = true;
    private static final boolean ADD_ONLY_SIMPLE_BOXES = false;


    public static DDyXLgEsqSPTvTaPnCwYVn buildChunkCollider(Level level, ChunkPos chunkPos, float averageFriction, float averageRestitution) {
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
                for (int dy = minY; dy < maxY; dy++) {
                    mutablePos.m_122178_(startX + dx, dy, startZ + dz);
                    BlockState state = level.m_8055_(mutablePos);
                    if (state.m_60795_()) continue;


                    boolean shouldProcessBlock = true;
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

                    CollisionShape boxShape = HuCKEqkfMzzSzKJCNDhQYQZF.getShape(state);
                    if (boxShape == null) continue;

                    Transform localTransform = new Transform();
                    localTransform.setIdentity();

                    // The chunk body sits at the origin, so children are placed at world coordinates
                    localTransform.origin.set(startX + dx + 0.5f, dy + 0.5f, startZ + dz + 0.5f);

                    compoundShape.addChildShape(localTransform, boxShape);
                    shapeCount++;

                }
            }
        }

        if (shapeCount > 0) {
            Transform startTransform = new Transform();
            startTransform.setIdentity();
            DefaultMotionState motionState = new DefaultMotionState(startTransform);

            Vector3f inertia = new Vector3f(0, 0, 0);
            RigidBodyConstructionInfo rbInfo = new RigidBodyConstructionInfo(0, motionState, compoundShape, inertia);
            RigidBody chunkBody = new RigidBody(rbInfo);
            chunkBody.setFriction(averageFriction);
            chunkBody.setRestitution(averageRestitution);
            chunkBody.setCollisionFlags(chunkBody.getCollisionFlags() | CollisionFlags.STATIC_OBJECT);
            chunkBody.setUserPointer(chunkPos);

            return new DDyXLgEsqSPTvTaPnCwYVn(chunkBody, shapeCount);
        } else {
            wxtRNDjBZrWSuqprTRIYWeg.LOGGER.debug("Chunk {} resulted in 0 shapes added with simplification.", chunkPos);
            return null;
        }
    }

}
