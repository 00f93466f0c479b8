/*
 * Defines a physics object type, registered under TYPE_ID, whose collision shape is a one-metre
 * box and which a player can ride by right-clicking it. Its block state is fixed at construction,
 * taken from initialNbt when that holds a compound under "blockState". addAdditionalSaveData
 * writes it back on every save. createFromNbt passes the same NBT twice: to the constructor, which
 * picks out the block state, then to loadFromNbtInternal for the rest of the saved data.
 */
package net.seltera.xbullet.physics.test.block;

import com.jme3.bullet.collision.shapes.BoxCollisionShape;
import com.jme3.bullet.collision.shapes.CollisionShape;
import com.jme3.math.Vector3f;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.seltera.xbullet.physics.object.physicsobject.PhysicsObject;
import net.seltera.xbullet.physics.object.physicsobject.properties.PhysicsObjectCreationData;

/**
 * A one-metre block under physics. Its "blockState" compound (stone where none is given) goes out
 * with its synced NBT, and {@link BlockRenderer} draws that block on the client.
 */
public class BlockPhysicsObject extends PhysicsObject {

    public static final String TYPE_ID = "block_obj";
    public static final Vector3f FIXED_VISUAL_SCALE = new Vector3f(1.0f, 1.0f, 1.0f);

    private final CompoundTag blockState;

    public BlockPhysicsObject(PhysicsObjectCreationData creationData, @Nullable CompoundTag initialNbt) {
        super(creationData, initialNbt);
        // 10 is the NBT compound tag type
        this.blockState = initialNbt != null && initialNbt.m_128425_("blockState", 10)
                ? initialNbt.m_128469_("blockState").m_6426_()
                : NbtUtils.writeBlockState(Blocks.f_50069_.m_49966_());
    }

    public static PhysicsObject createFromNbt(UUID id, Level level, CompoundTag nbt) {
        BlockPhysicsObject obj = new BlockPhysicsObject(PhysicsObjectCreationData.builder().id(id).level(level).type(TYPE_ID).build(), nbt);
        obj.loadFromNbtInternal(nbt);
        return obj;
    }

    public static Builder builder() {
        return PhysicsObject.builder().type(TYPE_ID);
    }

    @Override
    protected CollisionShape createCollisionShapeInternal() {
        // The argument is the half-extent, so the box spans 1 on each axis, matching
        // FIXED_VISUAL_SCALE.
        return new BoxCollisionShape(0.5f);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag nbt) {
        nbt.m_128365_("blockState", blockState.m_6426_());
    }

    @Override
    protected boolean onRightClick(Object source, Vector3f hitPoint, Vector3f rayDir) {
        // Clicks from anything other than a Player are refused; for a player, the result is
        // whether tryStartRiding succeeded, which is what the click handler reads to decide
        // whether to stop offering the click.
        return source instanceof Player player && tryStartRiding(player);
    }

    @Override
    public Renderer createClientRenderer() {
        return new BlockRenderer();
    }
}
