/*
 * One test, run on the host that HostTest starts, checks what the start left in place. It checks
 * that the Bullet world runs and that the server physics world exists. It checks that the network
 * channel is set and that the two entity types are registered under XBullet.MODID. It checks that
 * both commands sit on the dispatcher's root.
 */
package net.seltera.xbullet.init;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import net.seltera.xbullet.HostTest;
import net.seltera.xbullet.network.NetworkHandler;
import net.seltera.xbullet.physics.init.PhysicsWorld;
import org.junit.jupiter.api.Test;

/** J1: the start loads the natives and puts registries, handlers, the channel and the commands in place. */
class StartTest extends HostTest {

    @Test
    void theModIsLoadedAndItsPartsAreInPlace() {
        assertTrue(PhysicsWorld.getInstance().isRunning(), "natives loaded: the Bullet world runs");
        assertNotNull(XBullet.getServerPhysicsWorld(), "the jbullet world is made at server start");
        assertNotNull(NetworkHandler.CHANNEL);
        // Each id is passed as the assertion message, so a failure names the entity type that is
        // missing.
        for (String id : new String[] {"block_collision", "simple_obj_entity"}) {
            assertTrue(ForgeRegistries.ENTITY_TYPES.containsKey(new ResourceLocation(XBullet.MODID, id)), id);
        }
        // Brigadier's getChild gives null for a name with no registered node, so each
        // assertNotNull below checks one top-level command.
        var commands = host.server.getCommands().getDispatcher().getRoot();
        assertNotNull(commands.getChild("test_spawn_jointed_blocks"));
        assertNotNull(commands.getChild("physicsobject"));
    }
}
