package net.seltera;

import com.bulletphysics.dynamics.RigidBody;

import java.util.UUID;

import javax.vecmath.Vector3f;

public interface PhysicsObject {

    UUID getPhysicsId();
    RigidBody createRigidBody();

    // Provide current position to the physics engine interface
    Vector3f getPosition();
}
