/*
 * Defines a physics entity whose collision shape is a cube with half-extent 0.5 (1 unit per side),
 * created with mass 90 and friction 0.3; setRestitution clamps the 5.0 to 1.0.
 */
package net.seltera;

import com.bulletphysics.collision.shapes.BoxShape;
import com.bulletphysics.collision.shapes.CollisionShape;

import javax.vecmath.Vector3f;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class BoxPhysicsEntity extends PhysicsEntity {

    public BoxPhysicsEntity(EntityType<?> entityType, Level level) {
        super(entityType, level);
        setMass(90.0f);
        setFriction(0.3f);
        setRestitution(5.0f);
    }

    @Override
    protected CollisionShape createCollisionShape() {
        return new BoxShape(new Vector3f(0.5f, 0.5f, 0.5f));
    }
}
