/*
 * Holds one section's priority, load status and computed collisions behind the ticket's own
 * monitor, so every thread sees consistent values. setAdded and setRemovedFromPhysics only move
 * between COMPUTED and ADDED. setLoading and setUnloaded also advance the generation. A Snap taken
 * before asynchronous work lets that work ask afterwards, through isValid, whether the section was
 * reloaded or unloaded in the meantime.
 */
package net.seltera.xbullet.physics.collision.chunkcollison.collision;

import javax.annotation.Nullable;

/**
 * Load state of one section, shared by the server thread, the calculation pool and the physics thread.
 * Each setLoading or setUnloaded starts a new generation; a Snap stays valid while its generation is current.
 */
public class ChunkLoadingTicket {

    private final VerticalChunkPos pos;
    private TicketPriority priority = TicketPriority.NONE;
    private ChunkState status = ChunkState.NONE;
    @Nullable private ChunkCollisions collisions;
    /**
     * Generation counter: only setLoading and setUnloaded raise it. For example, a snap taken at 3
     * is stale once setUnloaded makes it 4, and a later setLoading to 5 does not make it valid
     * again.
     */
    private int snapIndex;

    public ChunkLoadingTicket(VerticalChunkPos pos) {
        this.pos = pos;
    }

    public VerticalChunkPos getPos() {
        return pos;
    }

    public synchronized TicketPriority getPriority() {
        return priority;
    }

    public synchronized void setPriority(TicketPriority priority) {
        this.priority = priority;
    }

    public synchronized ChunkState getStatus() {
        return status;
    }

    @Nullable
    public synchronized ChunkCollisions getCollisions() {
        return collisions;
    }

    public synchronized void setLoading() {
        status = ChunkState.LOADING;
        snapIndex++;
    }

    /**
     * setComputed starts no new generation, so snapshots taken since the last setLoading stay
     * valid. It accepts null collisions and overwrites the status whatever it was before.
     */
    public synchronized void setComputed(@Nullable ChunkCollisions collisions) {
        this.collisions = collisions;
        status = ChunkState.COMPUTED;
    }

    public synchronized void setAdded() {
        // In any other state, for example after setUnloaded, the call has no effect.
        if (status == ChunkState.COMPUTED) {
            status = ChunkState.ADDED;
        }
    }

    public synchronized void setRemovedFromPhysics() {
        if (status == ChunkState.ADDED) {
            status = ChunkState.COMPUTED;
        }
    }

    public synchronized void setUnloaded() {
        status = ChunkState.UNLOADED;
        snapIndex++;
    }

    public synchronized Snap snapshot() {
        return new Snap(this, snapIndex);
    }

    private synchronized boolean isCurrent(int index) {
        // The status check catches a snapshot taken after setUnloaded: its index is current, but
        // it must still report invalid.
        return index == snapIndex && status != ChunkState.UNLOADED;
    }

    public static class Snap {
        private final ChunkLoadingTicket ticket;
        private final int snapIndex;

        private Snap(ChunkLoadingTicket ticket, int snapIndex) {
            this.ticket = ticket;
            this.snapIndex = snapIndex;
        }

        public VerticalChunkPos getPos() {
            return ticket.getPos();
        }

        public int getSnapIndex() {
            return snapIndex;
        }

        public boolean isValid() {
            // This goes through the ticket's synchronized isCurrent, so the check sees the latest
            // generation and status that any thread has written.
            return ticket.isCurrent(snapIndex);
        }
    }
}
