package net.seltera;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class PhysicsServerEvents {
    private final wxtRNDjBZrWSuqprTRIYWeg mod;
    public PhysicsServerEvents(wxtRNDjBZrWSuqprTRIYWeg mod) { this.mod = mod; }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        wxtRNDjBZrWSuqprTRIYWeg.LOGGER.info("Physics Mod - Server Started");
        diOlGMvoeeBRwAD world = wxtRNDjBZrWSuqprTRIYWeg.getServerPhysicsWorld();
        if (world != null) {
            UGUlHQUziQsQEJiUu.initializeManager(world);
            for (ServerLevel level : event.getServer().m_129785_()) {
                ResourceKey<Level> dimensionKey = level.m_46472_();
                wxtRNDjBZrWSuqprTRIYWeg.LOGGER.info("Server started, dimension available: {}", dimensionKey.m_135782_());
            }
            wxtRNDjBZrWSuqprTRIYWeg.LOGGER.info("WorldCollisionManager initialized.");
        } else {
            wxtRNDjBZrWSuqprTRIYWeg.LOGGER.error("Server started, but Server Physics World is NULL! Collision Manager not initialized.");
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        wxtRNDjBZrWSuqprTRIYWeg.LOGGER.info("Physics Mod - Server Stopping");
        UGUlHQUziQsQEJiUu.shutdownManager();
        diOlGMvoeeBRwAD world = mod.serverPhysicsWorld;
        if (world != null) {
            wxtRNDjBZrWSuqprTRIYWeg.LOGGER.info("Cleaning up Server Physics World...");
            world.cleanup();
            mod.serverPhysicsWorld = null;
            wxtRNDjBZrWSuqprTRIYWeg.LOGGER.info("Server Physics World cleaned up.");
        } else {
            wxtRNDjBZrWSuqprTRIYWeg.LOGGER.warn("Server stopping, but Server Physics World was already null.");
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            diOlGMvoeeBRwAD world = wxtRNDjBZrWSuqprTRIYWeg.getServerPhysicsWorld();
            if (world != null) {
                try {
                    world.update(1.0f / 20.0f);

                } catch (Exception e) {
                    wxtRNDjBZrWSuqprTRIYWeg.LOGGER.error("Error during server physics world update: {}", e.getMessage(), e);
                }
            }
        }
    }



}
