// Stand-in for Minecraft's ClientLevel, written from the mod's calls.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** The client's view of a level; in the integrated host it reads blocks and entities of the server's level. */
public class ClientLevel extends Level {
    private final Level serverLevel;

    public ClientLevel(Level serverLevel) {
        super(serverLevel.m_46472_(), true);
        this.serverLevel = serverLevel;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) { return serverLevel.m_8055_(pos); }

    @Override
    public boolean m_7232_(int chunkX, int chunkZ) { return serverLevel.m_7232_(chunkX, chunkZ); }

    @Override
    public List<Entity> getAllEntities() { return serverLevel.getAllEntities(); }

    /** getMaxLightLevel */
    public int m_7469_() { return 15; }

    /** holderLookup(registry) */
    public <T> HolderGetter<T> m_246945_(ResourceKey<? extends Registry<? extends T>> registry) { return new HolderGetter<>() {}; }
}
