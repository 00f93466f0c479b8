// Stand-in for Minecraft's DimensionDataStorage, written from the mod's calls.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** Keeps a level's SavedData by name and writes each one as a file in the level's data folder. */
public class DimensionDataStorage {
    private final Path folder;
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Path folder) { this.folder = folder; }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            Path file = folder.resolve(name + ".dat");
            try {
                data = Files.exists(file) ? load.apply(NbtIo.readCompressed(file).m_128469_("data")) : create.get();
            } catch (IOException e) {
                // Minecraft logs a failed read and falls back to the create supplier instead of
                // throwing.
                throw new UncheckedIOException("Could not read " + file, e);
            }
            cache.put(name, data);
        }
        return (T) data;
    }

    public synchronized void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            if (!entry.getValue().isDirty()) continue;
            CompoundTag root = new CompoundTag();
            // Minecraft also writes a DataVersion entry here, and it logs a failed write rather
            // than throwing.
            root.m_128365_("data", entry.getValue().save(new CompoundTag()));
            try {
                Files.createDirectories(folder);
                NbtIo.writeCompressed(root, folder.resolve(entry.getKey() + ".dat"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            entry.getValue().setDirty(false);
        }
    }
}
