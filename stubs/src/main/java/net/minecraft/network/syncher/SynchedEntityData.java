// Stand-in for Minecraft's SynchedEntityData, written from the mod's calls.
package net.minecraft.network.syncher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final Map<Integer, Object> values = new ConcurrentHashMap<>();

    /** defineId(owner, serializer) */
    public static <T> EntityDataAccessor<T> m_135353_(Class<?> owner, Class<T> serializer) {
        // Ids come from one global counter, and owner and serializer are ignored, unlike
        // Minecraft's numbering per entity class.
        return new EntityDataAccessor<>(NEXT_ID.incrementAndGet());
    }

    /** define */
    public <T> void m_135372_(EntityDataAccessor<T> key, T value) { values.put(key.id(), value); }

    /** set */
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) { values.put(key.id(), value); }

    /** get */
    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) { return (T) values.get(key.id()); }
}
