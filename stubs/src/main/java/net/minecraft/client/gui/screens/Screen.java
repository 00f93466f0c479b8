// Stand-in for Minecraft's Screen, written from the mod's calls.
package net.minecraft.client.gui.screens;

public class Screen {
}
