// Stand-in for Minecraft's GameRenderer, written from the mod's calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera camera;

    public GameRenderer(Camera camera) {
        this.camera = camera;
    }

    /** getMainCamera */
    public Camera m_109153_() {
        return camera;
    }
}
