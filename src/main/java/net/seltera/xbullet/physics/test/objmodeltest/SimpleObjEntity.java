/*
 * Minimal entity whose size is fixed at 0.8 by 0.8. Its no-argument hook and both CompoundTag
 * hooks are empty, so it declares no extra data and reads and writes nothing through those tags.
 */
package net.seltera.xbullet.physics.test.objmodeltest;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;

public class SimpleObjEntity extends Entity {

    public SimpleObjEntity(EntityType<?> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag compoundTag) {
    }

    @Override
    protected void m_7380_(CompoundTag compoundTag) {
    }

    /**
     * The pose argument is ignored, so every pose gets the same 0.8, 0.8 dimensions.
     */
    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return EntityDimensions.m_20395_(0.8F, 0.8F);
    }
}
