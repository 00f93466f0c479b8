/*
 * Tracks PhysicsObjects together with the block and chunk each was last recorded at, so callers
 * can learn when objects moved and which chunks around them need colliders. registerObject stores
 * the starting position. updatePositionsAndCheckMovement refreshes the stored values only on a
 * large enough move and reports whether any object moved. calculateRequiredChunks expands each
 * stored chunk into a roughly circular area.
 */
package net.seltera;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.vecmath.Vector3f;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public class ObjectChunkTracker {
    final List<PhysicsObject> trackedObjects = new CopyOnWriteArrayList<>();
    private final Map<PhysicsObject, BlockPos> objectPositions = new ConcurrentHashMap<>();
    private final Map<PhysicsObject, ChunkPos> objectChunks = new ConcurrentHashMap<>();

    public void registerObject(PhysicsObject physObj) {
        if (physObj != null && !trackedObjects.contains(physObj)) {
            trackedObjects.add(physObj);
            Vector3f pos = physObj.getPosition();
            // Coordinates are rounded to the nearest integer, so x = 15.6 becomes block 16, which
            // lies in chunk x = 1.
            BlockPos bp = new BlockPos(Math.round(pos.x), Math.round(pos.y), Math.round(pos.z));
            ChunkPos cp = new ChunkPos(bp);
            objectPositions.put(physObj, bp);
            objectChunks.put(physObj, cp);
        }
    }

    public void unregisterObject(PhysicsObject physObj) {
        if (physObj == null) return;
        trackedObjects.remove(physObj);
        objectPositions.remove(physObj);
        objectChunks.remove(physObj);
    }

    /**
     * An entry is refreshed when it has no stored values, when its chunk differs, or when
     * m_123331_ between the stored and current block is above 25.0. Smaller moves inside one chunk
     * leave the stored values untouched.
     */
    public boolean updatePositionsAndCheckMovement() {
        boolean changed = false;
        Iterator<PhysicsObject> it = trackedObjects.iterator();
        while (it.hasNext()) {
            PhysicsObject physObj = it.next();
            if (physObj == null) {
                it.remove();
                objectPositions.remove(physObj);
                objectChunks.remove(physObj);
                continue;
            }
            BlockPos prevBp = objectPositions.get(physObj);
            ChunkPos prevCp = objectChunks.get(physObj);
            Vector3f pos = physObj.getPosition();
            BlockPos currentBp = new BlockPos(Math.round(pos.x), Math.round(pos.y), Math.round(pos.z));
            ChunkPos currentCp = new ChunkPos(currentBp);
            boolean posChanged = (prevBp == null || prevCp == null || !prevCp.equals(currentCp) || prevBp.m_123331_(currentBp) > 25.0);
            if (posChanged) {
                objectPositions.put(physObj, currentBp);
                objectChunks.put(physObj, currentCp);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * The radius in chunks is loadDistanceBlocks >> 4, at least 1. An offset is kept when i²+j² ≤
     * r²+r. Example: 48 blocks gives r = 3 and a limit of 12, so offset (3,1) with 10 is kept and
     * (3,2) with 13 is not. Overlapping areas merge in the set.
     */
    public Set<ChunkPos> calculateRequiredChunks(int loadDistanceBlocks) {
        Set<ChunkPos> required = new HashSet<>();
        int loadDistChunks = Math.max(1, loadDistanceBlocks >> 4);
        for (ChunkPos cp : objectChunks.values()) {
            if (cp == null) continue;
            for(int i = -loadDistChunks; i <= loadDistChunks; i++) { for(int j = -loadDistChunks; j <= loadDistChunks; j++) {
                if (i*i + j*j <= loadDistChunks*loadDistChunks + loadDistChunks) required.add(new ChunkPos(cp.f_45578_ + i, cp.f_45579_ + j));
            }}
        }
        return required;
    }

    public boolean isEmpty() { return trackedObjects.isEmpty(); }
    public void clear() { trackedObjects.clear(); objectPositions.clear(); objectChunks.clear(); }
    public String getDebugInfo() { return String.format("Tracked: %d", trackedObjects.size()); }
}
