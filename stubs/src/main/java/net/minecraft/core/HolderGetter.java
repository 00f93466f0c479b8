// Stand-in for Minecraft's HolderGetter, written from the mod's calls.
package net.minecraft.core;

/** A lookup of registry entries of type T, handed to NbtUtils.m_247651_ (which resolves blocks through ForgeRegistries). */
public interface HolderGetter<T> {
}
