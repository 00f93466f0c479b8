package net.seltera.xbullet.physics.object.physicsobject.part;

import com.jme3.bullet.joints.PhysicsJoint;
import com.jme3.bullet.objects.PhysicsRigidBody;
import com.jme3.math.Transform;

import net.minecraft.nbt.CompoundTag;

/**
 * Abstract base class for defining the properties of a physics joint.
 * This class holds the data necessary to create a PhysicsJoint instance
 * but does not contain the instance itself. It also handles data
 * serialization.
 */
public abstract class JointDefinition {
    protected JointType type;

    /**
     * Constructor for the base joint definition.
     * @param type The type of the joint.
     */
    public JointDefinition(JointType type) {
        this.type = type;
    }

    /**
     * Gets the type of this joint.
     * @return The JointType enum value.
     */
    public JointType getType() {
        return type;
    }

    /**
     * Creates the actual PhysicsJoint instance in the physics world.
     * The implementation in the concrete subclass will use the data from this
     * JointDefinition along with the provided rigid bodies and transforms.
     *
     * @param bodyA      The first rigid body.
     * @param bodyB      The second rigid body.
     * @param localFrameA The local transform for body A's attachment point.
     * @param localFrameB The local transform for body B's attachment point.
     * @return The created PhysicsJoint instance.
     */
    public abstract PhysicsJoint createJoint(PhysicsRigidBody bodyA, PhysicsRigidBody bodyB, Transform localFrameA, Transform localFrameB);

    /**
     * Saves the common joint data (like the type) and then delegates to
     * the abstract method for subclass-specific data.
     * @param nbt The NBT tag to save to.
     */
    public void saveToNbt(CompoundTag nbt) {
        nbt.m_128359_("jointType", this.type.name());
        addSpecificSaveData(nbt);
    }

    /**
     * Loads the definition data from an NBT tag.
     * The 'type' itself is not read here.
     * @param nbt The NBT tag to read from.
     */
    public void loadFromNbt(CompoundTag nbt) {
        readSpecificSaveData(nbt);
    }

    /**
     * Writes the subclass-specific data of this JointDefinition into the provided tag.
     * @param tag The CompoundTag.
     */
    protected abstract void addSpecificSaveData(CompoundTag tag);

    /**
     * Reads any data in the provided tag to populate the JointDefinition fields.
     * @param tag The CompoundTag.
     */
    protected abstract void readSpecificSaveData(CompoundTag tag);
}
