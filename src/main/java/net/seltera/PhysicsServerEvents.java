/*
 * Ties the server's lifecycle to the PhysicsWorld held in the mod's serverPhysicsWorld field. On
 * start it creates that world if absent and hands it to WorldCollisionManager. On every tick end
 * it steps the world. On stopping it shuts the manager down first, then cleans up the world and
 * clears the field. Start must run before ticks can step anything, because the tick handler does
 * nothing while the field is null.
 */
package net.seltera;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.seltera.xbullet.init.XBullet;

public class PhysicsServerEvents {

    /**
     * The mod instance whose serverPhysicsWorld field these handlers create, step and clear.
     */
    private final XBullet mod;

    public PhysicsServerEvents(XBullet mod) {
        this.mod = mod;
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        XBullet.LOGGER.info("Physics Mod - Server Started");
        XBullet xbullet = mod;
        if (xbullet != null) {
            // Create server physics world here.
            if (xbullet.serverPhysicsWorld == null) {
                // The field is public, so other code may have set it already; in that case the
                // existing world is kept and handed to the manager.
                xbullet.serverPhysicsWorld = new PhysicsWorld();
                XBullet.LOGGER.info("Server Physics World created in onServerStarted.");
            } else {
                XBullet.LOGGER.warn("Server Physics World was already created before onServerStarted?");
            }
            // Runs after the world exists, so the manager always receives a non-null world here.
            WorldCollisionManager.initializeManager(xbullet.serverPhysicsWorld);

            // Iterate through levels after world creation
            for (ServerLevel level : event.getServer().m_129785_()) {
                // The loop over the server's levels only logs each dimension key; it changes no
                // state.
                ResourceKey<Level> worldKey = level.m_46472_();
                XBullet.LOGGER.info("Server started, dimension available: {}", worldKey.m_135782_());
            }
            XBullet.LOGGER.info("WorldCollisionManager initialized.");
        } else {
            XBullet.LOGGER.error("XBullet instance is null during server start!");
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        XBullet.LOGGER.info("Physics Mod - Server Stopping");
        // The manager is shut down before the world is cleaned up, so it stops before the bodies
        // are removed.
        WorldCollisionManager.shutdownManager();
        PhysicsWorld world = mod.serverPhysicsWorld;
        if (world != null) {
            XBullet.LOGGER.info("Cleaning up Server Physics World...");
            world.cleanup();
            // Clearing the field stops onServerTick from stepping a world that has been cleaned
            // up.
            mod.serverPhysicsWorld = null;
            XBullet.LOGGER.info("Server Physics World cleaned up.");
        } else {
            XBullet.LOGGER.warn("Server stopping, but Server Physics World was already null.");
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Steps only in the END phase, so the simulation advances once per server tick rather than
        // twice.
        if (event.phase == TickEvent.Phase.END) {
            PhysicsWorld serverWorld = mod.serverPhysicsWorld;
            if (serverWorld != null) {
                try {
                    // 1/20 s per tick with PhysicsWorld's 1/60 s fixed step gives about three
                    // substeps per tick.
                    serverWorld.update(1.0f / 20.0f);
                } catch (Exception e) {
                    // The exception is logged and swallowed, so one bad step does not stop the
                    // server tick.
                    XBullet.LOGGER.error("Error during server physics world update: {}", e.getMessage(), e);
                }
            }
        }
    }
}
