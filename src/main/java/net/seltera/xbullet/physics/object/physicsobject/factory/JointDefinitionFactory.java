package net.seltera.xbullet.physics.object.physicsobject.factory;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.seltera.xbullet.physics.object.physicsobject.part.JointDefinition;

/**
 * Functional interface for creating JointDefinition instances from NBT.
 */
@FunctionalInterface
public interface JointDefinitionFactory {
    /**
     * Creates a JointDefinition from NBT data.
     * @param nbt The NBT data.
     * @return The created JointDefinition, or null if invalid.
     */
    @Nullable
    JointDefinition create(CompoundTag nbt);
}
