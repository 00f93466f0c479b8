// Stand-in for Minecraft's Registry, written from the mod's calls.
package net.minecraft.core;

/** Only names the type of a registry key (ResourceKey<Registry<T>>); entries live in ForgeRegistries. */
public interface Registry<T> {
}
