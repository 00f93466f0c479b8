/*
 * Collects physics object type registrations in a shared queue and later hands them to the server
 * and client managers. Callers chain register(id), then server and/or client, then queue();
 * queueRegistrations does this for the block and football types. performServerRegistration and
 * performClientRendererRegistration each walk the whole queue without removing entries, so both
 * sides read the same configs, and each must run after queueing. getFactory and
 * getRegisteredIdentifiers answer lookups from whatever PhysicsObjectManager has registered,
 * falling back to null or an empty set.
 */
package net.seltera.xbullet.physics.object.physicsobject.registry;

import java.util.Collections;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.object.physicsobject.PhysicsObject;
import net.seltera.xbullet.physics.object.physicsobject.client.ClientPhysicsObjectManager;
import net.seltera.xbullet.physics.object.physicsobject.factory.PhysicsObjectFactory;
import net.seltera.xbullet.physics.object.physicsobject.manager.PhysicsObjectManager;
import net.seltera.xbullet.physics.test.FootballObject;
import net.seltera.xbullet.physics.test.block.BlockPhysicsObject;
import net.seltera.xbullet.physics.test.block.BlockRenderer;

import org.apache.logging.log4j.Logger;

/**
 * Central registry for defining and facilitating the registration of PhysicsObject types.
 * Uses a builder pattern for clarity and ensures registrations are performed on the correct sides
 * by the relevant manager classes (PhysicsObjectManager and ClientPhysicsObjectManager).
 */
public class PhysicsObjectRegistry {

    private static final Logger LOGGER = XBullet.LOGGER;

    /**
     * Mutable holder for one identifier's factories; either may stay null. The builder keeps
     * writing to this same instance even after queue(), so later server or client calls on that
     * builder change the already queued entry.
     */
    private static class RegistrationConfig {
        final String identifier;
        Class<? extends PhysicsObject> serverFactory;
        Supplier<? extends PhysicsObject.Renderer> clientRendererFactory;

        RegistrationConfig(String id) {
            this.identifier = id;
        }
    }

    /**
     * A ConcurrentLinkedQueue lets other threads add entries while the perform methods iterate,
     * without a ConcurrentModificationException; its iterator is weakly consistent, so entries
     * added mid-loop may or may not be seen.
     */
    private static final Queue<RegistrationConfig> PENDING_REGISTRATIONS = new ConcurrentLinkedQueue<>();

    /**
     * T only narrows what server() accepts; with no explicit type argument it is inferred from its
     * bound, so register(id).server(X.class) compiles for any PhysicsObject subclass.
     */
    public static <T extends PhysicsObject> RegistrationBuilder<T> register(String identifier) {
        return new RegistrationBuilder<>(identifier);
    }

    public static class RegistrationBuilder<T extends PhysicsObject> {
        private final RegistrationConfig config;

        private RegistrationBuilder(String identifier) {
            // A null identifier fails here with a NullPointerException rather than later during
            // registration.
            this.config = new RegistrationConfig(Objects.requireNonNull(identifier, "Identifier cannot be null"));
        }

        public RegistrationBuilder<T> server(Class<? extends T> factory) {
            // A second call keeps the later class and only logs a warning; a null class throws
            // after this check but before the assignment, so the earlier value stays in place.
            if (this.config.serverFactory != null) {
                LOGGER.warn("Server factory for identifier '{}' is being overwritten.", this.config.identifier);
            }
            this.config.serverFactory = Objects.requireNonNull(factory, "Server factory cannot be null");
            return this;
        }

        public RegistrationBuilder<T> client(Supplier<? extends PhysicsObject.Renderer> rendererFactory) {
            if (this.config.clientRendererFactory != null) {
                LOGGER.warn("Client renderer factory for identifier '{}' is being overwritten.", this.config.identifier);
            }
            this.config.clientRendererFactory = Objects.requireNonNull(rendererFactory, "Client renderer factory cannot be null");
            return this;
        }

        public void queue() {
            // An entry with neither factory is logged and dropped. Nothing deduplicates by
            // identifier, so calling queue() twice adds the same config twice.
            if (this.config.serverFactory == null && this.config.clientRendererFactory == null) {
                LOGGER.error("Attempted to queue registration for '{}' without providing a server or client factory.", this.config.identifier);
                return;
            }
            PENDING_REGISTRATIONS.add(this.config);
            LOGGER.debug("Queued physics object registration configuration for: {}", this.config.identifier);
        }
    }

