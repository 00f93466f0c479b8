/*
 * Keeps each physics object's NBT by UUID for one server level: it is filled from the stored tag
 * when the level's data storage first asks for it and written back as one tag keyed by id string.
 * Writers replace or drop single entries and call m_77762_ after a change.
 */
package net.seltera.xbullet.physics.object.physicsobject.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.object.physicsobject.PhysicsObject;

/**
 * Per-level store of every physics object's NBT (PhysicsObject.saveToNbt), kept in the level's
 * data storage as "xbullet_physics_objects" with each object's tag under its id.
 */
public class PhysicsObjectSavedData extends SavedData {

    private static final String DATA_NAME = "xbullet_physics_objects";

    public final Map<UUID, CompoundTag> objectDataMap = new HashMap<>();

    public PhysicsObjectSavedData() {}

    public static PhysicsObjectSavedData get(ServerLevel level) {
        // The data storage calls load when a stored tag exists under DATA_NAME, and the empty
        // constructor otherwise.
        return level.getDataStorage().computeIfAbsent(PhysicsObjectSavedData::load, PhysicsObjectSavedData::new, DATA_NAME);
    }

    public static PhysicsObjectSavedData load(CompoundTag tag) {
        PhysicsObjectSavedData data = new PhysicsObjectSavedData();
        for (String key : tag.getAllKeys()) {
            try {
                // A key that is not a UUID string throws IllegalArgumentException and only that
                // entry is skipped.
                data.objectDataMap.put(UUID.fromString(key), tag.m_128469_(key));
            } catch (IllegalArgumentException e) {
                XBullet.LOGGER.warn("Skipping saved physics object with invalid id '{}'.", key);
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag) {
        objectDataMap.forEach((id, objTag) -> tag.m_128365_(id.toString(), objTag));
        return tag;
    }

    public Optional<CompoundTag> getObjectData(UUID id) {
        return Optional.ofNullable(objectDataMap.get(id));
    }

    public void updateObjectData(PhysicsObject obj) {
        // The tag is written into a fresh CompoundTag, so it replaces any older entry for that id
        // rather than merging with it.
        objectDataMap.put(obj.getPhysicsId(), obj.saveToNbt(new CompoundTag()));
        m_77762_();
    }

    public void removeObjectData(UUID id) {
        // m_77762_ runs only when an entry was actually present, so removing an unknown id changes
        // nothing.
        if (objectDataMap.remove(id) != null) m_77762_();
    }

    /** A snapshot, so callers may change the map while iterating it. */
    public Set<Map.Entry<UUID, CompoundTag>> getAllObjectDataEntries() {
        // Only the map is copied; the CompoundTag values are the same objects held in
        // objectDataMap.
        return new HashMap<>(objectDataMap).entrySet();
    }
}
