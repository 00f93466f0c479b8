// Stand-in for Minecraft's EntityRenderDispatcher, written from the mod's calls.
package net.minecraft.client.renderer.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Knows the renderer of each entity class (the host registers them); a subclass falls back to its superclass's renderer. */
public class EntityRenderDispatcher {
    private final Map<Class<?>, EntityRenderer<?>> renderers = new ConcurrentHashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?>> byType = new ConcurrentHashMap<>();

    /** The renderer of one entity type (from EntityRenderersEvent.RegisterRenderers). */
    public void register(EntityType<?> type, EntityRenderer<?> renderer) {
        byType.put(type, renderer);
    }

    public <T extends Entity> void register(Class<T> entityClass, EntityRenderer<? super T> renderer) {
        renderers.put(entityClass, renderer);
    }

    /** getRenderer, or null when no renderer is registered for the entity's class or a superclass */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        EntityRenderer<?> ofType = byType.get(entity.getType());
        if (ofType != null) return (EntityRenderer<? super T>) ofType;
        for (Class<?> c = entity.getClass(); c != null; c = c.getSuperclass()) {
            EntityRenderer<?> renderer = renderers.get(c);
            if (renderer != null) {
                return (EntityRenderer<? super T>) renderer;
            }
        }
        return null;
    }
}
