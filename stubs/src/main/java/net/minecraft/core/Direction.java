// Stand-in for Minecraft's Direction, written from the mod's calls.
package net.minecraft.core;

/** The six block faces with their unit steps (north is -Z, east is +X). */
public enum Direction {
    DOWN(0, -1, 0),
    UP(0, 1, 0),
    NORTH(0, 0, -1),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    EAST(1, 0, 0);

    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(int stepX, int stepY, int stepZ) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    /** getNearest(x, y, z): the direction whose step is closest to the given vector (NORTH for a zero vector). */
    public static Direction m_122372_(float x, float y, float z) {
        Direction best = NORTH;
        float bestDot = 0.0F;
        for (Direction d : values()) {
            float dot = x * d.stepX + y * d.stepY + z * d.stepZ;
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }
}
