/*
 * Forge event handlers keep terrain collision in step with the server world, delegating the work
 * to the TerrainPhysicsManager singleton. Server start creates that manager; server stop shuts it
 * down and resets the static state kept here. On every tenth end-of-tick, the chunks needed around
 * each active physics object are gathered and compared with the previous check's set, so only
 * newly needed chunks are subscribed and only dropped ones are unsubscribed. The manager's own
 * tick runs on every end-of-tick, and chunk unloads and block neighbor updates are forwarded to it
 * when it is ready.
 */
package net.seltera.xbullet.physics.collision.chunkcollison;

import com.jme3.math.Vector3f;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.collision.chunkcollison.collision.TicketPriority;
import net.seltera.xbullet.physics.collision.chunkcollison.collision.VerticalChunkPos;
import net.seltera.xbullet.physics.collision.chunkcollison.terrain.TerrainPhysicsManager;
import net.seltera.xbullet.physics.init.PhysicsWorld;
import net.seltera.xbullet.physics.object.physicsobject.IPhysicsObject;
import net.seltera.xbullet.physics.object.physicsobject.manager.PhysicsObjectManager;

public class TerrainEventHandler {

    /**
     * The needed-chunk set from the last activation check; the diff against it decides which
     * subscriptions change, and it is emptied on server stop so a new server starts with nothing
     * remembered.
     */
    private static final Set<VerticalChunkPos> previouslyNeededChunks = ConcurrentHashMap.newKeySet();

    /**
     * Counts server end-ticks since the last activation check; reset to 0 when it reaches the
     * interval and whenever chunk state is cleared.
     */
    private static int terrainActivationTickCounter = 0;
    private static final int TERRAIN_ACTIVATION_CHECK_INTERVAL = 10;

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        // Only unloads from a server level whose key equals Level.f_46428_ are forwarded;
        // client-side levels and other keys are ignored.
        if (!(event.getLevel() instanceof ServerLevel) || !((ServerLevel)event.getLevel()).m_46472_().equals(Level.f_46428_)) {
            return;
        }

        TerrainPhysicsManager terrainManager = TerrainPhysicsManager.getInstance();
        // Unloads arriving before initialization, or after shutdown when no instance exists, are
        // dropped.
        if (terrainManager == null || !terrainManager.isInitialized()) {
            return;
        }

