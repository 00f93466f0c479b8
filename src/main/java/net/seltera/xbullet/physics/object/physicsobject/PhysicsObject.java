/*
 * Base for a simulated object whose Bullet rigid body lives in PhysicsWorld, while the main thread
 * keeps its own copy of pose, material values and last velocities. createRigidBody builds the body
 * from a subclass shape and initializePhysics queues it for adding; confirmPhysicsInitialized must
 * then be called before serverTick does any work. Each tick serverTick pulls transform, velocities
 * and active flag from PhysicsWorld, stores them, may queue a sleep or wake command, and moves any
 * rider. State goes to and from NBT through saveToNbt, loadFromNbtInternal and
 * applyPostLoadPhysicsState, and changes to the live body go to the physics thread as queued
 * commands or execute tasks.
 */
package net.seltera.xbullet.physics.object.physicsobject;

import com.jme3.bounding.BoundingBox;
import com.jme3.bullet.collision.PhysicsRayTestResult;
import com.jme3.bullet.collision.shapes.BoxCollisionShape;
import com.jme3.bullet.collision.shapes.CollisionShape;
import com.jme3.bullet.objects.PhysicsRigidBody;
import com.jme3.math.Matrix3f;
import com.jme3.math.Quaternion;
import com.jme3.math.Transform;
import com.jme3.math.Vector3f;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.init.PhysicsWorld;
import net.seltera.xbullet.physics.init.commands.AddDynamicObjectCommand;
import net.seltera.xbullet.physics.init.commands.RemoveDynamicObjectCommand;
import net.seltera.xbullet.physics.init.commands.SetPostLoadStateCommand;
import net.seltera.xbullet.physics.init.commands.SetRigidBodyActiveCommand;
import net.seltera.xbullet.physics.object.physicsobject.manager.PhysicsObjectManager;
import net.seltera.xbullet.physics.object.physicsobject.properties.IPhysicsProperties;
import net.seltera.xbullet.physics.object.physicsobject.properties.PhysicsObjectCreationData;
import net.seltera.xbullet.physics.object.physicsobject.riding.packet.PlayerPhysicsInputPacket;
import net.seltera.xbullet.physics.object.physicsobject.util.PhysicsRayTestUtils;

/**
 * Subclasses supply the collision shape and client renderer and may override the save hooks, the
 * click handlers and the collision margin; the rest of the lifecycle stays in this class.
 */
public abstract class PhysicsObject implements IPhysicsObject {

    private final UUID physicsId;
    protected final Level level;
    protected final String objectTypeIdentifier;
    /**
     * Shared with the physics thread through queued commands; set by createRigidBody and set to
     * null by the removal fallbacks and failure paths, so readers must check for null.
     */
    public transient PhysicsRigidBody rigidBody;
    /**
     * Built lazily by createRigidBody or getCollisionShape and reused by both, so the body and
     * later queries see the same shape instance.
     */
    protected transient CollisionShape collisionShape;
    /**
     * Stays false until confirmPhysicsInitialized; serverTick and applyPostLoadPhysicsState do
     * nothing while it is false.
     */
    public transient boolean physicsInitialized = false;
    /**
     * Main-thread view of the body's pose; updateStateFromPhysicsThread replaces it with a clone
     * on each sync, and the getters hand out copies so callers cannot change it.
     */
    protected Transform currentTransform = new Transform();
    protected float mass;
    protected float friction;
    protected float restitution;
    protected float linearDamping;
    protected float angularDamping;
    protected boolean isRemoved = false;
    /**
     * Counts consecutive checkAndForceSleep calls with both speeds under the thresholds below;
     * reset whenever the object moves or the check is skipped.
     */
    protected transient int ticksBelowSleepThreshold = 0;
    protected static final int TICKS_TO_FORCE_SLEEP = 10;
    /**
     * Thresholds are squared speeds: 0.000025 is 0.005 squared and 0.0025000002 is about 0.05
     * squared, so linear speed under 0.005 and angular speed under about 0.05 count as still.
     */
    protected static final float FORCE_SLEEP_LINEAR_VEL_SQ = 0.000025f;
    protected static final float FORCE_SLEEP_ANGULAR_VEL_SQ = 0.0025000002f;

    /**
     * Fallbacks used by loadFromNbtInternal for any material key missing from the tag.
     */
    public static final float DEFAULT_MASS = 1.0f;
    public static final float DEFAULT_FRICTION = 0.5f;
    public static final float DEFAULT_RESTITUTION = 0.0f;
    public static final float DEFAULT_LINEAR_DAMPING = 0.1f;
    public static final float DEFAULT_ANGULAR_DAMPING = 0.1f;

    /**
     * Velocities last copied from PhysicsWorld or NBT; read by checkAndForceSleep and written into
     * saved NBT as linVel and angVel.
     */
    protected transient Vector3f lastSyncedLinearVel = new Vector3f(0,0,0);
    protected transient Vector3f lastSyncedAngularVel = new Vector3f(0,0,0);

    /**
     * Copies identity and material values from the creation data; no body or shape is built here,
     * so physics setup happens later through createRigidBody and initializePhysics.
     */
    protected PhysicsObject(PhysicsObjectCreationData creationData, @Nullable CompoundTag initialNbt) {
        this.physicsId = creationData.getId();
        this.level = creationData.getLevel();
        this.objectTypeIdentifier = creationData.getObjectTypeIdentifier();
        this.currentTransform = creationData.getTransform();
        this.mass = creationData.getMass();
        this.friction = creationData.getFriction();
        this.restitution = creationData.getRestitution();
        this.linearDamping = creationData.getLinearDamping();
        this.angularDamping = creationData.getAngularDamping();
        this.collisionShape = null;
    }

    /**
     * Idempotent; a second call leaves the flag true and does nothing else.
     */
    public void confirmPhysicsInitialized() {
        if (!this.physicsInitialized) {
            this.physicsInitialized = true;
        }
    }

    @Override
    public UUID getPhysicsId() { return physicsId; }
    @Override
    public Vector3f getPosition() { return new Vector3f(currentTransform.getTranslation()); }
    @Override
    public Transform getCurrentTransform() { return currentTransform.clone(); }
    @Override
    public String getObjectTypeIdentifier() { return objectTypeIdentifier; }
    @Override
    public PhysicsRigidBody getRigidBody() { return rigidBody; }
    /**
     * Returns the stored vector itself; each sync assigns a new vector rather than changing this
     * one.
     */
    public Vector3f getLastSyncedLinearVel() { return lastSyncedLinearVel; }
    public Vector3f getLastSyncedAngularVel() { return lastSyncedAngularVel; }

