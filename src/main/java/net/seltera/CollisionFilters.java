package net.seltera;

// Use GroupID/Mask to separate object from block
public class CollisionFilters {
    // --- Collision Group IDs ---
    public static final short NONE = 0x0000;
    public static final short DEFAULT_FILTER = 0x0001; // Default category used by Bullet
    public static final short STATIC_FILTER = 0x0002;  // Static objects (blocks)
    public static final short DYNAMIC_FILTER = 0x0004; // Dynamic objects (your PhysicsEntities)
    public static final short GHOST_FILTER = 0x0008;   // Sensors or special zones

    // --- Collision Group Masks (What groups can this group collide WITH) ---
    public static final short ALL_FILTER = (short) 0xFFFF; // Collide with everything
    public static final short STATIC_MASK = DEFAULT_FILTER | DYNAMIC_FILTER; // Static collides with default and dynamic objects
    public static final short DYNAMIC_MASK = DEFAULT_FILTER | STATIC_FILTER | DYNAMIC_FILTER; // Dynamic collides with default, static and dynamic objects
    public static final short GHOST_MASK = STATIC_FILTER; // Ghosts only collide with static objects
}
