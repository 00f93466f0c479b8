// Stand-in for Minecraft's Player, written from the mod's calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;

public abstract class Player extends Entity {
    private final GameProfile profile;

    protected Player(EntityType<?> type, Level level, GameProfile profile) {
        super(type, level);
        this.profile = profile;
        setUUID(profile.getId());
    }

    /** getGameProfile */
    public GameProfile m_36316_() { return profile; }

    @Override
    public Component m_7755_() { return Component.m_237113_(profile.getName()); }

    /**
     * Every pose gives 0.6 by 1.8 and eyes at 1.62 here, while Minecraft makes a crouching player
     * shorter.
     */
    @Override
    public EntityDimensions m_6972_(Pose pose) { return EntityDimensions.m_20395_(0.6F, 1.8F); }

    @Override
    public float getEyeHeight() { return 1.62F; }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }
}
