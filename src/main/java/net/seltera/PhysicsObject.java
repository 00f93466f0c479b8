/*
 * Contract for objects with a UUID and a position that can build a rigid body.
 */
package net.seltera;

import com.bulletphysics.dynamics.RigidBody;

import java.util.UUID;

import javax.vecmath.Vector3f;

public interface PhysicsObject {
    UUID getPhysicsId();
    Vector3f getPosition();
    RigidBody createRigidBody();
}
