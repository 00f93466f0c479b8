// Stand-in for Minecraft's Explosion, written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Vec3 position;
    private final float radius;

    public Explosion(Vec3 position, float radius) {
        this.position = position;
        this.radius = radius;
    }

    public Vec3 getPosition() { return position; }

    public float getRadius() { return radius; }
}
