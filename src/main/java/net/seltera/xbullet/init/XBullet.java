/*
 * Runs its constructor once at mod load. The constructor stores the static instance and loads the
 * Bullet natives from the natives directory, throwing if they fail, since nothing after it may run
 * without them. It then attaches the item and entity registers, event registration, the network
 * channel and the physics object registrations, with client-only parts gated on
 * FMLEnvironment.dist. Finally it registers the server event handler and itself on the Forge bus
 * for command registration. The static getters expose the instance, its jbullet world, the current
 * server level and the terrain manager.
 */
package net.seltera.xbullet.init;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.seltera.PhysicsServerEvents;
import net.seltera.PhysicsWorld;
import net.seltera.XBulletEntities;
import net.seltera.xbullet.natives.NativeLibraryUnpacker;
import net.seltera.xbullet.network.NetworkHandler;
import net.seltera.xbullet.physics.collision.chunkcollison.terrain.TerrainPhysicsManager;
import net.seltera.xbullet.physics.object.physicsobject.registry.PhysicsObjectRegistry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The mod's start: loads the Bullet natives, attaches the registers and handlers, sets up the network
 * channel and the physics object types. The Libbulletjme world is PhysicsWorld.getInstance(); the
 * field serverPhysicsWorld holds the older jbullet world that PhysicsServerEvents steps.
 */
@Mod(XBullet.MODID)
public class XBullet {
    public static final String MODID = "xbullet";
    public static final Logger LOGGER = LogManager.getLogger(MODID);

    /**
     * Set at the start of the constructor and null until then, so getInstance and
     * getServerPhysicsWorld give null before the mod is constructed.
     */
    private static XBullet instance;

    /**
     * Written by PhysicsServerEvents when the server starts and set back to null when it stops.
     */
    public PhysicsWorld serverPhysicsWorld;

    public XBullet() {
        instance = this;
        // A false result throws, which aborts loading of the mod; the two string arguments are
        // passed through as they stand.
        if (!NativeLibraryUnpacker.unpackAndLoadNativeBullet(Path.of("natives"), "Release", "Sp")) {
            throw new IllegalStateException("Could not load the Bullet natives");
        }
        LOGGER.info("Bullet natives loaded.");

        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModItemTypes.ITEMS.register(modBus);
        XBulletEntities.ENTITY_TYPES.register(modBus);
        // Evaluated once and reused, so client-only event registration and renderer registration
        // happen only on a client.
        boolean client = FMLEnvironment.dist.isClient();
        RegisterEvents.register(modBus);
        if (client) RegisterEvents.registerClient(modBus);
        NetworkHandler.register();

        // Registrations are queued first and then performed; the server-side pass runs on both
        // sides, and the renderer pass only on a client.
        PhysicsObjectRegistry.queueRegistrations();
        PhysicsObjectRegistry.performServerRegistration();
        if (client) PhysicsObjectRegistry.performClientRendererRegistration();

        // The handler receives this instance, so its writes to serverPhysicsWorld are visible
        // through getServerPhysicsWorld.
        MinecraftForge.EVENT_BUS.register(new PhysicsServerEvents(this));
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        ModCommands.registerCommon(event.getDispatcher());
    }

    @SubscribeEvent
    public void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        ModCommands.registerClient(event.getDispatcher());
    }

    public static XBullet getInstance() {
        return instance;
    }

    /**
     * Null before construction, and also between a server stop and the next server start.
     */
    public static PhysicsWorld getServerPhysicsWorld() {
        return instance == null ? null : instance.serverPhysicsWorld;
    }

    public static ServerLevel getServerLevel() {
        // getCurrentServer gives null when no server is running, so this returns null instead of
        // throwing.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.m_129783_();
    }

    /**
     * Delegates to TerrainPhysicsManager's static instance; the mod instance itself holds no
     * terrain state.
     */
    public TerrainPhysicsManager getServerTerrainManager() {
        return TerrainPhysicsManager.getInstance();
    }
}