    @Override
    public boolean isRemoved() {
        return isRemoved;
    }

    @Override
    public boolean isPhysicsInitialized() { return physicsInitialized; }

    @Override
    public void markRemoved() {
        if (!this.isRemoved) {
            this.isRemoved = true;
        }
    }

    @Override
    public Level getLevel() { return level; }

    public abstract Renderer createClientRenderer();
    public float getMass() { return mass; }
    public float getFriction() { return friction; }
    public float getRestitution() { return restitution; }
    public float getLinearDamping() { return linearDamping; }
    public float getAngularDamping() { return angularDamping; }
    protected abstract CollisionShape createCollisionShapeInternal();

    /**
     * Returns the existing body if there is one, so repeated calls never build a second body.
     * Otherwise it makes sure a shape exists, applies the collision margin, repairs a bad pose,
     * then builds a dynamic, non-kinematic body at the stored pose with the stored material
     * values. Any exception during construction is logged and null is returned, which
     * initializePhysics treats as failure.
     */
    @Override
    public PhysicsRigidBody createRigidBody() {
        if (this.rigidBody != null) {
            XBullet.LOGGER.warn("PhysicsRigidBody for {} already exists, returning existing instance.", physicsId);
            return this.rigidBody;
        }

        if (this.collisionShape == null) {
            this.collisionShape = createCollisionShapeInternal();
            if (this.collisionShape == null) {
                // Fallback shape is a box with half extents 0.5, one unit on each side.
                XBullet.LOGGER.error("createCollisionShapeInternal() returned null during PhysicsRigidBody creation for {}. Using default BoxCollisionShape.", physicsId);
                this.collisionShape = new BoxCollisionShape(0.5f,0.5f,0.5f);
            }
        }

        // Applied on every creation, including to a shape first built by getCollisionShape, so the
        // body always uses getDefaultCollisionMargin.
        this.collisionShape.setMargin(getDefaultCollisionMargin());

        // A NaN or infinite component would put the body at an unusable pose, so the pose is reset
        // to identity before the body copies it.
        if (this.currentTransform == null || !isValid(this.currentTransform)) {
            XBullet.LOGGER.warn("PhysicsObject {} had invalid currentTransform at PhysicsRigidBody creation. Resetting to identity.", physicsId);
            this.currentTransform = new Transform();
            this.currentTransform.loadIdentity();
        }

        try {
            this.rigidBody = new PhysicsRigidBody(this.collisionShape, getMass());
            this.rigidBody.setFriction(getFriction());
            this.rigidBody.setRestitution(getRestitution());
            this.rigidBody.setLinearDamping(getLinearDamping());
            this.rigidBody.setAngularDamping(getAngularDamping());
            // Puts the body in the dynamic collision group and mask, as opposed to the static
            // group that AddTerrainBodyCommand gives terrain bodies.
            this.rigidBody.setCollisionGroup(PhysicsWorld.COLLIDE_GROUP_DYNAMIC);
            this.rigidBody.setCollideWithGroups(PhysicsWorld.COLLIDE_MASK_DYNAMIC);
            this.rigidBody.setKinematic(false);
            this.rigidBody.setPhysicsLocation(this.currentTransform.getTranslation());
            this.rigidBody.setPhysicsRotation(this.currentTransform.getRotation());
            // CCD is sized from the shape, so it runs after the shape and margin are set.
            configureCcd(this.rigidBody, this.collisionShape);

            // Lets collision and ray results that return this body be mapped back to this object.
            this.rigidBody.setUserObject(this);
            XBullet.LOGGER.debug("Created PhysicsRigidBody for {}", physicsId);

        } catch (Exception e) {
            XBullet.LOGGER.error("Failed to create PhysicsRigidBody for object {}: {}", physicsId, e.getMessage(), e);
            this.rigidBody = null;
        }
        return this.rigidBody;
    }

    /**
     * Stores a snapshot pulled from PhysicsWorld by serverTick. A non-finite transform marks the
     * object removed and stops before velocities are stored; a null transform keeps the old pose
     * but still copies any non-null velocities. Values are cloned so the source objects are not
     * shared.
     */
    public void updateStateFromPhysicsThread(Transform syncedTransform, Vector3f syncedLinearVel, Vector3f syncedAngularVel, boolean isActive) {
        // Skipped once removed and whenever level.m_5776_() is true.
        if (isRemoved || level.m_5776_()) return;

        if (syncedTransform != null) {
            if (!isValid(syncedTransform)) {
                XBullet.LOGGER.warn("Invalid synced transform received for {}. Marking removed. Transform: {}", physicsId, syncedTransform);
                markRemoved();
                return;
            }
            this.currentTransform = syncedTransform.clone();
        } else {
            XBullet.LOGGER.warn("Null synced transform received for {} during state update.", physicsId);
        }
        if (syncedLinearVel != null) this.lastSyncedLinearVel = syncedLinearVel.clone();
        if (syncedAngularVel != null) this.lastSyncedAngularVel = syncedAngularVel.clone();
    }

    /**
     * Builds the body if needed and queues an AddDynamicObjectCommand; it does not set
     * physicsInitialized, which waits for confirmPhysicsInitialized. The command goes to
     * PhysicsWorld.getInstance(), while the world passed in is used only for the null and running
     * checks.
     */
    @Override
    public void initializePhysics(PhysicsWorld physicsWorld) {
        if (physicsInitialized || isRemoved || level.m_5776_() || physicsWorld == null || !physicsWorld.isRunning()) {
            // Of all the early-return reasons, only a stopped world while the object is otherwise
            // ready is logged.
            if (physicsWorld != null && !physicsWorld.isRunning() && !physicsInitialized && !isRemoved && !level.m_5776_()) {
                XBullet.LOGGER.warn("Attempted to initialize physics for {} but PhysicsWorld is not running.", physicsId);
            }
            return;
        }

        try {
            if (this.rigidBody == null) {
                createRigidBody();
            }

            if (this.rigidBody != null) {
                AddDynamicObjectCommand.queue(PhysicsWorld.getInstance(), this);
                XBullet.LOGGER.debug("Physics successfully queued for initialization for object: {}", physicsId);
            } else {
                // A null body means createRigidBody failed, so the object is marked removed rather
                // than left waiting for initialization.
                XBullet.LOGGER.error("Failed to create PhysicsRigidBody during initialization queuing for object {}. Marking removed.", physicsId);
                markRemoved();
            }
        } catch (Exception e) {
            // Any failure while queuing marks the object removed and drops the body reference.
            XBullet.LOGGER.error("Critical error during physics initialization queuing for object {}. Attempting cleanup.", physicsId, e);
            markRemoved();
            if (this.rigidBody != null) {
            }
            this.rigidBody = null;
        }
    }

