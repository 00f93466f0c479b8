/*
 * Subscribes handler classes to the Forge game event bus, in a common set and a client set.
 * Passing a Class to register subscribes only its static @SubscribeEvent methods, so each listed
 * class must handle its events through static methods.
 */
package net.seltera.xbullet.init;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.seltera.xbullet.physics.collision.chunkcollison.TerrainEventHandler;
import net.seltera.xbullet.physics.object.physicsobject.client.ClientPhysicsObjectManager;
import net.seltera.xbullet.physics.object.physicsobject.client.input.ClientInputHandler;
import net.seltera.xbullet.physics.object.physicsobject.client.renderer.PhysicsObjectRenderer;
import net.seltera.xbullet.physics.object.physicsobject.manager.PhysicsObjectManager;
import net.seltera.xbullet.physics.object.physicsobject.manager.PhysicsObjectManagerEvents;
import net.seltera.xbullet.physics.object.physicsobject.riding.packet.CommonRidingEventHandler;

public class RegisterEvents {
    public static void register(IEventBus modEventBus) {
        MinecraftForge.EVENT_BUS.register(Events.class);
        MinecraftForge.EVENT_BUS.register(PhysicsObjectManager.class);
        MinecraftForge.EVENT_BUS.register(PhysicsObjectManagerEvents.class);
        MinecraftForge.EVENT_BUS.register(CommonRidingEventHandler.class);
        MinecraftForge.EVENT_BUS.register(TerrainEventHandler.class);
    }

    /**
     * Only the handlers listed here are added by this method; calling register alone leaves input
     * handling, client object tracking and rendering unsubscribed.
     */
    public static void registerClient(IEventBus modEventBus) {
        MinecraftForge.EVENT_BUS.register(ClientInputHandler.class);
        MinecraftForge.EVENT_BUS.register(ClientPhysicsObjectManager.class);
        MinecraftForge.EVENT_BUS.register(PhysicsObjectRenderer.class);
    }
}
