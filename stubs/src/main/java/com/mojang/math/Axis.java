// Stand-in for Minecraft's Axis, written from the mod's calls.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis; gives quaternions for rotations about it. */
@FunctionalInterface
public interface Axis {
    /** XP: the +X axis. */
    Axis f_252529_ = radians -> new Quaternionf().rotationX(radians);
    /** YP: the +Y axis. */
    Axis f_252436_ = radians -> new Quaternionf().rotationY(radians);

    Quaternionf rotation(float radians);

    /** rotationDegrees(degrees) */
    default Quaternionf m_252977_(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