    /**
     * Must run before either perform method, or their loops find nothing; the queue is never
     * cleared, so a second call adds second entries for both identifiers.
     */
    public static void queueRegistrations() {
        LOGGER.debug("Queueing Physics Object registrations...");

        PhysicsObjectRegistry.register(BlockPhysicsObject.TYPE_ID)
                .server(BlockPhysicsObject.class)
                .client(() -> new BlockRenderer())
                .queue();
        PhysicsObjectRegistry.register(FootballObject.IDENTIFIER)
                .server(FootballObject.class)
                .client(() -> new FootballObject.FootballRenderer())
                .queue();

        LOGGER.debug("Finished queueing Physics Object registrations.");
    }

    public static void performServerRegistration() {
        PhysicsObjectManager manager = PhysicsObjectManager.getInstance();

        LOGGER.info("Performing queued server-side physics object registration...");
        int count = 0;
        // Only entries with a server class are passed on. Each registration has its own try, so
        // one failing type does not stop the rest, and count ends as the number that returned
        // normally; for example, two entries with one throwing give a count of 1.
        for (RegistrationConfig config : PENDING_REGISTRATIONS) {
            if (config.serverFactory != null) {
                try {
                    manager.registerPhysicsObjectType(config.identifier, config.serverFactory);
                    LOGGER.debug("Registered server factory for: {}", config.identifier);
                    count++;
                } catch (Throwable t) {
                    LOGGER.error("Failed server registration for: {}", config.identifier, t);
                }
            }
        }
        LOGGER.debug("Finished server-side physics object registration. Registered {} factories.", count);
    }

    @OnlyIn(Dist.CLIENT)
    public static void performClientRendererRegistration() {

        ClientPhysicsObjectManager clientManager = ClientPhysicsObjectManager.getInstance();
        LOGGER.debug("Performing queued client-side physics object renderer registration...");
        int count = 0;
        for (RegistrationConfig config : PENDING_REGISTRATIONS) {
            if (config.clientRendererFactory != null) {
                try {
                    // The cast from Supplier<? extends Renderer> to Supplier<Renderer> is sound
                    // because a supplier only produces values, and whatever subtype it returns is
                    // still a Renderer.
                    @SuppressWarnings("unchecked")
                    Supplier<PhysicsObject.Renderer> exactTypeFactory =
                            (Supplier<PhysicsObject.Renderer>) config.clientRendererFactory;

                    clientManager.registerRendererFactory(config.identifier, exactTypeFactory);
                    LOGGER.debug("Registered client renderer factory for: {}", config.identifier);
                    count++;
                } catch (Throwable t) {
                    LOGGER.error("Failed client renderer registration for: {}", config.identifier, t);
                }
            }
        }
        LOGGER.debug("Finished client-side physics object renderer registration. Registered {} factories.", count);
    }

    @Nullable
    public static PhysicsObjectFactory getFactory(String identifier) {
        PhysicsObjectManager manager = PhysicsObjectManager.getInstance();
        if (manager != null) {
            try {
                // Returns a reference to the manager's NBT loader only when the identifier is
                // already in the manager's registered set, so lookups made before
                // performServerRegistration give null. The same method serves every identifier;
                // the returned factory does not carry the identifier itself.
                return manager.getRegisteredTypeIdentifiers().contains(identifier) ? manager::loadPhysicsObjectFromNbt : null;
            } catch (Exception e) {
                LOGGER.error("Error retrieving factory for identifier '{}' from PhysicsObjectManager.", identifier, e);
                return null;
            }
        } else {
            return null;
        }
    }

    public static Set<String> getRegisteredIdentifiers() {
        PhysicsObjectManager manager = PhysicsObjectManager.getInstance();
        if (manager != null) {
            try {
                Set<String> identifiers = manager.getRegisteredTypeIdentifiers();
                // Returns an unmodifiable view, so callers cannot change the manager's set through
                // it but may see its later changes; a null set from the manager becomes an empty
                // set.
                return identifiers != null ? Collections.unmodifiableSet(identifiers) : Collections.emptySet();
            } catch (Exception e) {
                LOGGER.error("Error retrieving registered identifiers from PhysicsObjectManager.", e);
                return Collections.emptySet();
            }
        } else {
            return Collections.emptySet();
        }
    }
}
