/*
 * Builds a PhysicsObject for an id and level from NBT, or returns null;
 * PhysicsObjectRegistry.getFactory hands out the manager's loader in this shape.
 */
package net.seltera.xbullet.physics.object.physicsobject.factory;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.seltera.xbullet.physics.object.physicsobject.PhysicsObject;

@FunctionalInterface
public interface PhysicsObjectFactory {
    @Nullable PhysicsObject create(UUID objId, Level level, CompoundTag nbt);
}