    /**
     * Override to change the shape margin applied in createRigidBody.
     */
    protected float getDefaultCollisionMargin() { return 0.001f; }

    /**
     * Sizes continuous collision detection from the largest side of the shape's box at identity
     * pose: the swept sphere radius is 40 percent of it but at least 0.05, and the motion
     * threshold is 10 percent. A box 1 unit wide gives radius 0.4 and threshold 0.1; a side of 0.1
     * gives radius 0.05 (the floor, since 0.04 is smaller) and threshold 0.01. If the box cannot
     * be computed, fixed values 0.01 and 0.2 are used.
     */
    protected void configureCcd(PhysicsRigidBody body, CollisionShape shape) {
        Vector3f minAabb = new Vector3f();
        Vector3f maxAabb = new Vector3f();
        try {
            BoundingBox bb = new BoundingBox();
            Transform identityTransform = new Transform();
            shape.boundingBox(identityTransform.getTranslation(), identityTransform.getRotation().toRotationMatrix(), bb);
            bb.getMin(minAabb);
            bb.getMax(maxAabb);
            float maxExtent = Math.max(maxAabb.x - minAabb.x, Math.max(maxAabb.y - minAabb.y, maxAabb.z - minAabb.z));
            body.setCcdSweptSphereRadius(Math.max(0.05f, maxExtent * 0.4f));
            body.setCcdMotionThreshold(maxExtent * 0.1f);
        } catch (Exception e) {
            XBullet.LOGGER.error("Failed to configure CCD for object {}", physicsId, e);
            body.setCcdMotionThreshold(0.01f);
            body.setCcdSweptSphereRadius(0.2f);
        }
    }

    /**
     * Returns at once when the object is already removed, bodiless and unconfirmed. With a running
     * world and a body, removal is queued as RemoveDynamicObjectCommand and the local fields are
     * left as they are; otherwise, or if queuing throws, the body reference and init flag are
     * cleared and the object is marked removed locally.
     */
    @Override
    public void removeFromPhysics(PhysicsWorld physicsWorld) {
        if (isRemoved && rigidBody == null && !physicsInitialized) {
            return;
        }

        XBullet.LOGGER.debug("MainThread: Attempting to remove physics for {}", physicsId);

        // Queuing needs a body to remove and a running world to process the command.
        if (physicsWorld != null && physicsWorld.isRunning() && rigidBody != null) {
            try {
                RemoveDynamicObjectCommand.queue(physicsWorld, this);
                XBullet.LOGGER.debug("MainThread: Queued physics removal for {}.", physicsId);
            } catch (Exception e) {
                XBullet.LOGGER.error("MainThread: Error queuing physics removal for {}. Falling back to direct cleanup.", physicsId, e);
                this.rigidBody = null;
                this.physicsInitialized = false;
                this.isRemoved = true;
            }
        } else {
            if (this.rigidBody != null) {
                XBullet.LOGGER.warn("MainThread: PhysicsWorld not running or null during removal for {}. Cannot queue remove command. RigidBody reference was NOT null locally. Setting to null.", physicsId);
            } else {
                XBullet.LOGGER.debug("MainThread: PhysicsWorld not running or null during removal for {}. RigidBody reference was already null.", physicsId);
            }
            this.rigidBody = null;
            this.physicsInitialized = false;
            this.isRemoved = true;
        }
    }

    /**
     * Rejects null and any NaN or infinite component of translation or rotation; a finite but
     * non-unit quaternion passes.
     */
    private boolean isValid(Transform t) {
        if (t == null) return false;
        Vector3f translation = t.getTranslation(); Quaternion rotation = t.getRotation();
        if (Float.isNaN(translation.x) || Float.isNaN(translation.y) || Float.isNaN(translation.z) || Float.isInfinite(translation.x) || Float.isInfinite(translation.y) || Float.isInfinite(translation.z)) return false;
        if (Float.isNaN(rotation.getX()) || Float.isNaN(rotation.getY()) || Float.isNaN(rotation.getZ()) || Float.isNaN(rotation.getW()) || Float.isInfinite(rotation.getX()) || Float.isInfinite(rotation.getY()) || Float.isInfinite(rotation.getZ()) || Float.isInfinite(rotation.getW())) return false;
        return true;
    }

    /**
     * Builds a list of float tags in argument order, used for the pos, rot, linVel, angVel and
     * mountOffset entries.
     */
    protected ListTag newFloatList(float... values) {
        ListTag list = new ListTag();
        for (float f : values) {
            list.add(FloatTag.m_128566_(f));
        }
        return list;
    }

    /**
     * Client-side drawing for one object type; createClientRenderer supplies an instance.
     */
    public abstract static class Renderer {
        public abstract void render(net.seltera.xbullet.physics.object.physicsobject.client.data.ClientPhysicsObjectData objectData, com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource bufferSource, float partialTicks, int packedLight);
    }

