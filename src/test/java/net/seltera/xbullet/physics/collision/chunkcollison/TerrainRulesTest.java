/*
 * Tests two terrain rules on the shared PhysicsWorld. The first rule is that a ChunkLoadingTicket
 * snapshot stays valid only until the ticket loads again or unloads. The second is that
 * queueForDisposal on a ChunkCollisions takes out its own body without unmapping a newer body at
 * the same position. In the second test, AddTerrainBodyCommand maps the older body; the newer one
 * is then put into the map and the space through world.execute. Both bodies are in the space while
 * the map points at the newer one.
 */
package net.seltera.xbullet.physics.collision.chunkcollison;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.seltera.xbullet.HostTest;
import net.seltera.xbullet.physics.collision.chunkcollison.collision.ChunkCollisions;
import net.seltera.xbullet.physics.collision.chunkcollison.collision.ChunkLoadingTicket;
import net.seltera.xbullet.physics.collision.chunkcollison.collision.VerticalChunkPos;
import net.seltera.xbullet.physics.collision.chunkcollison.pcmd.AddTerrainBodyCommand;
import net.seltera.xbullet.physics.collision.chunkcollison.terrain.ChunkTerrainCalculator;
import net.seltera.xbullet.physics.init.PhysicsWorld;
import org.junit.jupiter.api.Test;

/** The rules the terrain life cycle rests on: stale async results are told apart, disposal goes by identity. */
class TerrainRulesTest extends HostTest {
    /**
     * One section shared by both tests; the second test builds both of its bodies from the server
     * level's blocks at this position.
     */
    private static final VerticalChunkPos POS = new VerticalChunkPos(-2, 3, -2);

    @Test
    void aSnapshotIsStaleOnceTheTicketLoadsAgainOrUnloads() {
        ChunkLoadingTicket ticket = new ChunkLoadingTicket(POS);
        ticket.setLoading();
        ChunkLoadingTicket.Snap first = ticket.snapshot();
        assertTrue(first.isValid());
        // A second setLoading with no unload in between is enough to make the first snapshot
        // stale.
        ticket.setLoading();
        ChunkLoadingTicket.Snap second = ticket.snapshot();
        assertFalse(first.isValid(), "a result of the earlier load is discarded");
        assertTrue(second.isValid());
        ticket.setUnloaded();
        assertFalse(second.isValid(), "a result for an unloaded section is discarded");
    }

    @Test
    void disposingAReplacedSectionTakesOnlyItsOwnBodyAndOnlyOnce() {
        PhysicsWorld world = PhysicsWorld.getInstance();
        ChunkCollisions older = build();
        ChunkCollisions newer = build();
        AddTerrainBodyCommand.queue(world, POS, older.getBody());
        // A rebuild maps and adds the newer body while the older one is still to be disposed of.
        world.execute(() -> {
            world.getPhysicsTerrainBodies().put(POS, newer.getBody());
            world.getDynamicsWorld().addCollisionObject(newer.getBody());
        });
        assertTrue(waitFor(40, () -> newer.getBody().isInWorld() && older.getBody().isInWorld()));

        older.queueForDisposal(world);
        // Queued twice: the checks below hold only if the repeated call removes nothing more,
        // neither the newer body mapped at POS nor the older body a second time.
        older.queueForDisposal(world);
        assertTrue(waitFor(40, () -> !older.getBody().isInWorld()), "the replaced body leaves the space");
        // Extra ticks give any wrongly queued second disposal time to run before the map and the
        // space are checked.
        host.waitTicks(5);
        assertSame(newer.getBody(), world.getPhysicsTerrainBodies().get(POS), "the newer body stays mapped");
        assertTrue(newer.getBody().isInWorld(), "and in the space");

        newer.queueForDisposal(world);
        assertTrue(waitFor(40, () -> world.getPhysicsTerrainBodies().get(POS) == null && !newer.getBody().isInWorld()));
    }

    private static ChunkCollisions build() {
        // The calculation is run through server(...), and its result feeds the ChunkCollisions.
        // buildBody then makes the body, so each returned instance already has one before it is
        // queued.
        ChunkCollisions collisions = new ChunkCollisions(POS, server(() -> ChunkTerrainCalculator.calculate(host.server.m_129783_(), POS)));
        collisions.buildBody();
        return collisions;
    }
}
