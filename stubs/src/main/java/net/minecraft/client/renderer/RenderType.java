// Stand-in for Minecraft's RenderType, written from the mod's calls.
package net.minecraft.client.renderer;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** A named way of drawing, optionally bound to one texture. Equal name and texture mean the same type. */
public final class RenderType {
    private static final RenderType SOLID = new RenderType("solid", null);
    private static final RenderType CUTOUT = new RenderType("cutout", null);
    private static final RenderType TRANSLUCENT = new RenderType("translucent", null);

    private final String name;
    private final ResourceLocation texture;

    private RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    /** solid */
    public static RenderType m_110451_() {
        return SOLID;
    }

    /** cutout: the fallback for blocks that let light through */
    public static RenderType m_110457_() {
        return CUTOUT;
    }

    /** translucent */
    public static RenderType m_110466_() {
        return TRANSLUCENT;
    }

    /** textured, cutout (what OBJ models use when opaque) */
    public static RenderType m_110458_(ResourceLocation texture) {
        return new RenderType("entity_cutout", texture);
    }

    /** textured, translucent (what OBJ models use when transparent) */
    public static RenderType m_110473_(ResourceLocation texture) {
        return new RenderType("entity_translucent", texture);
    }

    public String name() {
        return name;
    }

    public ResourceLocation texture() {
        return texture;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RenderType other && name.equals(other.name) && Objects.equals(texture, other.texture);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, texture);
    }

    @Override
    public String toString() {
        return texture == null ? "RenderType[" + name + "]" : "RenderType[" + name + ", " + texture + "]";
    }
}
