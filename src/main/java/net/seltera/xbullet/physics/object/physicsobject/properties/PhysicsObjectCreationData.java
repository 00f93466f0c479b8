/*
 * Holds the fixed set of values needed to create a physics object: id, level, type string,
 * starting transform and five physics values. Data is only built through the nested Builder. Its
 * defaults come from the PhysicsObject constants, and build() rejects a missing level or an empty
 * type string. The Transform is cloned when it enters the builder through transform(), again when
 * the data is constructed and again on every getTransform() call, so neither the caller nor a
 * reused builder can change a built instance's transform.
 */
package net.seltera.xbullet.physics.object.physicsobject.properties;

import com.jme3.math.Quaternion;
import com.jme3.math.Transform;
import com.jme3.math.Vector3f;

import java.util.UUID;

import net.minecraft.world.level.Level;
import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.object.physicsobject.PhysicsObject;

import org.jetbrains.annotations.Nullable;

public class PhysicsObjectCreationData {

    private final UUID id;
    private final Level level;
    private final String objectTypeIdentifier;
    private final Transform transform;
    private final float mass;
    private final float friction;
    private final float restitution;
    private final float linearDamping;
    private final float angularDamping;

    /**
     * Private, so build() is the only caller, and by then level and type have already been
     * checked.
     */
    private PhysicsObjectCreationData(
            UUID id,
            Level level,
            String objectTypeIdentifier,
            Transform transform,
            float mass,
            float friction,
            float restitution,
            float linearDamping,
            float angularDamping) {
        this.id = id;
        this.level = level;
        this.objectTypeIdentifier = objectTypeIdentifier;
        // Cloning here separates the stored transform from the builder's, so further position() or
        // rotation() calls on the same builder don't leak into data that was already built.
        this.transform = transform != null ? transform.clone() : new Transform();
        this.mass = mass;
        this.friction = friction;
        this.restitution = restitution;
        this.linearDamping = linearDamping;
        this.angularDamping = angularDamping;

        if (this.level == null) {
            XBullet.LOGGER.warn("PhysicsObjectCreationData created with null Level for ID {}", id);
        }
        if (this.objectTypeIdentifier == null || this.objectTypeIdentifier.isEmpty()) {
            XBullet.LOGGER.warn("PhysicsObjectCreationData created with empty or null objectTypeIdentifier for ID {}", id);
        }
    }

    public UUID getId() { return id; }
    public Level getLevel() { return level; }
    public String getObjectTypeIdentifier() { return objectTypeIdentifier; }

    /**
     * @return Eine *Kopie* des Transform-Objekts.
     */
    public Transform getTransform() { return transform.clone(); }

    public float getMass() { return mass; }
    public float getFriction() { return friction; }
    public float getRestitution() { return restitution; }
    public float getLinearDamping() { return linearDamping; }
    public float getAngularDamping() { return angularDamping; }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        /**
         * Each builder starts with its own random id, so two builders without an id() call give
         * two different ids.
         */
        private UUID id = UUID.randomUUID();
        private Level level;
        private String objectTypeIdentifier;
        /**
         * A fresh default Transform, so position() and rotation() can be called without first
         * calling transform().
         */
        private Transform transform = new Transform();
        private float mass = PhysicsObject.DEFAULT_MASS;
        private float friction = PhysicsObject.DEFAULT_FRICTION;
        private float restitution = PhysicsObject.DEFAULT_RESTITUTION;
        private float linearDamping = PhysicsObject.DEFAULT_LINEAR_DAMPING;
        private float angularDamping = PhysicsObject.DEFAULT_ANGULAR_DAMPING;

        public Builder id(UUID id) { this.id = id; return this; }
        public Builder level(Level level) { this.level = level; return this; }
        public Builder type(String objectTypeIdentifier) { this.objectTypeIdentifier = objectTypeIdentifier; return this; }

        // Methoden zum Festlegen von Position und Rotation direkt auf dem internen Transform-Objekt
        public Builder position(Vector3f position) {
            // Writes into the builder's current transform. A later transform() call replaces that
            // whole object, so position and rotation set before it are lost. Call transform()
            // first and position() or rotation() after it.
            this.transform.setTranslation(position);
            return this;
        }

        public Builder rotation(Quaternion rotation) {
            this.transform.setRotation(rotation);
            return this;
        }

        // Eine Methode zum Setzen eines *Start*-Transforms (kopiert das übergebene Objekt)
        public Builder transform(Transform transform) {
            // A null argument resets to a default Transform instead of keeping the previous one.
            this.transform = transform != null ? transform.clone() : new Transform();
            return this;
        }

        public Builder mass(float mass) { this.mass = mass; return this; }
        public Builder friction(float friction) { this.friction = friction; return this; }
        public Builder restitution(float restitution) { this.restitution = restitution; return this; }
        public Builder linearDamping(float linearDamping) { this.linearDamping = linearDamping; return this; }
        public Builder angularDamping(float angularDamping) { this.angularDamping = angularDamping; return this; }

        /**
         * Overwrites all five physics values at once, including any set earlier through mass() or
         * friction(). A later single setter still wins. Passing null leaves all five unchanged.
         */
        public Builder properties(@Nullable IPhysicsProperties properties) {
            if (properties != null) {
                this.mass = properties.getMass();
                this.friction = properties.getFriction();
                this.restitution = properties.getRestitution();
                this.linearDamping = properties.getLinearDamping();
                this.angularDamping = properties.getAngularDamping();
            }
            return this;
        }

        public PhysicsObjectCreationData build() {
            // Both required fields are checked here, so a caller learns of a missing level or type
            // at build time, not when the object is used.
            if (this.level == null) throw new IllegalStateException("Level must be set for PhysicsObjectCreationData.");
            if (this.objectTypeIdentifier == null || this.objectTypeIdentifier.isEmpty()) throw new IllegalStateException("Object type identifier must be set for PhysicsObjectCreationData.");
            // The same builder can be reused; each build() takes a snapshot because the
            // constructor clones the transform.
            return new PhysicsObjectCreationData(
                    id, level, objectTypeIdentifier, transform, mass, friction, restitution, linearDamping, angularDamping
            );
        }
    }
}
