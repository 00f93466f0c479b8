package net.seltera.xbullet.physics.collision.chunkcollison.collision;

import com.jme3.bullet.PhysicsSpace;
import com.jme3.bullet.collision.shapes.CompoundCollisionShape;
import com.jme3.bullet.collision.shapes.infos.ChildCollisionShape;
import com.jme3.bullet.objects.PhysicsRigidBody;
import com.jme3.math.Vector3f;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import net.seltera.xbullet.physics.collision.chunkcollison.terrain.ChunkTerrain;
import net.seltera.xbullet.physics.init.PhysicsWorld;

/** The static body of one section, built off the physics thread from its ChunkTerrain. */
public class ChunkCollisions {

    private final VerticalChunkPos pos;
    private final ChunkTerrain terrainData;
    @Nullable private volatile PhysicsRigidBody body;
    public final AtomicBoolean disposalQueued = new AtomicBoolean(false);

    public ChunkCollisions(VerticalChunkPos pos, ChunkTerrain terrainData) {
        this.pos = pos;
        this.terrainData = terrainData;
    }

    /** Builds one compound of the block shapes around the section origin; it does not touch the PhysicsSpace. */
    public void buildBody() {
        if (terrainData.isEmpty()) return;
        CompoundCollisionShape compound = new CompoundCollisionShape(terrainData.getBlocks().size());
        for (ChunkTerrain.BlockShape block : terrainData.getBlocks()) {
            Vector3f center = new Vector3f(block.pos().m_123341_() - (pos.x() << 4) + 0.5f,
                    block.pos().m_123342_() - (pos.y() << 4) + 0.5f,
                    block.pos().m_123343_() - (pos.z() << 4) + 0.5f);
            if (block.shape() instanceof CompoundCollisionShape blockCompound) {
                // A compound cannot hold a compound, so the block's boxes are added one by one.
                for (ChildCollisionShape child : blockCompound.listChildren()) {
                    compound.addChildShape(child.getShape(), child.copyOffset(null).addLocal(center), child.copyRotationMatrix(null));
                }
            } else {
                compound.addChildShape(block.shape(), center);
            }
        }
        PhysicsRigidBody newBody = new PhysicsRigidBody(compound, 0f);
        newBody.setPhysicsLocation(new Vector3f(pos.x() << 4, pos.y() << 4, pos.z() << 4));
        newBody.setCollisionGroup(PhysicsWorld.COLLIDE_GROUP_STATIC);
        newBody.setCollideWithGroups(PhysicsWorld.COLLIDE_MASK_STATIC);
        newBody.setUserObject(pos);
        body = newBody;
    }

    @Nullable
    public PhysicsRigidBody getBody() {
        return body;
    }

    public ChunkTerrain getTerrainData() {
        return terrainData;
    }

    public boolean isDisposalQueued() {
        return disposalQueued.get();
    }

    /** Takes this instance's own body (never a newer one at the same pos) out of the space and the terrain map, once. */
    public void queueForDisposal(PhysicsWorld physicsWorld) {
        PhysicsRigidBody ownBody = body;
        if (!disposalQueued.compareAndSet(false, true) || ownBody == null || physicsWorld == null) return;
        physicsWorld.execute(() -> {
            if (!removeFromWorld(physicsWorld, ownBody)) {
                // An add queued by an earlier task may still be behind this one in the queue.
                physicsWorld.execute(() -> removeFromWorld(physicsWorld, ownBody));
            }
        });
    }

    private boolean removeFromWorld(PhysicsWorld physicsWorld, PhysicsRigidBody ownBody) {
        physicsWorld.getPhysicsTerrainBodies().computeIfPresent(pos, (p, mapped) -> mapped == ownBody ? null : mapped);
        PhysicsSpace space = physicsWorld.getDynamicsWorld();
        if (space == null || !space.contains(ownBody)) return false;
        space.removeCollisionObject(ownBody);
        return true;
    }
}
