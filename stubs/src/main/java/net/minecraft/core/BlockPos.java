// Stand-in for Minecraft's BlockPos, written from the mod's calls.
package net.minecraft.core;

/** Integer block coordinates. A plain BlockPos never changes; MutableBlockPos can be moved. */
public class BlockPos {
    /** ZERO */
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    private int x;
    private int y;
    private int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** containing(x, y, z): the block that contains the point. */
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** getX */
    public int m_123341_() {
        return x;
    }

    /** getY */
    public int m_123342_() {
        return y;
    }

    /** getZ */
    public int m_123343_() {
        return z;
    }

    /** distSqr(other): squared distance between the two positions. */
    public double m_123331_(BlockPos other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return new BlockPos(x + dx, y + dy, z + dz);
    }

    public BlockPos relative(Direction d) {
        return offset(d.getStepX(), d.getStepY(), d.getStepZ());
    }

    /** immutable(): a BlockPos that will not change. */
    public BlockPos m_7949_() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        /** set(x, y, z) */
        public MutableBlockPos m_122178_(int x, int y, int z) {
            ((BlockPos) this).x = x;
            ((BlockPos) this).y = y;
            ((BlockPos) this).z = z;
            return this;
        }

        /** setWithOffset(pos, direction): this becomes pos's neighbour in that direction. */
        public MutableBlockPos m_122159_(BlockPos pos, Direction d) {
            return m_122178_(pos.m_123341_() + d.getStepX(), pos.m_123342_() + d.getStepY(), pos.m_123343_() + d.getStepZ());
        }

        /** move(direction): one step in that direction. */
        public MutableBlockPos m_122173_(Direction d) {
            return m_122178_(m_123341_() + d.getStepX(), m_123342_() + d.getStepY(), m_123343_() + d.getStepZ());
        }

        @Override
        public BlockPos m_7949_() {
            return new BlockPos(m_123341_(), m_123342_(), m_123343_());
        }
    }
}
