/*
 * Maps particular blocks to PhysicsMaterial values in a static table that is filled once when the
 * class loads. Lookups return the block's entry, or one shared fallback material for any block
 * without an entry.
 */
package net.seltera;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class BlockPhysicsProperties {

    private static final Map<Block, PhysicsMaterial> propertiesMap = new HashMap<>();
    /**
     * This single fallback instance is returned for every unmapped block, and getDefaultProperties
     * also returns it.
     */
    private static final PhysicsMaterial DEFAULT_PROPERTIES = new PhysicsMaterial(0.7f, 0.1f);

    static {
        // This block must stay below both field declarations, because static initializers run in
        // source order and the map would still be null above them.
        registerDefaults();
    }

    /**
     * A repeat call puts the same keys again, so it replaces the earlier entries rather than
     * adding duplicates.
     */
    static void registerDefaults() {
        propertiesMap.put(Blocks.f_50440_, new PhysicsMaterial(0.8f, 0.1f));
        propertiesMap.put(Blocks.f_50493_, new PhysicsMaterial(0.8f, 0.1f));
        propertiesMap.put(Blocks.f_50069_, new PhysicsMaterial(0.7f, 0.2f));
        propertiesMap.put(Blocks.f_50652_, new PhysicsMaterial(0.7f, 0.25f));
        propertiesMap.put(Blocks.f_49992_, new PhysicsMaterial(0.5f, 0.05f));
        propertiesMap.put(Blocks.f_50126_, new PhysicsMaterial(0.1f, 0.05f));
        propertiesMap.put(Blocks.f_50354_, new PhysicsMaterial(0.08f, 0.05f));
        propertiesMap.put(Blocks.f_50568_, new PhysicsMaterial(0.07f, 0.05f));
        propertiesMap.put(Blocks.f_50374_, new PhysicsMaterial(0.8f, 1.2f));
    }

    public static PhysicsMaterial getProperties(Block block) {
        // A block with no entry, including a null block, yields DEFAULT_PROPERTIES.
        return propertiesMap.getOrDefault(block, DEFAULT_PROPERTIES);
    }

    public static PhysicsMaterial getDefaultProperties() {
        return DEFAULT_PROPERTIES;
    }
}
