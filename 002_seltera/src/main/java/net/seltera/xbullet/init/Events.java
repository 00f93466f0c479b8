package net.seltera.xbullet.init;

import com.jme3.math.Vector3f;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.seltera.xbullet.physics.collision.chunkcollison.collision.TicketPriority;
import net.seltera.xbullet.physics.collision.chunkcollison.collision.VerticalChunkPos;
import net.seltera.xbullet.physics.collision.chunkcollison.terrain.TerrainPhysicsManager;
import net.seltera.xbullet.physics.init.PhysicsWorld;
import net.seltera.xbullet.physics.object.physicsobject.IPhysicsObject;
import net.seltera.xbullet.physics.object.physicsobject.PhysicsObjectManager;
import net.seltera.xbullet.physics.object.physicsobject.riding.ServerPhysicsRidingManager;

@Mod.EventBusSubscriber(modid = "xbullet", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class Events {

    private static final Set<VerticalChunkPos> previouslyNeededChunks = ConcurrentHashMap.newKeySet();
    private static int terrainActivationTickCounter = 0;
    private static final int TERRAIN_ACTIVATION_CHECK_INTERVAL = 10;
    private static final Vector3f tempLocation = new Vector3f();

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        ServerLevel primaryLevel = server.m_129783_();

        if (XBullet.serverPhysicsWorld == null) {
            XBullet.serverPhysicsWorld = new PhysicsWorld();
        }

        try {
            // Initialize the physics world unless it is already running
            if (!XBullet.serverPhysicsWorld.isRunning()) {
                XBullet.serverPhysicsWorld.initialize();
                XBullet.LOGGER.info("PhysicsWorld initialized and running.");
            } else {
                XBullet.LOGGER.warn("PhysicsWorld was already running on server start?");
            }
        } catch (Exception e) {
            XBullet.LOGGER.error("Failed to initialize PhysicsWorld!", e);
            XBullet.serverPhysicsWorld = null;
            return;
        }

        if (primaryLevel != null && XBullet.serverPhysicsWorld != null) {
            try {
                PhysicsObjectManager.getInstance().initialize(XBullet.serverPhysicsWorld, primaryLevel);
                XBullet.LOGGER.info("PhysicsObjectManager initialized for level {}.", primaryLevel.m_46472_().m_135782_());


                if (XBullet.serverTerrainManager == null) {
                    XBullet.serverTerrainManager = new TerrainPhysicsManager(primaryLevel, XBullet.serverPhysicsWorld);
                    XBullet.LOGGER.info("TerrainPhysicsManager initialized for level {}.", primaryLevel.m_46472_().m_135782_());
                } else {
                    XBullet.LOGGER.warn("TerrainPhysicsManager was already initialized on server start?");
                }

            } catch (Exception e) {
                XBullet.LOGGER.error("Failed to initialize Physics managers for level {}! Physics will be disabled for this level.", primaryLevel.m_46472_().m_135782_(), e);
                if (PhysicsObjectManager.getInstance().isInitialized()) {
                    PhysicsObjectManager.getInstance().shutdown();
                }
                if (XBullet.serverTerrainManager != null) {
                    XBullet.serverTerrainManager.onWorldUnload();
                    XBullet.serverTerrainManager = null;
                }
                if (XBullet.serverPhysicsWorld != null) {
                    XBullet.serverPhysicsWorld.stop();
                    XBullet.serverPhysicsWorld = null;
                }
            }
        } else {
            XBullet.LOGGER.error("Could not get primary server level or PhysicsWorld to initialize physics managers! Physics will not function.");
            if (XBullet.serverPhysicsWorld != null) {
                XBullet.serverPhysicsWorld.stop();
                XBullet.serverPhysicsWorld = null;
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        XBullet.LOGGER.info("Server stopping, shutting down physics...");

        if (XBullet.serverTerrainManager != null) {
            try {
                XBullet.serverTerrainManager.onWorldUnload();
                previouslyNeededChunks.clear();
                XBullet.LOGGER.info("TerrainPhysicsManager shutdown.");
            } catch (Exception e) {
                XBullet.LOGGER.error("Error shutting down TerrainPhysicsManager", e);
            } finally {
                XBullet.serverTerrainManager = null;
            }
        } else {
            XBullet.LOGGER.info("TerrainPhysicsManager was null or not running on server stopping.");
            previouslyNeededChunks.clear();
        }

        try {
            PhysicsObjectManager.getInstance().shutdown();
            XBullet.LOGGER.info("PhysicsObjectManager shutdown.");
        } catch (Exception e) {
            XBullet.LOGGER.error("Error shutting down PhysicsObjectManager", e);
        }

        if (XBullet.serverPhysicsWorld != null) {
            try {
                XBullet.serverPhysicsWorld.stop();
                XBullet.LOGGER.info("PhysicsWorld stopped.");
            } catch (Exception e) {
                XBullet.LOGGER.error("Error stopping PhysicsWorld", e);
            } finally {
                XBullet.serverPhysicsWorld = null;
            }
        } else {
            XBullet.LOGGER.info("PhysicsWorld was null or not running on server stopping.");
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.side.isServer()) {
            PhysicsObjectManager objManager = PhysicsObjectManager.getInstance();
            TerrainPhysicsManager terrainManager = XBullet.serverTerrainManager;

            if (objManager != null && objManager.isInitialized() && terrainManager != null) {
                try {
                    // 1. Update object states
                    objManager.serverTick();

                    // 2. Activation check (Load/Unload TerrainChunk subscriptions)
                    terrainActivationTickCounter++;
                    if (terrainActivationTickCounter >= TERRAIN_ACTIVATION_CHECK_INTERVAL) {
                        terrainActivationTickCounter = 0;

                        Set<VerticalChunkPos> currentNeededChunks = new HashSet<>();
                        for (IPhysicsObject obj : objManager.getAllPhysicsObjects()) {
                            if (obj != null && !obj.isRemoved() && obj.getRigidBody() != null && obj.getRigidBody().isActive()) {
                                try {
                                    Vector3f objPos = obj.getCurrentTransform().getTranslation();
                                    currentNeededChunks.addAll(terrainManager.getNeededChunksAround(objPos));
                                } catch (Exception e) {
                                    XBullet.LOGGER.error("Error getting needed chunks around object {} during terrain activation check.", obj.getPhysicsId(), e);
                                }
                            }
                        }

                        Set<VerticalChunkPos> chunksToSubscribe = new HashSet<>(currentNeededChunks);
                        chunksToSubscribe.removeAll(previouslyNeededChunks);
                        for (VerticalChunkPos pos : chunksToSubscribe) {
                            terrainManager.subscribeToChunk(pos, TicketPriority.MEDIUM); // Use a default value (MEDIUM)
                        }

                        Set<VerticalChunkPos> chunksToUnsubscribe = new HashSet<>(previouslyNeededChunks);
                        chunksToUnsubscribe.removeAll(currentNeededChunks);
                        for (VerticalChunkPos pos : chunksToUnsubscribe) {
                            terrainManager.unsubscribeFromChunk(pos);
                        }

                        previouslyNeededChunks.clear();
                        previouslyNeededChunks.addAll(currentNeededChunks);
                    }

                    // 3. Tick the terrain manager
                    terrainManager.tick();

                } catch (Exception e) {
                    XBullet.LOGGER.error("Error during Physics system server tick", e);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        if(event.getEntity() instanceof ServerPlayer player) {
            ServerPhysicsRidingManager.getInstance().onPlayerLoggedOut(player);
        }
    }
}
