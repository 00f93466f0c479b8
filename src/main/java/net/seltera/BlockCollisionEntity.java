/*
 * Physics entity standing in for one solid block: a 30 kg body with moderate friction and bounce
 * whose collision shape is a unit cube.
 */
package net.seltera;

import com.bulletphysics.collision.shapes.BoxShape;
import com.bulletphysics.collision.shapes.CollisionShape;

import javax.vecmath.Vector3f;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class BlockCollisionEntity extends PhysicsEntity {
    public BlockCollisionEntity(EntityType<?> type, Level level) {
        super(type, level);

        // Set physical properties
        setMass(30.0f); // 30 kg
        setFriction(0.4f);
        setRestitution(0.4f);
    }

    @Override
    protected CollisionShape createCollisionShape() {
        // BoxShape takes half-extents, so 0.5 on each axis gives a 1 x 1 x 1 cube.
        return new BoxShape(new Vector3f(0.5f, 0.5f, 0.5f)); // Standard-Block-Größe
    }
}