    /**
     * Writes physicsId, objectTypeIdentifier, pos, rot, mass, friction, restitution,
     * linearDamping, angularDamping, linVel, angVel, an optional mountOffset and RiddenBy, and
     * isActive, then calls addAdditionalSaveData last so subclasses add their own keys on top.
     * Final so the base layout read back by loadFromNbtInternal and applyPostLoadPhysicsState
     * stays fixed.
     */
    @Override
    public final CompoundTag saveToNbt(CompoundTag nbt) {
        nbt.m_128362_("physicsId", physicsId);
        nbt.m_128359_("objectTypeIdentifier", objectTypeIdentifier);

        Transform transformToSave = this.currentTransform;
        if (transformToSave == null || !isValid(transformToSave)) {
            XBullet.LOGGER.warn("PhysicsObject {} had invalid or null currentTransform during NBT save. Saving identity instead. Invalid Transform: {}", physicsId, transformToSave);
            // A new Transform is identity, so a bad pose saves as the origin with no rotation.
            transformToSave = new Transform();
        }

        Vector3f pos = transformToSave.getTranslation();
        nbt.m_128365_("pos", newFloatList(pos.x, pos.y, pos.z));
        Quaternion rot = transformToSave.getRotation();
        if (rot != null && Float.isFinite(rot.getX()) && Float.isFinite(rot.getY()) && Float.isFinite(rot.getZ()) && Float.isFinite(rot.getW())) {
            // Normalized on a copy so the stored rotation is unchanged; a quaternion (0, 0, 0, 2)
            // is saved as (0, 0, 0, 1).
            Quaternion normalizedRot = new Quaternion(rot).normalizeLocal();
            nbt.m_128365_("rot", newFloatList(normalizedRot.getX(), normalizedRot.getY(), normalizedRot.getZ(), normalizedRot.getW()));
        } else {
            XBullet.LOGGER.warn("PhysicsObject.saveToNbt: Rotation quaternion had non-finite values or was null for {}. Saving identity.", physicsId);
            nbt.m_128365_("rot", newFloatList(0f, 0f, 0f, 1f));
        }

        nbt.m_128350_("mass", mass);
        nbt.m_128350_("friction", friction);
        nbt.m_128350_("restitution", restitution);
        nbt.m_128350_("linearDamping", linearDamping);
        nbt.m_128350_("angularDamping", angularDamping);

        nbt.m_128365_("linVel", newFloatList(lastSyncedLinearVel.x, lastSyncedLinearVel.y, lastSyncedLinearVel.z));
        nbt.m_128365_("angVel", newFloatList(lastSyncedAngularVel.x, lastSyncedAngularVel.y, lastSyncedAngularVel.z));

        // The mount offset depends on the shape's bounding box, so a failure there is logged and
        // only this key is skipped.
        try {
            Vector3f mountOffset = getPassengerMountOffset();
            if (mountOffset != null && Float.isFinite(mountOffset.x) && Float.isFinite(mountOffset.y) && Float.isFinite(mountOffset.z)) {
                nbt.m_128365_("mountOffset", newFloatList(mountOffset.x, mountOffset.y, mountOffset.z));
            } else {
                XBullet.LOGGER.warn("PhysicsObject {}: Calculated mount offset was invalid ({}). Not saving 'mountOffset' tag.", physicsId, mountOffset);
            }
        } catch (Exception e) {
            XBullet.LOGGER.error("PhysicsObject {}: Failed to calculate/save mount offset.", physicsId, e);
        }

        if (this.riddenBy != null) {
            nbt.m_128362_("RiddenBy", this.riddenBy);
        }

        // The manager's recorded active state wins; when it returns null the body's own state is
        // used, and a missing body or unconfirmed physics saves false.
        Boolean isActive = PhysicsObjectManager.getInstance().isActive(physicsId);
        nbt.m_128379_("isActive", isActive != null ? isActive : (isPhysicsInitialized() && rigidBody != null && rigidBody.isActive()));

        addAdditionalSaveData(nbt);
        return nbt;
    }

