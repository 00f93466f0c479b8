/*
 * Keeps a Minecraft entity in step with a JBullet rigid body on the server, with subclasses
 * supplying only the collision shape. Mass, friction, restitution, damping and the body's
 * orientation quaternion live in synced entity data, so clients can read them while only the
 * server holds a RigidBody. On a server tick, once XBullet reports a physics world, initPhysics
 * adds the entity to it and registers the body with WorldCollisionManager. Later ticks copy
 * position, rotation and velocity from the body back onto the entity. Setters and the apply
 * methods forward to the live body, and removal, unloading or a lost world tear the body down
 * through removePhysics.
 */
package net.seltera;

import com.bulletphysics.collision.shapes.CollisionShape;
import com.bulletphysics.collision.shapes.SphereShape;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.RigidBodyConstructionInfo;
import com.bulletphysics.linearmath.DefaultMotionState;
import com.bulletphysics.linearmath.MotionState;
import com.bulletphysics.linearmath.Transform;

import java.util.UUID;

import javax.vecmath.Matrix4f;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;
import net.seltera.xbullet.init.XBullet;

public abstract class PhysicsEntity extends Entity implements PhysicsObject {

    /**
     * Each accessor is registered against PhysicsEntity with the float serializer, and m_8097_
     * gives the defaults. The four rotation slots hold a quaternion that is stored W first but
     * read back in X, Y, Z, W order by getPhysicsRotation.
     */
    private static final EntityDataAccessor<Float> DATA_MASS = SynchedEntityData.m_135353_(PhysicsEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_FRICTION = SynchedEntityData.m_135353_(PhysicsEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_RESTITUTION = SynchedEntityData.m_135353_(PhysicsEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_LINEAR_DAMPING = SynchedEntityData.m_135353_(PhysicsEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_ANGULAR_DAMPING = SynchedEntityData.m_135353_(PhysicsEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_ROTATION_W = SynchedEntityData.m_135353_(PhysicsEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_ROTATION_X = SynchedEntityData.m_135353_(PhysicsEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_ROTATION_Y = SynchedEntityData.m_135353_(PhysicsEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_ROTATION_Z = SynchedEntityData.m_135353_(PhysicsEntity.class, EntityDataSerializers.f_135029_);


    /**
     * Key used to look up this entity's body in the physics world; it is random on construction
     * and replaced from NBT by m_7378_, so it survives saves.
     */
    private UUID physicsId;
    /**
     * Server-side simulation state: createRigidBody fills rigidBody, collisionShape and
     * motionState, and removePhysics clears all of them except collisionShape.
     */
    private transient RigidBody rigidBody;
    /**
     * Becomes true only after initPhysics finds the body; while it is false, m_8119_ retries
     * initialisation on every server tick.
     */
    private transient boolean physicsInitialized = false;
    private transient CollisionShape collisionShape;
    private transient MotionState motionState;

    public PhysicsEntity(EntityType<?> entityType, Level level) {
        super(entityType, level);
        this.physicsId = UUID.randomUUID();
        this.f_19794_ = true;
        this.f_19850_ = true;
    }

    /**
     * Registers defaults for every synced value: mass 1, friction 0.5, restitution 0.3, damping
     * 0.1 linear and 0.2 angular, and an identity rotation (W 1, X/Y/Z 0). Subclass constructors
     * such as BoxPhysicsEntity then overwrite these through the setters.
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_MASS, 1.0F);
        this.f_19804_.m_135372_(DATA_FRICTION, 0.5F);
        this.f_19804_.m_135372_(DATA_RESTITUTION, 0.3F);
        this.f_19804_.m_135372_(DATA_LINEAR_DAMPING, 0.1F);
        this.f_19804_.m_135372_(DATA_ANGULAR_DAMPING, 0.2F);
        this.f_19804_.m_135372_(DATA_ROTATION_W, 1.0F);
        this.f_19804_.m_135372_(DATA_ROTATION_X, 0.0F);
        this.f_19804_.m_135372_(DATA_ROTATION_Y, 0.0F);
        this.f_19804_.m_135372_(DATA_ROTATION_Z, 0.0F);
    }


    @Override
    public UUID getPhysicsId() {
        return physicsId;
    }

    @Override
    public Vector3f getPosition() {
        // Builds a fresh vector from m_20185_, m_20186_ and m_20189_ narrowed to float, so a
        // caller that mutates it does not move the entity.
        return new Vector3f((float)this.m_20185_(), (float)this.m_20186_(), (float)this.m_20189_());
    }

    /**
     * Builds the body once and hands back the cached one on repeat calls; when m_5776_ is true it
     * logs and returns null, so no body is created there.
     */
    @Override
    public RigidBody createRigidBody() {
        if (this.rigidBody != null) {
            XBullet.LOGGER.warn("createRigidBody called but rigidBody already exists for ID: {}", this.physicsId);
            return this.rigidBody;
        }
        if (this.m_9236_().m_5776_()) {
            XBullet.LOGGER.error("Attempted to create RigidBody on client side for ID: {}", this.physicsId);
            return null;
        }

        // A subclass that returns null still gets a body, using a sphere of radius 0.5.
        this.collisionShape = createCollisionShape();
        if (this.collisionShape == null) {
            XBullet.LOGGER.error("Failed to create RigidBody for {}: createCollisionShape() returned null. Using default sphere.", this.m_19879_());
            this.collisionShape = new SphereShape(0.5f);
        }

        // In Bullet a mass of 0 makes the body static, so inertia stays zero; a positive mass
        // takes its inertia from the shape.
        float mass = getMass();
        Vector3f localInertia = new Vector3f(0, 0, 0);
        if (mass > 0) {
            this.collisionShape.calculateLocalInertia(mass, localInertia);
        } else {
            XBullet.LOGGER.warn("PhysicsObject {} has mass 0, inertia calculation skipped. Ensure this is intended.", this.m_19879_());
        }

        Transform initialTransform = new Transform();
        initialTransform.setIdentity();
        initialTransform.origin.set((float)this.m_20185_(), (float)this.m_20186_(), (float)this.m_20189_());

        // Pitch maps to the X rotation and the negated yaw to Y. The negation is undone in
        // updateEntityStateFromPhysics, so an entity yaw of -90 becomes a physics yaw of 90 and
        // reads back as -90.
        initialTransform.setRotation(convertEulerToQuaternion(this.m_146909_(), -this.m_146908_(), 0F));

        // Kept in a field because updateEntityStateFromPhysics reads the transform from this
        // motion state rather than from the body.
        this.motionState = new DefaultMotionState(initialTransform);
        RigidBodyConstructionInfo rbInfo = new RigidBodyConstructionInfo(mass, this.motionState, this.collisionShape, localInertia);

        // Copies the synced property values, which the setters have already clamped, into the
        // construction info.
        rbInfo.friction = this.getFriction();
        rbInfo.restitution = this.getRestitution();
        rbInfo.linearDamping = this.getLinearDamping();
        rbInfo.angularDamping = this.getAngularDamping();

        this.rigidBody = new RigidBody(rbInfo);

        // Continuous collision detection starts once the body moves more than 0.05 in a step,
        // which keeps small or fast bodies from passing through thin geometry.
        this.rigidBody.setCcdMotionThreshold(0.05f);

        // Size the CCD sphere from the shape's extent in its own frame
        Vector3f aabbMin = new Vector3f();
        Vector3f aabbMax = new Vector3f();
        Transform unitTransform = new Transform();
        unitTransform.setIdentity();
        this.collisionShape.getAabb(unitTransform, aabbMin, aabbMax);
        float maxDimension = Math.max(aabbMax.x - aabbMin.x, Math.max(aabbMax.y - aabbMin.y, aabbMax.z - aabbMin.z));
        // For the 0.5 half-extent box the AABB spans about 1.0 on each axis, which gives a swept
        // sphere radius of about 0.4.
        this.rigidBody.setCcdSweptSphereRadius(maxDimension * 0.4f);

        XBullet.LOGGER.debug("RigidBody created for ID: {}", this.physicsId);
        return this.rigidBody;
    }

    protected abstract CollisionShape createCollisionShape();

    /**
     * Runs the physics bridge only on the server. Without a physics world it drops any body and
     * stops; otherwise it initialises once while m_213877_ is false and then syncs state from the
     * body on each tick.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!this.m_9236_().m_5776_()) {
            PhysicsWorld world = XBullet.getServerPhysicsWorld();
            if (world == null) {
                if (this.rigidBody != null) {
                    removePhysics();
                }
                return;
            }

            if (!this.physicsInitialized && !this.m_213877_()) {
                initPhysics(world);
            }

            if (this.physicsInitialized && this.rigidBody != null) {
                updateEntityStateFromPhysics();
            }
        }
    }

    /**
     * Repeats the tick guards, so a second call does nothing. The entity is added to the world and
     * its body is looked up by the same physicsId. physicsInitialized becomes true only when that
     * lookup succeeds, so a null result leaves it false and the next tick tries again.
     */
    private void initPhysics(PhysicsWorld world) {
        if (this.physicsInitialized || this.m_9236_().m_5776_() || this.m_213877_()) return;

        try {
            world.addObject(this);
            RigidBody rb = world.getRigidBody(this.physicsId);
            if (rb != null) {
                WorldCollisionManager.registerPhysicsObjectWithBody(this, rb);
                // activate(true) wakes the body so the simulation moves it right away.
                rb.activate(true);
                this.physicsInitialized = true;
                XBullet.LOGGER.debug("Physics initialized successfully for entity ID: {}, Object ID: {}", this.m_19879_(), this.physicsId);
            } else {
                XBullet.LOGGER.error("Physics initialization failed for entity ID: {} - RigidBody is null after attempting to add.", this.m_19879_());
            }
        } catch (Exception e) {
            XBullet.LOGGER.error("Exception during physics initialization for entity ID {}: {}", this.m_19879_(), e.getMessage(), e);
            // removePhysics acts only when physicsInitialized is true, so a failure before the
            // flag is set leaves the entity to retry on a later tick.
            removePhysics();
        }
    }

    /**
     * Unregisters from WorldCollisionManager before removing the entity from the world. It clears
     * the body, motion state and flag even when removal throws or the world is gone, so the next
     * initialisation starts fresh. It returns at once if physics was never initialised.
     */
    private void removePhysics() {
        if (!this.physicsInitialized || this.m_9236_().m_5776_()) return;

        PhysicsWorld world = XBullet.getServerPhysicsWorld();
        if (world != null && this.rigidBody != null) {
            try {
                WorldCollisionManager.unregisterPhysicsObjectWithBody(this, this.rigidBody);
                world.removeObject(this);
            } catch (Exception e) {
                XBullet.LOGGER.error("Error removing physics body for {}: {}", this.physicsId, e.getMessage(), e);
            }
        } else if (world == null && this.rigidBody != null) {
            XBullet.LOGGER.warn("Attempting to remove physics for {} but PhysicsWorld is null (server stopping?).", this.physicsId);
        }

        this.rigidBody = null;
        this.motionState = null;
        this.physicsInitialized = false;
    }

    /**
     * Pulls the simulated transform onto the entity. A NaN or infinite transform discards the
     * entity, which routes through m_142687_ and removePhysics.
     */
    private void updateEntityStateFromPhysics() {
        if (this.rigidBody == null || this.motionState == null || this.m_9236_().m_5776_()) return;

        try {
            Transform physicsTrans = new Transform();
            motionState.getWorldTransform(physicsTrans);

            if (!isValid(physicsTrans)) {
                XBullet.LOGGER.error("Invalid transform detected in physics update for {}. Resetting or removing.", this.physicsId);
                this.m_142687_(Entity.RemovalReason.DISCARDED);
                return;
            }

            double newX = physicsTrans.origin.x;
            double newY = physicsTrans.origin.y;
            double newZ = physicsTrans.origin.z;
            // Position is rewritten only when some axis moves by more than 1e-5, so a resting body
            // does not call m_6034_ on every tick.
            double threshold = 1e-5;
            if (Math.abs(newX - this.m_20185_()) > threshold || Math.abs(newY - this.m_20186_()) > threshold || Math.abs(newZ - this.m_20189_()) > threshold) {
                this.m_6034_(newX, newY, newZ);
            }

            Quat4f rotation = new Quat4f();
            physicsTrans.getRotation(rotation);
            // Normalising first keeps the synced quaternion at unit length for clients and for the
            // angle extraction below.
            rotation.normalize();
            this.f_19804_.m_135381_(DATA_ROTATION_W, rotation.w);
            this.f_19804_.m_135381_(DATA_ROTATION_X, rotation.x);
            this.f_19804_.m_135381_(DATA_ROTATION_Y, rotation.y);
            this.f_19804_.m_135381_(DATA_ROTATION_Z, rotation.z);

            // Index 0 is yaw and index 1 is pitch, both in degrees; roll (index 2) has no entity
            // field and is dropped.
            float[] anglesDegrees = extractEulerAnglesFromQuat(rotation);
            // Minecraft's yaw runs opposite to the physics yaw
            float mcYaw = -anglesDegrees[0];

            float mcPitch = anglesDegrees[1];

            this.m_146922_(mcYaw);
            this.m_146926_(mcPitch);

            Vector3f linearVel = new Vector3f();
            this.rigidBody.getLinearVelocity(linearVel);
            // The body's linear velocity becomes the entity's motion through m_20334_.
            this.m_20334_(linearVel.x, linearVel.y, linearVel.z);

        } catch (Exception e) {
            // A failed sync is logged and skipped, and the next tick tries again.
            XBullet.LOGGER.error("Exception during entity state update from physics for {}: {}", this.physicsId, e.getMessage(), e);
        }
    }

    /**
     * Rejects a null transform, and any NaN or infinite value in the origin or in any of the 16
     * entries of its 4×4 matrix form.
     */
    private boolean isValid(Transform t) {
        if (t == null || t.origin == null || t.basis == null) return false;
        Vector3f origin = t.origin;
        Matrix4f matrix = new Matrix4f();
        t.getMatrix(matrix);

        if (Float.isNaN(origin.x) || Float.isNaN(origin.y) || Float.isNaN(origin.z) ||
                Float.isInfinite(origin.x) || Float.isInfinite(origin.y) || Float.isInfinite(origin.z)) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                float element = matrix.getElement(i, j);
                if (Float.isNaN(element) || Float.isInfinite(element)) {
                    return false;
                }
            }
        }
        return true;
    }

    public float getMass() { return this.f_19804_.m_135370_(DATA_MASS); }
    public void setMass(float mass) {
        // Negative masses become 0, so setMass(-3) stores 0 and makes the body static. The live
        // body is updated only after initPhysics has succeeded, with inertia recomputed from the
        // shape.
        mass = Math.max(0f, mass);
        this.f_19804_.m_135381_(DATA_MASS, mass);
        if (!this.m_9236_().m_5776_() && this.rigidBody != null && this.physicsInitialized) {
            Vector3f inertia = new Vector3f(0, 0, 0);
            if (mass > 0 && this.collisionShape != null) {
                this.collisionShape.calculateLocalInertia(mass, inertia);
            }
            this.rigidBody.setMassProps(mass, inertia);
            // updateInertiaTensor refreshes the world-space inertia after setMassProps changes the
            // local one.
            this.rigidBody.updateInertiaTensor();
            this.rigidBody.activate(true);
        }
    }

    public float getFriction() { return this.f_19804_.m_135370_(DATA_FRICTION); }
    public void setFriction(float friction) {
        friction = Math.max(0f, friction);
        this.f_19804_.m_135381_(DATA_FRICTION, friction);
        // Unlike setMass, this pushes the value to any existing body without waiting for
        // physicsInitialized; the remaining setters follow the same rule.
        if (!this.m_9236_().m_5776_() && this.rigidBody != null) {
            this.rigidBody.setFriction(friction);
            this.rigidBody.activate(true);
        }
    }

    public float getRestitution() { return this.f_19804_.m_135370_(DATA_RESTITUTION); }
    public void setRestitution(float restitution) {
        // Clamped to 0..1, so BoxPhysicsEntity's 5.0 is stored and used as 1.0.
        restitution = Math.max(0f, Math.min(1f, restitution));
        this.f_19804_.m_135381_(DATA_RESTITUTION, restitution);
        if (!this.m_9236_().m_5776_() && this.rigidBody != null) {
            this.rigidBody.setRestitution(restitution);
            this.rigidBody.activate(true);
        }
    }

    public float getLinearDamping() { return this.f_19804_.m_135370_(DATA_LINEAR_DAMPING); }
    public void setLinearDamping(float damping) {
        damping = Math.max(0f, damping);
        this.f_19804_.m_135381_(DATA_LINEAR_DAMPING, damping);
        if (!this.m_9236_().m_5776_() && this.rigidBody != null) {
            // setDamping takes both values, so the other one is read back from synced data, which
            // already holds its current value.
            this.rigidBody.setDamping(damping, getAngularDamping());
            this.rigidBody.activate(true);
        }
    }

    public float getAngularDamping() { return this.f_19804_.m_135370_(DATA_ANGULAR_DAMPING); }
    public void setAngularDamping(float damping) {
        damping = Math.max(0f, damping);
        this.f_19804_.m_135381_(DATA_ANGULAR_DAMPING, damping);
        if (!this.m_9236_().m_5776_() && this.rigidBody != null) {
            this.rigidBody.setDamping(getLinearDamping(), damping);
            this.rigidBody.activate(true);
        }
    }

    /**
     * Clients have no body, so they read orientation from here; the Quat4f constructor takes X, Y,
     * Z, W.
     */
    public Quat4f getPhysicsRotation() {
        return new Quat4f(
                this.f_19804_.m_135370_(DATA_ROTATION_X),
                this.f_19804_.m_135370_(DATA_ROTATION_Y),
                this.f_19804_.m_135370_(DATA_ROTATION_Z),
                this.f_19804_.m_135370_(DATA_ROTATION_W)
        );
    }

    /**
     * Force is applied only on the server with an initialised body, and the body is woken first so
     * a sleeping body responds. On the client the call just logs, and on a server without a body
     * it does nothing.
     */
    public void applyCentralForce(Vector3f force) {
        if (!this.m_9236_().m_5776_() && rigidBody != null && physicsInitialized) {
            rigidBody.activate(true);
            rigidBody.applyCentralForce(force);
        } else if (this.m_9236_().m_5776_()) {
            XBullet.LOGGER.warn("Attempted to call applyCentralForce on client!");
        }
    }
    /**
     * Same guards as applyCentralForce; the impulse changes velocity at once instead of over a
     * step.
     */
    public void applyCentralImpulse(Vector3f impulse) {
        if (!this.m_9236_().m_5776_() && rigidBody != null && physicsInitialized) {
            rigidBody.activate(true);
            rigidBody.applyCentralImpulse(impulse);
        } else if (this.m_9236_().m_5776_()) {
            XBullet.LOGGER.warn("Attempted to call applyCentralImpulse on client!");
        }
    }
    /**
     * relPos is the point of application relative to the body's centre of mass, so an off-centre
     * impulse also adds spin.
     */
    public void applyImpulse(Vector3f impulse, Vector3f relPos) {
        if (!this.m_9236_().m_5776_() && rigidBody != null && physicsInitialized) {
            rigidBody.activate(true);
            rigidBody.applyImpulse(impulse, relPos);
        } else if (this.m_9236_().m_5776_()) {
            XBullet.LOGGER.warn("Attempted to call applyImpulse on client!");
        }
    }
    /**
     * Same guards; the torque impulse changes angular velocity directly.
     */
    public void applyTorqueImpulse(Vector3f torque) {
        if (!this.m_9236_().m_5776_() && rigidBody != null && physicsInitialized) {
            rigidBody.activate(true);
            rigidBody.applyTorqueImpulse(torque);
        } else if (this.m_9236_().m_5776_()) {
            XBullet.LOGGER.warn("Attempted to call applyTorqueImpulse on client!");
        }
    }


    /**
     * Physics is torn down before super.m_142687_ runs. Because removePhysics clears
     * physicsInitialized, whichever of this method and onRemovedFromWorld runs second does
     * nothing.
     */
    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        if (!this.m_9236_().m_5776_() && this.physicsInitialized) {
            XBullet.LOGGER.debug("Removing entity {} ({}), cleaning up physics...", this.m_19879_(), this.physicsId);
            removePhysics();
        }
        super.m_142687_(reason);
    }

    @Override
    public void onRemovedFromWorld() {
        // Also reached when the entity's chunk unloads, which does not go through m_142687_
        if (!this.m_9236_().m_5776_() && this.physicsInitialized) {
            removePhysics();
        }
        super.onRemovedFromWorld();
    }

    /**
     * Loads the physics id and the five properties. An id that is missing or is not a valid UUID
     * is replaced with a random one. Each property that is found goes through its setter, so a
     * stored restitution of 2.5 loads as 1.0.
     */
    @Override
    protected void m_7378_(CompoundTag compound) {
        if (compound.m_128425_("PhysicsId", 8)) {
            try {
                this.physicsId = UUID.fromString(compound.m_128461_("PhysicsId"));
            } catch (IllegalArgumentException e) {
                XBullet.LOGGER.error("Failed to parse PhysicsId from NBT for entity {}, generating new ID.", this.m_19879_());
                this.physicsId = UUID.randomUUID();
            }
        } else {
            this.physicsId = UUID.randomUUID();
            XBullet.LOGGER.warn("No PhysicsId found in NBT for entity {}, generating new ID.", this.m_19879_());
        }

        // Properties absent from the tag keep their current synced values.
        if (compound.m_128425_("Mass", 99)) setMass(compound.m_128457_("Mass"));
        if (compound.m_128425_("Friction", 99)) setFriction(compound.m_128457_("Friction"));
        if (compound.m_128425_("Restitution", 99)) setRestitution(compound.m_128457_("Restitution"));
        if (compound.m_128425_("LinearDamping", 99)) setLinearDamping(compound.m_128457_("LinearDamping"));
        if (compound.m_128425_("AngularDamping", 99)) setAngularDamping(compound.m_128457_("AngularDamping"));
    }

    /**
     * Writes the id as a string and the five properties as floats; the rotation slots are not
     * written here.
     */
    @Override
    protected void m_7380_(CompoundTag compound) {
        compound.m_128359_("PhysicsId", this.physicsId.toString());
        compound.m_128350_("Mass", getMass());
        compound.m_128350_("Friction", getFriction());
        compound.m_128350_("Restitution", getRestitution());
        compound.m_128350_("LinearDamping", getLinearDamping());
        compound.m_128350_("AngularDamping", getAngularDamping());
    }

    /**
     * Uses Forge's spawning packet so that clients create a matching entity.
     */
    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Half-angle conversion with pitch about X, yaw about Y and roll about Z, all in degrees. For
     * pitch 0, yaw 90, roll 0: cy = sy = 0.7071, cp = cr = 1 and sp = sr = 0, giving w = y =
     * 0.7071 and x = z = 0, a 90-degree turn about Y.
     */
    private Quat4f convertEulerToQuaternion(float pitch, float yaw, float roll) {
        float cy = (float) Math.cos(Math.toRadians(yaw * 0.5));
        float sy = (float) Math.sin(Math.toRadians(yaw * 0.5));
        float cp = (float) Math.cos(Math.toRadians(pitch * 0.5));
        float sp = (float) Math.sin(Math.toRadians(pitch * 0.5));
        float cr = (float) Math.cos(Math.toRadians(roll * 0.5));
        float sr = (float) Math.sin(Math.toRadians(roll * 0.5));

        Quat4f q = new Quat4f();
        q.w = cy * cp * cr + sy * sp * sr;
        q.x = cy * sp * cr + sy * cp * sr;
        q.y = sy * cp * cr - cy * sp * sr;
        q.z = cy * cp * sr - sy * sp * cr;
        q.normalize();
        return q;
    }

    /**
     * Inverts convertEulerToQuaternion and returns {yaw, pitch, roll} in degrees, normalising the
     * passed quaternion in place. For the quaternion above, sinp is 0, so pitch is 0, and
     * atan2(1.0, 0.0) gives a yaw of 90.
     */
    private float[] extractEulerAnglesFromQuat(Quat4f q) {
        float[] euler = new float[3];

        q.normalize();

        double sinp = 2.0 * (q.w * q.x - q.y * q.z);
        // Rounding can push sinp just past ±1, where asin would return NaN, so pitch is pinned to
        // ±90 degrees instead.
        if (Math.abs(sinp) >= 1) {
            euler[1] = (float) Math.copySign(Math.PI / 2, sinp);
        } else {
            euler[1] = (float) Math.asin(sinp);
        }

        double siny_cosp = 2.0 * (q.w * q.y + q.z * q.x);
        double cosy_cosp = 1.0 - 2.0 * (q.x * q.x + q.y * q.y);

        // At ±90 degrees of pitch, yaw and roll turn about the same axis. These branches compute
        // yaw with the same expression as the general case and fix roll at 0.
        if (Math.abs(euler[1] - Math.PI / 2) < 1e-6) {
            euler[0] = (float) Math.atan2(2.0f * (q.y * q.w + q.x * q.z), 1.0f - 2.0f * (q.x * q.x + q.y * q.y));
            euler[2] = 0;
        } else if (Math.abs(euler[1] + Math.PI / 2) < 1e-6) {
            euler[0] = (float) Math.atan2(2.0f * (q.y * q.w + q.x * q.z), 1.0f - 2.0f * (q.x * q.x + q.y * q.y));
            euler[2] = 0;
        } else {
            euler[0] = (float) Math.atan2(siny_cosp, cosy_cosp);
            euler[2] = (float) Math.atan2(2.0 * (q.w * q.z - q.x * q.y), 1.0 - 2.0 * (q.x * q.x + q.z * q.z));
        }

        euler[0] = (float) Math.toDegrees(euler[0]);
        euler[1] = (float) Math.toDegrees(euler[1]);
        euler[2] = (float) Math.toDegrees(euler[2]);

        return euler;
    }

    /**
     * Returns false for every PhysicsEntity unless a subclass overrides it.
     */
    @Override
    public boolean m_6094_() {
        return false;
    }
}
