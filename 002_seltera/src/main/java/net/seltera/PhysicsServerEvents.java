package net.seltera;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class PhysicsServerEvents {

    private final PhysicsMod mod;

    public PhysicsServerEvents(PhysicsMod mod) {
        this.mod = mod;
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        PhysicsMod.LOGGER.info("Physics Mod - Server Started");
        PhysicsMod xbullet = PhysicsMod.getInstance();
        if (xbullet != null) {
            // Create server physics world here.
            if (xbullet.serverPhysicsWorld == null) {
                xbullet.serverPhysicsWorld = new ServerPhysicsWorld();
                PhysicsMod.LOGGER.info("Server Physics World created in onServerStarted.");
            } else {
                PhysicsMod.LOGGER.warn("Server Physics World was already created before onServerStarted?");
            }
            WorldCollisionManager.initializeManager(xbullet.serverPhysicsWorld);

            // Iterate through levels after world creation
            for (ServerLevel level : event.getServer().m_129785_()) {
                ResourceKey<Level> worldKey = level.m_46472_();
                PhysicsMod.LOGGER.info("Server started, dimension available: {}", worldKey.m_135782_());
            }
            PhysicsMod.LOGGER.info("WorldCollisionManager initialized.");
        } else {
            PhysicsMod.LOGGER.error("XBullet instance is null during server start!");
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        PhysicsMod.LOGGER.info("Physics Mod - Server Stopping");
        WorldCollisionManager.shutdownManager();
        ServerPhysicsWorld world = mod.serverPhysicsWorld;
        if (world != null) {
            PhysicsMod.LOGGER.info("Cleaning up Server Physics World...");
            world.cleanup();
            mod.serverPhysicsWorld = null;
            PhysicsMod.LOGGER.info("Server Physics World cleaned up.");
        } else {
            PhysicsMod.LOGGER.warn("Server stopping, but Server Physics World was already null.");
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            ServerPhysicsWorld serverWorld = PhysicsMod.getServerPhysicsWorld();
            if (serverWorld != null) {
                try {
                    serverWorld.update(1.0f / 20.0f);
                } catch (Exception e) {
                    PhysicsMod.LOGGER.error("Error during server physics world update: {}", e.getMessage(), e);
                }
            }
        }
    }
}
