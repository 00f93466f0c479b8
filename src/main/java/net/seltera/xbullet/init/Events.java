/*
 * Ties the shared PhysicsWorld, held in the static PhysicsWorld.serverPhysicsWorld field, to the
 * server lifecycle. onServerStarted creates the world if the field is empty and initializes it
 * unless it is already running; onServerStopping stops it and clears the field, so the next server
 * start builds a fresh instance.
 */
package net.seltera.xbullet.init;

import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.seltera.xbullet.physics.init.PhysicsWorld;

/** Starts the one PhysicsWorld when the server has started and stops it when the server stops. */
@Mod.EventBusSubscriber(modid = "xbullet", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class Events {

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // An existing instance is reused rather than replaced.
        if (PhysicsWorld.serverPhysicsWorld == null) {
            PhysicsWorld.serverPhysicsWorld = new PhysicsWorld();
        }

        try {
            // Initialize the physics world unless it is already running
            if (!PhysicsWorld.serverPhysicsWorld.isRunning()) {
                PhysicsWorld.serverPhysicsWorld.initialize();
                XBullet.LOGGER.info("PhysicsWorld initialized and running.");
            } else {
                XBullet.LOGGER.warn("PhysicsWorld was already running on server start?");
            }
        } catch (Exception e) {
            XBullet.LOGGER.error("Failed to initialize PhysicsWorld!", e);
            // A failed initialize clears the field, so other code sees no world instead of a
            // half-started one.
            PhysicsWorld.serverPhysicsWorld = null;
            return;
        }
    }

    // Runs after the object manager and the terrain manager have shut down.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerStopping(ServerStoppingEvent event) {
        XBullet.LOGGER.info("Server stopping, shutting down physics...");

        if (PhysicsWorld.serverPhysicsWorld != null) {
            try {
                PhysicsWorld.serverPhysicsWorld.stop();
                XBullet.LOGGER.info("PhysicsWorld stopped.");
            } catch (Exception e) {
                XBullet.LOGGER.error("Error stopping PhysicsWorld", e);
            } finally {
                // Cleared in finally so that even a stop that throws leaves no reference for the
                // next start to reuse.
                PhysicsWorld.serverPhysicsWorld = null;
            }
        } else {
            // Reached only when the field is null; a non-null world that is not running still goes
            // through stop above.
            XBullet.LOGGER.info("PhysicsWorld was null or not running on server stopping.");
        }
    }
}
