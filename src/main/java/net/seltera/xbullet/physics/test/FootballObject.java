/*
 * Defines a ball-shaped physics object whose collision body is a sphere of radius COLLISION_RADIUS
 * and whose material values are fixed in the constructors. The physics side asks for the shape
 * through createCollisionShapeInternal, and the client side gets a FootballRenderer through
 * createClientRenderer. The renderer applies a uniform scale inside an m_85836_/m_85849_ pair and
 * exits on both paths through m_85849_.
 */
package net.seltera.xbullet.physics.test;

import com.jme3.bullet.collision.shapes.CollisionShape;
import com.jme3.bullet.collision.shapes.SphereCollisionShape;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.seltera.xbullet.physics.object.physicsobject.PhysicsObject;
import net.seltera.xbullet.physics.object.physicsobject.client.data.ClientPhysicsObjectData;
import net.seltera.xbullet.physics.object.physicsobject.properties.PhysicsObjectCreationData;

import org.joml.Matrix4f;

public class FootballObject extends PhysicsObject {

    /**
     * The type id: the position constructor passes it to the superclass, and the registry
     * registers the creation-data constructor under it.
     */
    public static final String IDENTIFIER = "football";

    private static final ResourceLocation MODEL_LOCATION = ResourceLocation.fromNamespaceAndPath("xbullet", "models/object/football.obj");
    private static final float SCALE = 0.4f;

    private static final Vector3f MODEL_VISUAL_CENTER_OFFSET_JME = new Vector3f(0.0f, 0.5f, 0.0f);
    /**
     * Sphere radius, so the ball is 0.32 units across in the physics world.
     */
    private static final float COLLISION_RADIUS = 0.16f;

    public FootballObject(Level level, Vector3f position, Quaternion rotation) {
        super(PhysicsObjectCreationData.builder().level(level).position(position).rotation(rotation).type(IDENTIFIER).build(), null);

        // Both constructors assign identical values, so a change to mass, restitution, friction or
        // damping must be made in both.
        this.mass = 0.15f;
        this.restitution = 0.7f;
        this.friction = 0.3f;
        this.linearDamping = 0.05f;
        this.angularDamping = 0.05f;
    }

    public FootballObject(PhysicsObjectCreationData creationData, @Nullable CompoundTag initialNbt) {
        super(creationData, initialNbt);

        this.mass = 0.15f;
        this.restitution = 0.7f;
        this.friction = 0.3f;
        this.linearDamping = 0.05f;
        this.angularDamping = 0.05f;
    }

    @Override
    protected CollisionShape createCollisionShapeInternal() {
        // Builds a new shape on every call rather than sharing one instance.
        return new SphereCollisionShape(COLLISION_RADIUS);
    }

    @Override
    public Renderer createClientRenderer() {
        return new FootballRenderer();
    }

    public static class FootballRenderer extends Renderer {

        @Override
        public void render(ClientPhysicsObjectData objectData, PoseStack poseStack, MultiBufferSource bufferSource, float partialTicks, int packedLight) {
            poseStack.m_85836_();

            // Scales all three axes by 0.4, so one model unit maps to 0.4 units.
            poseStack.m_85841_(SCALE, SCALE, SCALE);

            Matrix4f projectionMatrix = RenderSystem.getProjectionMatrix();
            // On a null matrix it logs to stderr and still calls m_85849_ before returning, so the
            // earlier m_85836_ is always matched.
            if (projectionMatrix == null) {
                System.err.println("FootballRenderer: Projection Matrix is null!");
                poseStack.m_85849_();
                return;
            }

            poseStack.m_85849_();
        }
    }
}
