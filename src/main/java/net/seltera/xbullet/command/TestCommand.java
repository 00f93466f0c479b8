/*
 * Spawns two block physics objects at given points and queues a task that joins them with a joint
 * whose six degrees of freedom are all locked. register attaches a command with four nested
 * position arguments. executeSpawnAndConnect spawns both blocks, removes the first if the second
 * fails, then hands joint creation to PhysicsWorld.execute. The task looks the bodies up by UUID
 * in the physics world's rigid-body map, converts each world pivot into its body's local frame and
 * adds the joint to the dynamics world.
 */
package net.seltera.xbullet.command;

import com.jme3.bullet.joints.SixDofJoint;
import com.jme3.bullet.objects.PhysicsRigidBody;
import com.jme3.math.Matrix3f;
import com.jme3.math.Quaternion;
import com.jme3.math.Transform;
import com.jme3.math.Vector3f;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.init.PhysicsWorld;
import net.seltera.xbullet.physics.object.physicsobject.PhysicsObject;
import net.seltera.xbullet.physics.object.physicsobject.manager.PhysicsObjectManager;
import net.seltera.xbullet.physics.test.block.BlockPhysicsObject;

public class TestCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The arguments must be given in the order pos1, pos2, pivot1, pivot2, and only the
        // innermost node has an executes handler, so a command with fewer arguments has nothing to
        // run.
        dispatcher.register(Commands.m_82127_("test_spawn_jointed_blocks")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("pos1", Vec3Argument.m_120847_(true))
                        .then(Commands.m_82129_("pos2", Vec3Argument.m_120847_(true))
                                .then(Commands.m_82129_("pivot1", Vec3Argument.m_120847_(true))
                                        .then(Commands.m_82129_("pivot2", Vec3Argument.m_120847_(true))
                                                .executes(context -> executeSpawnAndConnect(
                                                        context,
                                                        Vec3Argument.m_120844_(context, "pos1"),
                                                        Vec3Argument.m_120844_(context, "pos2"),
                                                        Vec3Argument.m_120844_(context, "pivot1"),
                                                        Vec3Argument.m_120844_(context, "pivot2")
                                                ))
                                        )
                                )
                        )
                )
        );
    }

    private static int executeSpawnAndConnect(CommandContext<CommandSourceStack> context,
                                              Vec3 pos1, Vec3 pos2,
                                              Vec3 pivot1_world, Vec3 pivot2_world) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        PhysicsWorld physicsWorld = PhysicsWorld.getInstance();

        // A null or stopped physics world ends the command with 0 before anything is spawned.
        if (physicsWorld == null || !physicsWorld.isRunning()) {
            source.m_81352_(Component.m_237113_("Physics world is not running!"));
            return 0;
        }

        // Each double component is narrowed to float; near 1,000,000 a float can only step by
        // 0.0625, so positions far from the origin lose precision.
        Vector3f jmePos1 = new Vector3f((float)pos1.f_82479_, (float)pos1.f_82480_, (float)pos1.f_82481_);
        // A new jME Quaternion is the identity rotation, so both blocks start unrotated; a null
        // result from spawn means the block was not created.
        PhysicsObject block1Wrapper = BlockPhysicsObject.builder()
                .level(source.m_81372_())
                .position(jmePos1)
                .rotation(new Quaternion())
                .spawn();

        if (block1Wrapper == null) {
            source.m_81352_(Component.m_237113_("Failed to spawn first block at " + pos1 + ". Check server logs."));
            XBullet.LOGGER.error("Failed to spawn first block at {}", pos1);
            return 0;
        }

        Vector3f jmePos2 = new Vector3f((float)pos2.f_82479_, (float)pos2.f_82480_, (float)pos2.f_82481_);
        PhysicsObject block2Wrapper = BlockPhysicsObject.builder()
                .level(source.m_81372_())
                .position(jmePos2)
                .rotation(new Quaternion())
                .spawn();

        if (block2Wrapper == null) {
            // The first block is removed again so that a failed command does not leave a lone
            // block with no joint.
            PhysicsObjectManager.getInstance().removeObject(block1Wrapper.getPhysicsId());
            source.m_81352_(Component.m_237113_("Failed to spawn second block at " + pos2 + ". Check server logs."));
            XBullet.LOGGER.error("Failed to spawn second block at {}", pos2);
            return 0;
        }

        final UUID bodyAId = block1Wrapper.getPhysicsId();
        final UUID bodyBId = block2Wrapper.getPhysicsId();

        // Every exception inside this task is caught and logged, so none reaches the command; the
        // reply below only says the joint was tasked, not that it exists.
        Runnable createJointTask = () -> {
            try {
                PhysicsRigidBody rbA = physicsWorld.getRigidBodies().get(bodyAId);
                PhysicsRigidBody rbB = physicsWorld.getRigidBodies().get(bodyBId);

                // If either body is not in the rigid-body map yet, the task logs which one is
                // missing and returns with no joint and no retry.
                if (rbA == null || rbB == null) {
                    XBullet.LOGGER.error("PhysicsThread: Cannot create joint for {}-{} - one or both rigid bodies not found yet in physics map. BodyA found: {}, BodyB found: {}",
                            bodyAId, bodyBId, (rbA != null), (rbB != null));
                    return;
                }

                Vector3f jmePivot1_world = new Vector3f((float)pivot1_world.f_82479_, (float)pivot1_world.f_82480_, (float)pivot1_world.f_82481_);
                Vector3f jmePivot2_world = new Vector3f((float)pivot2_world.f_82479_, (float)pivot2_world.f_82480_, (float)pivot2_world.f_82481_);

                Transform worldTransformA = new Transform();
                // The transforms are read when the task runs, so the pivots are measured against
                // where the bodies are at that moment, not where they were spawned.
                rbA.getTransform(worldTransformA);
                Transform worldTransformB = new Transform();
                rbB.getTransform(worldTransformB);

                Vector3f translationA = worldTransformA.getTranslation();
                Quaternion rotationA = worldTransformA.getRotation();
                Vector3f translationB = worldTransformB.getTranslation();
                Quaternion rotationB = worldTransformB.getRotation();

                Quaternion inverseRotationA = rotationA.inverse();
                Quaternion inverseRotationB = rotationB.inverse();

                // Convert the world-space pivots into each body's local space
                Vector3f pivotInA_local = jmePivot1_world.subtract(translationA);
                // Local pivot is the inverse rotation applied to (world pivot minus body
                // position). For example, body A at (10, 64, 10) with identity rotation and pivot1
                // at (10.5, 64, 10) gives (0.5, 0, 0); mult writes the result back into
                // pivotInA_local.
                Matrix3f rotationMatrixA = new Matrix3f();
                inverseRotationA.toRotationMatrix(rotationMatrixA);
                rotationMatrixA.mult(pivotInA_local, pivotInA_local);

                Vector3f pivotInB_local = jmePivot2_world.subtract(translationB);
                Matrix3f rotationMatrixB = new Matrix3f();
                inverseRotationB.toRotationMatrix(rotationMatrixB);
                rotationMatrixB.mult(pivotInB_local, pivotInB_local);

                // The joint takes each pivot relative to its own body, which is why the world
                // points were converted first; passing world points here would misplace the
                // anchors on any body away from the origin.
                SixDofJoint joint = new SixDofJoint(rbA, rbB, pivotInA_local, pivotInB_local, false);

                // Zero limits lock all six degrees of freedom, making the joint fixed
                Vector3f zero = Vector3f.ZERO;
                joint.setLinearLowerLimit(zero);
                joint.setLinearUpperLimit(zero);

                joint.setAngularLowerLimit(zero);
                joint.setAngularUpperLimit(zero);

                // The joint takes effect only once added to the dynamics world, and this code
                // keeps no reference to it for later removal.
                physicsWorld.getDynamicsWorld().addJoint(joint);
                // This UUID is made only for the log line and is not attached to the joint.
                UUID jointIdForLog = UUID.randomUUID();
                XBullet.LOGGER.debug("PhysicsThread: Successfully created and added SixDof joint (fixed) {} between {} and {} at world pivots {} and {}. Local pivots: {} and {}",
                        jointIdForLog, bodyAId, bodyBId, jmePivot1_world, jmePivot2_world, pivotInA_local, pivotInB_local);

            } catch (Exception e) {
                XBullet.LOGGER.error("PhysicsThread: Exception during joint creation task for bodies {}-{}: {}", bodyAId, bodyBId, e.getMessage(), e);
            }
        };

        physicsWorld.execute(createJointTask);

        // The IDs shown are the physics UUIDs of the two spawned blocks.
        source.m_288197_(() -> Component.m_237113_("Spawned blocks (IDs: " + bodyAId + ", " + bodyBId + "). Fixed joint creation tasked for PhysicsThread."), true);
        return 1;
    }
}
