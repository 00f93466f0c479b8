package net.seltera.xbullet.physics.object.physicsobject.part;

import com.jme3.bullet.joints.PhysicsJoint;
import com.jme3.bullet.joints.Point2PointJoint;
import com.jme3.bullet.objects.PhysicsRigidBody;
import com.jme3.math.Transform;

import net.minecraft.nbt.CompoundTag;

/**
 * Defines a simple point-to-point (ball-and-socket) joint.
 * This joint locks three translational degrees of freedom, anchoring two points
 * on two rigid bodies together, but allows any relative rotation.
 * It contains no additional data beyond its type.
 */
public class PointToPointJointDefinition extends JointDefinition {

    /**
     * Constructor for the Point-to-Point joint definition.
     */
    public PointToPointJointDefinition() {
        super(JointType.POINT_TO_POINT);
    }

    @Override
    public PhysicsJoint createJoint(PhysicsRigidBody bodyA, PhysicsRigidBody bodyB, Transform localFrameA, Transform localFrameB) {
        // The constructor for Point2PointJoint takes the local pivot points on each body.
        // We can get these from the calculated local frames.
        return new Point2PointJoint(bodyA, bodyB, localFrameA.getTranslation(), localFrameB.getTranslation());
    }

    @Override
    protected void addSpecificSaveData(CompoundTag tag) {

    }

    @Override
    protected void readSpecificSaveData(CompoundTag tag) {

    }
}
