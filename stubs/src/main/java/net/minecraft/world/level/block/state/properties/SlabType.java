// Stand-in for Minecraft's SlabType, written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

public enum SlabType { TOP, BOTTOM, DOUBLE }
