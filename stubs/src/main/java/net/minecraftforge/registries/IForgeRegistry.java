// Stand-in for Forge's IForgeRegistry, written from the mod's calls.
package net.minecraftforge.registries;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** A registry of one kind of thing by its key; a key registered twice is an error, as on a real game start. */
public class IForgeRegistry<T> {
    private final Map<ResourceLocation, T> byKey = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> keys = new HashMap<>();

    public synchronized void register(ResourceLocation key, T value) {
        if (byKey.containsKey(key)) throw new IllegalStateException("Duplicate registration of " + key);
        byKey.put(key, value);
        keys.put(value, key);
    }

    public synchronized T getValue(ResourceLocation key) { return byKey.get(key); }

    public synchronized ResourceLocation getKey(T value) { return keys.get(value); }

    public synchronized boolean containsKey(ResourceLocation key) { return byKey.containsKey(key); }
}