    /**
     * Restores pose, material, velocities and rider from a tag written by saveToNbt, replacing
     * each missing or malformed entry with a default and logging it. Only main-thread fields
     * change; the live body is updated separately through applyPostLoadPhysicsState.
     */
    public final void loadFromNbtInternal(CompoundTag nbt) {
        if (this.currentTransform == null) {
            this.currentTransform = new Transform();
        }

        if (nbt.m_128425_("pos", 9)) {
            ListTag posList = nbt.m_128437_("pos", 5);
            // pos is used only with exactly three entries; otherwise the position is the origin.
            if (posList.size() == 3) {
                this.currentTransform.setTranslation(new Vector3f(posList.m_128775_(0), posList.m_128775_(1), posList.m_128775_(2)));
            } else {
                XBullet.LOGGER.warn("PhysicsObject {}: 'pos' tag found but size is not 3. Using default position.", physicsId);
                this.currentTransform.setTranslation(Vector3f.ZERO);
            }
        } else {
            XBullet.LOGGER.warn("PhysicsObject {}: 'pos' tag not found. Using default position.", physicsId);
            this.currentTransform.setTranslation(Vector3f.ZERO);
        }
        if (nbt.m_128425_("rot", 9)) {
            ListTag rotList = nbt.m_128437_("rot", 5);
            if (rotList.size() == 4) {
                Quaternion loadedRot = new Quaternion(rotList.m_128775_(0), rotList.m_128775_(1), rotList.m_128775_(2), rotList.m_128775_(3));
                if (!Float.isFinite(loadedRot.getX()) || !Float.isFinite(loadedRot.getY()) || !Float.isFinite(loadedRot.getZ()) || !Float.isFinite(loadedRot.getW())) {
                    XBullet.LOGGER.warn("PhysicsObject {}: Loaded 'rot' quaternion has non-finite values. Using identity rotation.", physicsId);
                    loadedRot.set(Quaternion.IDENTITY);
                } else {
                    // norm() is the squared length, so 1e-6 matches a length of 0.001; anything
                    // shorter cannot be normalized reliably and becomes identity. Longer ones are
                    // scaled to unit length, so (0, 0, 2, 0) becomes (0, 0, 1, 0).
                    float lenSq = loadedRot.norm();
                    if (lenSq > 1e-6f) {
                        loadedRot.normalizeLocal();
                    } else {
                        XBullet.LOGGER.warn("PhysicsObject {}: Loaded 'rot' quaternion has near zero length. Using identity rotation.", physicsId);
                        loadedRot.set(Quaternion.IDENTITY);
                    }
                }
                this.currentTransform.setRotation(loadedRot);
            } else {
                XBullet.LOGGER.warn("PhysicsObject {}: 'rot' tag found but size is not 4. Using default rotation.", physicsId);
                this.currentTransform.setRotation(Quaternion.IDENTITY);
            }
        } else {
            XBullet.LOGGER.warn("PhysicsObject {}: 'rot' tag not found. Using default rotation.", physicsId);
            this.currentTransform.setRotation(Quaternion.IDENTITY);
        }

        // Catches a NaN or infinite position read from the pos entries, since rotation has already
        // been checked above.
        if (!isValid(this.currentTransform)) {
            XBullet.LOGGER.error("PhysicsObject {}: Transform is invalid after loading position/rotation from NBT. Resetting to identity.", physicsId);
            this.currentTransform.loadIdentity();
        }


        // Each property falls back to its DEFAULT_ constant when its key is absent.
        this.mass = nbt.m_128441_("mass") ? nbt.m_128457_("mass") : DEFAULT_MASS;
        this.friction = nbt.m_128441_("friction") ? nbt.m_128457_("friction") : DEFAULT_FRICTION;
        this.restitution = nbt.m_128441_("restitution") ? nbt.m_128457_("restitution") : DEFAULT_RESTITUTION;
        this.linearDamping = nbt.m_128441_("linearDamping") ? nbt.m_128457_("linearDamping") : DEFAULT_LINEAR_DAMPING;
        this.angularDamping = nbt.m_128441_("angularDamping") ? nbt.m_128457_("angularDamping") : DEFAULT_ANGULAR_DAMPING;

        // Velocities are restored only from three-entry lists; anything else leaves the object at
        // rest.
        if (nbt.m_128425_("linVel", 9) && nbt.m_128437_("linVel", 5).size() == 3) {
            ListTag velList = nbt.m_128437_("linVel", 5);
            this.lastSyncedLinearVel = new Vector3f(velList.m_128775_(0), velList.m_128775_(1), velList.m_128775_(2));
        } else {
            this.lastSyncedLinearVel = new Vector3f(0,0,0);
        }
        if (nbt.m_128425_("angVel", 9) && nbt.m_128437_("angVel", 5).size() == 3) {
            ListTag velList = nbt.m_128437_("angVel", 5);
            this.lastSyncedAngularVel = new Vector3f(velList.m_128775_(0), velList.m_128775_(1), velList.m_128775_(2));
        } else {
            this.lastSyncedAngularVel = new Vector3f(0,0,0);
        }

        if (nbt.m_128441_("RiddenBy")) {
            try {
                this.riddenBy = nbt.m_128342_("RiddenBy");
                XBullet.LOGGER.debug("PhysicsObject {}: Loaded RiddenBy UUID: {}", physicsId, this.riddenBy);
            } catch (IllegalArgumentException e) {
                XBullet.LOGGER.warn("PhysicsObject {}: Failed to load RiddenBy UUID (invalid format?). Resetting riddenBy.", physicsId, e);
                this.riddenBy = null;
            }
        } else {
            this.riddenBy = null;
        }

        // When level.m_5776_() is true a loaded rider is discarded and a warning logged.
        if (this.riddenBy != null && level.m_5776_()) {
            XBullet.LOGGER.warn("PhysicsObject {}: RiddenBy UUID {} loaded on client side. This is unexpected and likely a state desync.", physicsId, this.riddenBy);
            this.riddenBy = null;
        }
        // Runs last so subclass code can rely on all base fields being set.
        readAdditionalSaveData(nbt);
    }

    /**
     * Call after the body is confirmed: reads velocities and isActive (false if absent) from the
     * same tag, updates the local copies at once so the next sleep check sees them, and queues a
     * SetPostLoadStateCommand to apply them to the body. The command goes to
     * PhysicsWorld.getInstance(); the parameter only gates the call.
     */
    public final void applyPostLoadPhysicsState(PhysicsWorld physicsWorld, CompoundTag nbt) {
        if (this.rigidBody == null || !this.physicsInitialized || physicsWorld == null) {
            XBullet.LOGGER.warn("Attempted to apply post-load state for {} but physics is not confirmed as initialized or world is null.", physicsId);
            return;
        }

        Vector3f linVel = new Vector3f(0,0,0);
        Vector3f angVel = new Vector3f(0,0,0);
        boolean isActive = false;

        if (nbt.m_128425_("linVel", 9) && nbt.m_128437_("linVel", 5).size() == 3) {
            ListTag velList = nbt.m_128437_("linVel", 5);
            linVel.set(velList.m_128775_(0), velList.m_128775_(1), velList.m_128775_(2));
        }
        if (nbt.m_128425_("angVel", 9) && nbt.m_128437_("angVel", 5).size() == 3) {
            ListTag velList = nbt.m_128437_("angVel", 5);
            angVel.set(velList.m_128775_(0), velList.m_128775_(1), velList.m_128775_(2));
        }
        isActive = nbt.m_128441_("isActive") ? nbt.m_128471_("isActive") : false;

        this.lastSyncedLinearVel = linVel.clone();
        this.lastSyncedAngularVel = angVel.clone();

        SetPostLoadStateCommand.queue(PhysicsWorld.getInstance(), physicsId, linVel, angVel, isActive);
        XBullet.LOGGER.debug("Queued post-load state for {}", physicsId);
    }

    /**
     * Subclass hooks; saveToNbt calls the first after the base keys and loadFromNbtInternal calls
     * the second after the base fields.
     */
    protected void addAdditionalSaveData(CompoundTag nbt) {}
    protected void readAdditionalSaveData(CompoundTag nbt) {}

    /**
     * Uses the velocities from the last sync. After 10 consecutive calls below both thresholds it
     * queues a deactivate and resets the counter, so a still object gets a new deactivate every 10
     * calls. Any motion resets the counter and, if PhysicsWorld reports the body inactive, queues
     * a reactivate. A linear velocity of (0.003, 0, 0) has squared length 0.000009, under
     * 0.000025, so it counts as still.
     */
    public void checkAndForceSleep(PhysicsWorld physicsWorld) {
        if (isRemoved || level.m_5776_() || physicsWorld == null || rigidBody == null) {
            ticksBelowSleepThreshold = 0;
            return;
        }

        // Put the body to sleep after it has stayed nearly still for a number of ticks
        if (lastSyncedLinearVel.lengthSquared() < FORCE_SLEEP_LINEAR_VEL_SQ && lastSyncedAngularVel.lengthSquared() < FORCE_SLEEP_ANGULAR_VEL_SQ) {
            ticksBelowSleepThreshold++;
            if (ticksBelowSleepThreshold >= TICKS_TO_FORCE_SLEEP) {
                SetRigidBodyActiveCommand.queue(PhysicsWorld.getInstance(), physicsId, false);
                ticksBelowSleepThreshold = 0;
            }
        } else {
            ticksBelowSleepThreshold = 0;
            Boolean isActive = physicsWorld.isActive(physicsId);
            // isActive is null when PhysicsWorld has no state for the id, and then no command is
            // queued.
            if (isActive != null && !isActive) {
                SetRigidBodyActiveCommand.queue(PhysicsWorld.getInstance(), physicsId, true);
                XBullet.LOGGER.trace("PhysicsObject {}: Reactivating due to non-zero synced velocity.", physicsId);
            }
        }
    }

