// Stand-in for Minecraft's EntityRendererProvider, written from the mod's calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

/** Makes a renderer for one entity type; the mod passes renderer constructors (Renderer::new). */
@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    /** What renderers are built with; the mod's renderers only pass it on. */
    class Context {
    }
}
