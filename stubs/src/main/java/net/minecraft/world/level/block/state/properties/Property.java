// Stand-in for Minecraft's Property, written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

/** A named block state property with its default value. */
public record Property<T extends Comparable<T>>(String name, T defaultValue) {
}
