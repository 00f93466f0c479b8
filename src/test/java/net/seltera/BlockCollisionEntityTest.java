package net.seltera;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.seltera.xbullet.HostTest;
import org.junit.jupiter.api.Test;

/** J16: a summoned block_collision entity falls in the jbullet world onto the chunk colliders built around it. */
class BlockCollisionEntityTest extends HostTest {

    @Test
    void fallsRestsOnTheGroundAndDropsIntoAHoleDugUnderIt() {
        Entity entity = server(() -> host.summon(new ResourceLocation("xbullet", "block_collision"), 0.5, 70, 0.5));
        assertTrue(waitFor(300, () -> {
            double y = entity.m_20186_();
            host.waitTicks(10);
            return Math.abs(entity.m_20186_() - 64.5) < 0.05 && Math.abs(entity.m_20186_() - y) < 0.01;
        }), "comes to rest on the ground, its centre half a block above y = 64: " + entity.m_20186_());

        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                BlockPos pos = new BlockPos(x, 63, z);
                server(() -> host.breakBlock(pos));
            }
        }
        assertTrue(waitFor(200, () -> entity.m_20186_() < 63.6), "drops into the hole: " + entity.m_20186_());
    }
}