    /**
     * Builds the shape on first request when none exists yet and the object is not removed,
     * falling back to the one-unit box if the subclass returns null. The thread name only changes
     * the log level. A removed object with no shape returns null.
     */
    @Override
    public CollisionShape getCollisionShape() {
        if (collisionShape == null && !isRemoved) {
            if (Thread.currentThread().getName().contains("XBullet-Physics-Thread")) {
                XBullet.LOGGER.warn("PhysicsThread: Recreating CollisionShape for {} in getCollisionShape. This might indicate a lifecycle issue or an unexpected call context.", this.physicsId);
            } else {
                XBullet.LOGGER.debug("MainThread: Creating CollisionShape for {} in getCollisionShape.", this.physicsId);
            }
            this.collisionShape = createCollisionShapeInternal();
            if (this.collisionShape == null) {
                XBullet.LOGGER.warn("createCollisionShapeInternal() returned null when requested by getCollisionShape for {}. Using default BoxCollisionShape.", this.physicsId);
                this.collisionShape = new BoxCollisionShape(0.5f,0.5f,0.5f);
            }
        }
        return this.collisionShape;
    }

    /**
     * Requires physicsInitialized. Reads transform, both velocities and the active flag from
     * PhysicsWorld by id; only when all four exist does it store them, run the sleep check and
     * then move any rider, in that order so the rider follows the newly stored pose. If any is
     * missing the body is taken as gone and the object is marked removed.
     */
    public void serverTick(PhysicsWorld physicsWorld) {
        if (isRemoved || level.m_5776_() || physicsWorld == null) {
            return;
        }

        if (!physicsInitialized) {
            XBullet.LOGGER.warn("PhysicsObject {}: serverTick called but physics not confirmed as initialized. This should be handled by PhysicsObjectManager.", physicsId);
            return;
        }

        Transform syncedTransform = physicsWorld.getTransform(physicsId);
        Vector3f syncedLinearVel = physicsWorld.getLinearVelocity(physicsId);
        Vector3f syncedAngularVel = physicsWorld.getAngularVelocity(physicsId);
        Boolean isActive = physicsWorld.isActive(physicsId);

        if (syncedTransform != null && syncedLinearVel != null && syncedAngularVel != null && isActive != null) {
            updateStateFromPhysicsThread(syncedTransform, syncedLinearVel, syncedAngularVel, isActive);
            checkAndForceSleep(physicsWorld);

            if (isRidden()) {
                updateRiderPosition();
            }
        } else {
            if (!isRemoved) {
                XBullet.LOGGER.warn("PhysicsObject {}: Synced state missing during server tick AFTER physics was confirmed. Physics body likely removed by physics thread. Marking object removed. Transform: {}, LinVel: {}, AngVel: {}, Active: {}",
                        physicsId, syncedTransform != null, syncedLinearVel != null, syncedAngularVel != null, isActive != null);
                markRemoved();
            }
        }
    }

    /**
     * Casts a ray of length 7.0 and handles the click only if the closest hit found for this
     * object's body has no block between the ray origin and the hit point. Inputs are copied so
     * the caller's vectors are not changed, and the work runs under this object's lock. Returns
     * the result of onRightClick or onLeftClick, and false on any rejection or exception.
     */
    public boolean tryClick(Vector3f rayOrigin, Vector3f rayDirection, Object clickSource, boolean isRightClick) {
        if(isRemoved || collisionShape == null || level.m_5776_() || rigidBody == null) return false;
        if (rayOrigin == null || rayDirection == null || clickSource == null) {
            XBullet.LOGGER.warn("PhysicsObject#{}: tryClick received null parameters", physicsId);
            return false;
        }

        final Vector3f safeOrigin = new Vector3f(rayOrigin);
        final Vector3f safeDirection = new Vector3f(rayDirection);

        if (!PhysicsRayTestUtils.isValidVector(safeOrigin) || !PhysicsRayTestUtils.isValidVector(safeDirection)) {
            XBullet.LOGGER.warn("PhysicsObject#{}: tryClick received invalid vectors", physicsId);
            return false;
        }

        synchronized (this) {
            // Checked again under the lock because the body or removed flag may have changed since
            // the first check.
            if (rigidBody == null || isRemoved) return false;

            List<PhysicsRayTestResult> hits = PhysicsRayTestUtils.safeRayTest(
                safeOrigin,
                safeDirection,
                7.0f,
                "PhysicsObject#" + physicsId
            );

            Optional<PhysicsRayTestUtils.RayHitInfo> hitInfo = PhysicsRayTestUtils.findClosestHit(hits, rigidBody, 7.0f);
            if (hitInfo.isEmpty()) return false;

            Vector3f hitPoint = hitInfo.get().calculateHitPoint(safeOrigin, safeDirection);
            if (!PhysicsRayTestUtils.isValidVector(hitPoint)) {
                XBullet.LOGGER.warn("PhysicsObject#{}: Invalid hit point calculated", physicsId);
                return false;
            }

            // A block between the ray origin and the hit point stops the click even though the ray
            // reached the body.
            if (PhysicsRayTestUtils.isBlockInTheWay(level, safeOrigin, hitPoint)) {
                return false;
            }

            try {
                return isRightClick ?
                    onRightClick(clickSource, hitPoint, safeDirection) :
                    onLeftClick(clickSource, hitPoint, safeDirection);
            } catch (Exception e) {
                XBullet.LOGGER.error("PhysicsObject#{}: Exception during click handling: {}",
                    physicsId, e.getMessage(), e);
                return false;
            }
        }
    }

