/*
 * Entity that leaves m_8097_, m_7378_ and m_7380_ empty, so it keeps nothing of its own in the
 * CompoundTag passed to them, and whose m_6972_ returns 0.8 by 0.8 dimensions for every pose.
 */
package net.seltera.xbullet.objmodeltest;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;

public class SimpleObjEntity extends Entity {

    public SimpleObjEntity(EntityType<?> pEntityType, Level pLevel) {
        super(pEntityType, pLevel);
    }

    @Override
    protected void m_8097_() {}

    @Override
    protected void m_7378_(CompoundTag pCompound) {}

    @Override
    protected void m_7380_(CompoundTag pCompound) {}

    @Override
    public EntityDimensions m_6972_(Pose pPose) {
        return EntityDimensions.m_20395_(0.8f, 0.8f);
    }
}