        // Exceptions are logged together with the chunk's m_7697_() value and swallowed, so a
        // failing unload does not escape the event handler.
        try {
            terrainManager.onMinecraftChunkUnload(event);
        } catch (Exception e) {
            XBullet.LOGGER.error("Error during TerrainPhysicsManager onMinecraftChunkUnload for chunk {} in TerrainEventHandler: {}",
                event.getChunk().m_7697_(), e.getMessage(), e);
        }
    }

    @SubscribeEvent
    public static void onBlockChange(BlockEvent.NeighborNotifyEvent event) {
        PhysicsObjectManager objManager = PhysicsObjectManager.getInstance();
        if (objManager == null || !objManager.isInitialized()) {
            return;
        }

        // Only updates in the level the object manager manages are handled; serverWorld is bound
        // only when the event's level is a ServerLevel.
        if (!(event.getLevel() instanceof ServerLevel serverWorld) || serverWorld.m_46472_() != objManager.getManagedLevel().m_46472_()) {
            return;
        }

        TerrainPhysicsManager terrainManager = TerrainPhysicsManager.getInstance();
        if (terrainManager == null) {
            XBullet.LOGGER.trace("TerrainManager not available for block change");
            return;
        }
        try {
            BlockPos pos = event.getPos();
            VerticalChunkPos vPos = VerticalChunkPos.fromBlockPos(pos);

            // Block changes in a vertical chunk whose physics is not ready yet are ignored here.
            if (terrainManager.isChunkPhysicsReady(vPos)) {
                terrainManager.onBlockChange(event);
            }

        } catch (Exception e) {
            XBullet.LOGGER.error("Error handling block change", e);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Acts only in the END phase on the server, so the counter below advances once per server
        // tick.
        if (event.phase != TickEvent.Phase.END || !event.side.isServer()) {
            return;
        }

        TerrainPhysicsManager terrainManager = TerrainPhysicsManager.getInstance();
        if (terrainManager == null) {
            return;
        }

        // May be null; then no object contributes chunks, the needed set stays empty and every
        // previously needed chunk is unsubscribed at the check.
        PhysicsObjectManager physicsObjectManager = PhysicsObjectManager.getInstance();

        try {
            terrainActivationTickCounter++;
            // With an interval of 10 the counter climbs 1 through 10, the check runs on reaching
            // 10, and counting restarts from 0, so the set is rebuilt every tenth tick.
            if (terrainActivationTickCounter >= TERRAIN_ACTIVATION_CHECK_INTERVAL) {
                terrainActivationTickCounter = 0;

                Set<VerticalChunkPos> currentNeededChunks = new HashSet<>();
                if (physicsObjectManager != null) {
                    for (IPhysicsObject obj : physicsObjectManager.getAllPhysicsObjects()) {
                        // Removed objects and those whose rigid body is missing or inactive
                        // contribute no chunks, so chunks kept only for a body that went inactive
                        // are unsubscribed at the next check.
                        if (obj == null || obj.isRemoved() || obj.getRigidBody() == null || !obj.getRigidBody().isActive()) {
                            continue;
                        }
                        // A failure for one object is logged and skipped so the remaining objects
                        // still contribute their chunks.
                        try {
                            Vector3f objPos = obj.getCurrentTransform().getTranslation();
                            currentNeededChunks.addAll(terrainManager.getNeededChunksAround(objPos));
                        } catch (Exception e) {
                            XBullet.LOGGER.error("Error getting needed chunks around object {} during terrain activation check.", obj.getPhysicsId(), e);
                        }
                    }
                }

                // Example: previous {A, B} and current {B, C} subscribe C, unsubscribe A and leave
                // B's subscription untouched.
                Set<VerticalChunkPos> chunksToSubscribe = new HashSet<>(currentNeededChunks);
                chunksToSubscribe.removeAll(previouslyNeededChunks);
                for (VerticalChunkPos pos : chunksToSubscribe) {
                    terrainManager.subscribeToChunk(pos, TicketPriority.MEDIUM);
                }

                Set<VerticalChunkPos> chunksToUnsubscribe = new HashSet<>(previouslyNeededChunks);
                chunksToUnsubscribe.removeAll(currentNeededChunks);
                for (VerticalChunkPos pos : chunksToUnsubscribe) {
                    terrainManager.unsubscribeFromChunk(pos);
                }

                // The remembered set is replaced only after both loops finish; if a subscribe or
                // unsubscribe call throws, the old set stays and is diffed again at the next
                // check.
                previouslyNeededChunks.clear();
                previouslyNeededChunks.addAll(currentNeededChunks);
            }

            // The manager ticks every server tick regardless of the interval; an exception in the
            // check above skips it for that tick.
            terrainManager.tick();

        } catch (Exception e) {
            XBullet.LOGGER.error("Error during TerrainEventHandler server tick", e);
        }
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        XBullet.LOGGER.debug("Server starting: Attempting to initialize TerrainPhysicsManager...");
        // The level from m_129783_() and the PhysicsWorld must both be non-null before the manager
        // is created; if either is missing, that is logged and initialization is skipped.
        Level serverLevel = event.getServer().m_129783_();
        PhysicsWorld physicsWorld = PhysicsWorld.getInstance();

        if (serverLevel == null) {
            XBullet.LOGGER.error("Cannot initialize TerrainPhysicsManager: ServerLevel (overworld) is null.");
            return;
        }
        if (physicsWorld == null) {
            XBullet.LOGGER.error("Cannot initialize TerrainPhysicsManager: PhysicsWorld from PhysicsObjectManager is null.");
            return;
        }

        TerrainPhysicsManager.initialize(serverLevel, physicsWorld);

        // Success is judged by getInstance returning a manager after initialize has run.
        if (TerrainPhysicsManager.getInstance() == null) {
            XBullet.LOGGER.error("TerrainPhysicsManager FAILED to initialize during ServerStartingEvent!");
        } else {
            XBullet.LOGGER.debug("TerrainPhysicsManager successfully initialized or was already initialized.");
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        XBullet.LOGGER.debug("Server stopping: Cleaning up TerrainPhysicsManager...");
        // The manager is shut down first, then the remembered chunks and tick counter are reset so
        // a later server start begins a fresh diff.
        TerrainPhysicsManager.clearInstanceAndShutdown();
        clearChunkStateInternal();
    }

    private static void clearChunkStateInternal() {
        if (!previouslyNeededChunks.isEmpty()) {
            XBullet.LOGGER.debug("Clearing previously needed chunks in TerrainEventHandler.");
            previouslyNeededChunks.clear();
        }
        terrainActivationTickCounter = 0;
    }

    /**
     * Resets the remembered chunks and counter outside server stop; it does not change any
     * subscriptions held by the manager.
     */
    public static void clearChunkState() {
        XBullet.LOGGER.debug("Clearing previously needed chunks in TerrainEventHandler due to explicit call (clearChunkState).");
        clearChunkStateInternal();
    }

}
