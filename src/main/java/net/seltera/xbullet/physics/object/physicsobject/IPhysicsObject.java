/*
 * Contract for a physics object: its id, pose snapshot, type name, removal flag, rigid body and
 * collision shape creation, adding to and removing from a PhysicsWorld, and NBT saving.
 */
package net.seltera.xbullet.physics.object.physicsobject;

import com.jme3.bullet.collision.shapes.CollisionShape;
import com.jme3.bullet.objects.PhysicsRigidBody;
import com.jme3.math.Transform;
import com.jme3.math.Vector3f;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.seltera.xbullet.physics.init.PhysicsWorld;

/** What the physics world, its commands and the managers need of a physics object. */
public interface IPhysicsObject {
    UUID getPhysicsId();

    Vector3f getPosition();

    Transform getCurrentTransform();

    String getObjectTypeIdentifier();

    PhysicsRigidBody getRigidBody();

    boolean isRemoved();

    boolean isPhysicsInitialized();

    /**
     * In PhysicsObject this only ever sets the flag that isRemoved reports; nothing there clears
     * it again.
     */
    void markRemoved();

    Level getLevel();

    PhysicsRigidBody createRigidBody();

    void initializePhysics(PhysicsWorld physicsWorld);

    void removeFromPhysics(PhysicsWorld physicsWorld);

    CompoundTag saveToNbt(CompoundTag nbt);

    CollisionShape getCollisionShape();
}
