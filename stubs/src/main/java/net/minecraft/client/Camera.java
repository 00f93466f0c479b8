// Stand-in for Minecraft's Camera, written from the mod's calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private volatile Vec3 position = new Vec3(0, 0, 0);

    /** getPosition */
    public Vec3 m_90583_() { return position; }

    public void setPosition(Vec3 position) { this.position = position; }
}