    /**
     * Default handlers ignore the click and return false; tryClick returns whatever an override
     * returns.
     */
    protected boolean onRightClick(Object source, Vector3f hitPoint, Vector3f rayDir) { return false; }
    protected boolean onLeftClick(Object source, Vector3f hitPoint, Vector3f rayDir) { return false; }

    /**
     * UUID of the riding player, or null when not ridden; saved under the RiddenBy key, and
     * tryStartRiding refuses an object that already has a rider.
     */
    @Nullable
    public transient UUID riddenBy = null;

    public boolean isRidden() {
        return this.riddenBy != null;
    }

    /**
     * Mounts the player when the object is live and unridden, the player is not already riding a
     * physics object and the distance check passes. It then records the rider, activates the body
     * on the physics thread, registers the pair with ServerPhysicsRidingManager, snaps the player
     * into place and sends a mount packet to that player. Returns false at once when
     * level.f_46443_ is true.
     */
    public boolean tryStartRiding(net.minecraft.world.entity.player.Player player) {
        if (this.level.f_46443_) {
            XBullet.LOGGER.warn("Attempted to start riding object {} server-side from client! Physics objects must be ridden server-side first.", this.physicsId);
            return false;
        }
        // player.m_5833_() being true also rejects the mount.
        if (isRemoved() || isRidden() || player.m_5833_()) {
            return false;
        }

        if (net.seltera.xbullet.physics.object.physicsobject.riding.ServerPhysicsRidingManager.getInstance()
                .isPlayerRidingPhysicsObject(player)) {
            XBullet.LOGGER.warn("Player {} is already riding a physics object, cannot mount {}.", player.m_20148_(), this.physicsId);
            return false;
        }

        // Measured against the mount point above the object; values over 25 (5.0 * 5.0) are
        // rejected.
        if (player.m_20275_(getPosition().x, getPosition().y + getPassengerMountOffset().y, getPosition().z) > 5.0 * 5.0) {
            return false;
        }

        this.riddenBy = player.m_20148_();
        // activate is handed to PhysicsWorld.execute rather than called on the body from this
        // thread.
        PhysicsWorld.getInstance().execute(this.getRigidBody()::activate);
        net.seltera.xbullet.physics.object.physicsobject.riding.ServerPhysicsRidingManager.getInstance()
                .addRider(player.m_20148_(), this.getPhysicsId());

        XBullet.LOGGER.debug("Player {} started riding PhysicsObject {}", player.m_20148_(), this.physicsId);

        updateRiderPosition();

        // The cast requires the player to be a ServerPlayer.
        net.seltera.xbullet.network.NetworkHandler.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> (net.minecraft.server.level.ServerPlayer) player),
                new net.seltera.xbullet.physics.object.physicsobject.riding.packet.PhysicsObjectMountPacket(this.getPhysicsId())
        );

        return true;
    }

    /**
     * Dismounts only the current rider: clears riddenBy, unregisters from
     * ServerPhysicsRidingManager, places the player above the object and 0.5 along the vector from
     * player.m_20156_().m_82541_(), then sends a dismount packet. Calls for any other player are
     * ignored.
     */
    public void stopRiding(net.minecraft.world.entity.player.Player player) {
        if (this.level.f_46443_) {
            XBullet.LOGGER.warn("Attempted to stop riding object {} server-side from client! Physics objects must be dismounted server-side.", this.physicsId);
            return;
        }
        if (!isRidden() || !this.riddenBy.equals(player.m_20148_())) {
            return;
        }

        XBullet.LOGGER.debug("Player {} stopped riding PhysicsObject {}", player.m_20148_(), this.physicsId);
        this.riddenBy = null;
        net.seltera.xbullet.physics.object.physicsobject.riding.ServerPhysicsRidingManager.getInstance().removeRider(player.m_20148_());

        Vec3 dismountPos = new Vec3(getPosition().x, getPosition().y + getPassengerMountOffset().y + player.m_20206_(), getPosition().z);
        Vec3 lookVec = player.m_20156_().m_82541_();
        dismountPos = dismountPos.m_82549_(lookVec.m_82490_(0.5));
        player.m_6021_(dismountPos.m_7096_(), dismountPos.m_7098_(), dismountPos.m_7094_());

        net.seltera.xbullet.network.NetworkHandler.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> (net.minecraft.server.level.ServerPlayer) player),
                new net.seltera.xbullet.physics.object.physicsobject.riding.packet.PhysicsObjectDismountPacket(this.getPhysicsId(), player.m_20148_())
        );
    }

    /**
     * Turns rider input into forces, for the current rider only. Each axis is clamped to [-1, 1]
     * and scaled by 100, sideways on x and forward on z, then rotated about the Y axis by minus
     * the player's yaw. Forward 2.5 clamps to 1 giving (0, 0, 100), and at yaw 90 degrees this
     * becomes (-100, 0, 0). Force and any jump are applied in a task on PhysicsWorld, which then
     * schedules a rider position update back on the server thread.
     */
    public void applyRiderInput(PlayerPhysicsInputPacket input, net.minecraft.server.level.ServerPlayer player) {
        if (!isRidden() || !this.riddenBy.equals(player.m_20148_()) || this.rigidBody == null) {
            return;
        }

        final float controlForceMagnitude = 100.0f;
        final float jumpForceMagnitude = 5.0f;

        Vector3f localForce = new Vector3f(
            clampImpulse(input.getSidewaysImpulse()),
            0,
            clampImpulse(input.getForwardImpulse())
            ).mult(controlForceMagnitude);

        float playerYaw = player.m_146908_();
        Quaternion rotation = new Quaternion().fromAngleNormalAxis((float)Math.toRadians(-playerYaw), new Vector3f(0, 1, 0));
        Matrix3f rotationMatrix = rotation.toRotationMatrix();
        Vector3f worldForce = new Vector3f();
        rotationMatrix.mult(localForce, worldForce);

        // Copied into locals so the task uses the values as they were when the input arrived.
        float massFinal = this.getMass();
        PhysicsRigidBody finalRigidBody = this.rigidBody;
        Level finalLevel = this.level;
        UUID playerUUID = player.m_20148_();

        PhysicsWorld.getInstance().execute(() -> {
            if (finalRigidBody != null) {
                Vector3f currentLinearVel = new Vector3f();
                finalRigidBody.getLinearVelocity(currentLinearVel);

                // A jump is allowed only while vertical speed is under 0.1, and its impulse scales
                // with mass so any object gains 5 units of vertical speed; mass 2 gives an impulse
                // of (0, 10, 0).
                if (input.isJumping() && Math.abs(currentLinearVel.y) < 0.1f) {
                    Vector3f jumpImpulse = new Vector3f(0, jumpForceMagnitude * massFinal, 0);
                    finalRigidBody.applyImpulse(jumpImpulse, Vector3f.ZERO);
                    finalRigidBody.activate();
                }

                // The force is applied on every input, even when it is zero.
                finalRigidBody.applyForce(worldForce, Vector3f.ZERO);
                if (!worldForce.equals(Vector3f.ZERO) || input.isJumping()) {
                    finalRigidBody.activate();
                }

                net.minecraft.server.level.ServerLevel sLevel = (net.minecraft.server.level.ServerLevel) finalLevel;
                net.minecraft.server.MinecraftServer server = sLevel.m_7654_();
                // updateRiderPosition moves the player, so it is sent back to the server thread
                // and runs only if the same player still rides.
                server.execute(() -> {
                    net.minecraft.server.level.ServerPlayer sPlayer = server.m_6846_().m_11259_(playerUUID);
                    if (sPlayer != null && isRidden() && riddenBy.equals(playerUUID)) {
                        updateRiderPosition();
                    }
                });
            }
        });
    }

    /**
     * NaN or infinite input becomes 0; other values are clamped, so 3.2 becomes 1.0 and -0.4 is
     * kept.
     */
    private static float clampImpulse(float impulse) {
        if (!Float.isFinite(impulse)) return 0f;
        return Math.max(-1.0f, Math.min(1.0f, impulse));
    }

    /**
     * Offset in the object's local frame: half the shape's height plus 0.1, so a box with half
     * extents 0.5 gives (0, 0.6, 0).
     */
    public Vector3f getPassengerMountOffset() {
        return new Vector3f(0, getCollisionShapeBoundingBoxLocal().y + 0.1f, 0);
    }

    /**
     * Half extents of the shape's box at identity pose; with no shape yet it returns 0.5 on each
     * axis and does not build one.
     */
    private Vector3f getCollisionShapeBoundingBoxLocal() {
        if (collisionShape == null) return new Vector3f(0.5f,0.5f,0.5f);
        BoundingBox bb = new BoundingBox();
        Transform identityTransform = new Transform();
        collisionShape.boundingBox(identityTransform.getTranslation(), identityTransform.getRotation().toRotationMatrix(), bb);
        return bb.getExtent(null);
    }

    /**
     * Places the rider at the object's position plus the mount offset rotated by the object's
     * rotation, so the seat follows tilt. An unrotated object at (10, 64, 10) with offset (0, 0.6,
     * 0) puts the rider at (10, 64.6, 10); turned upside down the rider goes to (10, 63.4, 10).
     * Does nothing when unridden, when level.m_5776_() is true or when the player lookup returns
     * null.
     */
    public void updateRiderPosition() {
        if (!isRidden() || riddenBy == null || level.m_5776_()) return;

        net.minecraft.server.level.ServerPlayer player = level.m_7654_().m_6846_().m_11259_(riddenBy);
        if (player != null) {
            Vector3f physicsPos = getPosition();
            Quaternion physicsRot = getCurrentTransform().getRotation();
            Vector3f mountOffset = getPassengerMountOffset();

            Matrix3f rotMatrix = physicsRot.toRotationMatrix();
            Vector3f rotatedOffset = new Vector3f();
            rotMatrix.mult(mountOffset, rotatedOffset);

            Vec3 playerPos = new Vec3(
                physicsPos.x + rotatedOffset.x,
                physicsPos.y + rotatedOffset.y,
                physicsPos.z + rotatedOffset.z
            );

            player.m_6021_(playerPos.m_7096_(), playerPos.m_7098_(), playerPos.m_7094_());
             XBullet.LOGGER.trace("Updated rider {} position to {}", player.m_20148_(), playerPos);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects creation data and extra NBT; build asks PhysicsObjectManager to create the object,
     * and spawn also registers it, returning whatever registerObject returns, or null if build
     * gave null.
     */
    public static class Builder {
        private PhysicsObjectCreationData.Builder creationDataBuilder = PhysicsObjectCreationData.builder();
        protected CompoundTag initialNbt = new CompoundTag();

        public Builder id(UUID id) { this.creationDataBuilder.id(id); return this; }
        public Builder level(Level level) { this.creationDataBuilder.level(level); return this; }
        public Builder position(Vector3f position) { this.creationDataBuilder.position(position); return this; }
        public Builder rotation(Quaternion rotation) { this.creationDataBuilder.rotation(rotation); return this; }
        public Builder transform(Transform transform) { this.creationDataBuilder.transform(transform); return this; }
        public Builder type(String objectTypeIdentifier) { this.creationDataBuilder.type(objectTypeIdentifier); return this; }
        /**
         * Null is skipped; each non-null tag is passed to initialNbt.m_128391_, so several calls
         * act on the same tag.
         */
        public Builder customNBTData(@Nullable CompoundTag nbtData) {
            if (nbtData != null) { this.initialNbt.m_128391_(nbtData); } return this;
        }
        public Builder mass(float mass) { this.creationDataBuilder.mass(mass); return this; }
        public Builder friction(float friction) { this.creationDataBuilder.friction(friction); return this; }
        public Builder restitution(float restitution) { this.creationDataBuilder.restitution(restitution); return this; }
        public Builder linearDamping(float linearDamping) { this.creationDataBuilder.linearDamping(linearDamping); return this; }
        public Builder angularDamping(float angularDamping) { this.creationDataBuilder.angularDamping(angularDamping); return this; }
        public Builder properties(@Nullable IPhysicsProperties properties) { this.creationDataBuilder.properties(properties); return this; }

        public PhysicsObject build() {
            PhysicsObjectCreationData finalCreationData = this.creationDataBuilder.build();
            return PhysicsObjectManager.getInstance().createPhysicsObject(finalCreationData, this.initialNbt);
        }

        public PhysicsObject spawn() {
            PhysicsObject obj = this.build();
            if (obj != null) {
                return PhysicsObjectManager.getInstance().registerObject(obj);
            }
            return null;
        }
    }
}
