/*
 * Types two commands through host.command and checks their effects in the physics world. Spawned
 * ids are taken from the last chat message with a UUID pattern, and positions and velocities are
 * read from PhysicsWorld by id. failures collects the failure messages of one command. One test
 * checks that jointed pairs keep their spacing after landing and that a bad coordinate is pointed
 * out; the other spawns each registered type, checks tab completion and checks that an unknown id
 * is refused.
 */
package net.seltera.xbullet.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jme3.math.Transform;
import com.jme3.math.Vector3f;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;

import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.seltera.xbullet.HostTest;
import net.seltera.xbullet.physics.init.PhysicsWorld;
import net.seltera.xbullet.physics.object.physicsobject.manager.PhysicsObjectManager;
import org.junit.jupiter.api.Test;

/** J4 /test_spawn_jointed_blocks and J5 /physicsobject, typed by the player. */
class ObjectCommandsTest extends HostTest {
    /**
     * Lowercase hyphenated UUID text only; uppercase hex would not match.
     */
    private static final Pattern ID = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    /**
     * Returns the ids in the order they appear in the message, which the tests read as spawn
     * order.
     */
    private static List<UUID> ids(String text) {
        Matcher m = ID.matcher(text);
        List<UUID> ids = new java.util.ArrayList<>();
        while (m.find()) ids.add(UUID.fromString(m.group()));
        return ids;
    }

    private static Vector3f pos(UUID id) {
        Transform t = PhysicsWorld.getInstance().getTransform(id);
        // Null while the physics world has no transform for the id; every caller checks for it.
        return t == null ? null : t.getTranslation();
    }

    /** Waits until the block stands still on the ground (its centre half a block above y = 64). */
    private static boolean restsOnGround(UUID id) {
        return waitFor(400, () -> {
            Vector3f p = pos(id);
            Vector3f v = PhysicsWorld.getInstance().getLinearVelocity(id);
            // Both position and velocity must be present, with a tolerance of 0.05 on the height
            // and on the speed.
            return p != null && v != null && Math.abs(p.y - 64.5f) < 0.05f && v.length() < 0.05f;
        });
    }

    /** The failure messages a command line answers with. */
    private static List<String> failures(String line) {
        // Cleared first so that only this command's messages are counted; the list is locked as
        // HostTest's message sink locks it.
        synchronized (messages) { messages.clear(); }
        // A result of 0 is the command failing, which is what this helper expects.
        assertEquals(0, host.command(line));
        synchronized (messages) {
            return messages.stream().filter(c -> c.isFailure()).map(c -> c.getString()).toList();
        }
    }

    @Test
    void jointedBlocksFallWeldedAndABadArgumentIsRefused() {
        // The first two coordinate triples put the blocks 1 apart along x, the spacing checked
        // after they land.
        assertEquals(1, host.command("test_spawn_jointed_blocks 0 80 0 1 80 0 0.5 80 0 0.5 80 0"));
        List<UUID> side = ids(lastMessage());
        assertEquals(2, side.size(), "answers with the two ids: " + lastMessage());
        // One above the other with a block's gap: welded, the upper one cannot drop onto the lower one.
        assertEquals(1, host.command("test_spawn_jointed_blocks 4 80 4 4 82 4 4 81 4 4 81 4"));
        List<UUID> column = ids(lastMessage());
        assertTrue(restsOnGround(side.get(0)) && restsOnGround(side.get(1)) && restsOnGround(column.get(0)),
                "the blocks fall onto the ground: " + pos(side.get(0)) + " " + pos(side.get(1)) + " " + pos(column.get(0)));
        // The side pair, spawned 1 apart, must still be 1 apart within 0.05.
        assertEquals(1f, pos(side.get(0)).distance(pos(side.get(1))), 0.05f);
        // The column pair, spawned at y 80 and 82, must keep its spacing of 2 within 0.2 once the
        // lower block has landed.
        assertEquals(2f, pos(column.get(0)).distance(pos(column.get(1))), 0.2f, "welded, the upper one stays up");

        // The x in the sixth argument breaks parsing; the single failure message must end with the
        // input read up to it, "0 1 80", followed by the marker.
        List<String> refused = failures("test_spawn_jointed_blocks 0 80 0 1 80 x 0.5 80 0 0.5 80 0");
        assertTrue(refused.size() == 1 && refused.get(0).endsWith("0 1 80 <--[HERE]"), refused.toString());
    }

    @Test
    void physicsObjectSpawnsEachRegisteredTypeSuggestsThemAndRefusesUnknownIds() throws Exception {
        // Each type is spawned at y 80 and must fall below 70 within 200 ticks.
        for (String type : List.of("block_obj", "football")) {
            assertEquals(1, host.command("physicsobject " + type + " 3 80 3"));
            UUID id = ids(lastMessage()).get(0);
            assertEquals(type, PhysicsObjectManager.getInstance().getObject(id).getObjectTypeIdentifier());
            assertTrue(waitFor(200, () -> pos(id) != null && pos(id).y < 70f), type + " falls: " + pos(id));
        }

        CommandDispatcher<CommandSourceStack> dispatcher = host.server.getCommands().getDispatcher();
        // Asking for completions right after "physicsobject " lists the type ids; server(...) runs
        // the parse on the server thread and get() waits for the suggestion result.
        List<String> suggested = server(() -> dispatcher.getCompletionSuggestions(dispatcher.parse("physicsobject ", host.playerSource())))
                .get().getList().stream().map(Suggestion::getText).toList();
        assertTrue(suggested.containsAll(List.of("block_obj", "football")), "suggests both ids: " + suggested);

        assertTrue(failures("physicsobject nothing 0 80 0").contains("Unknown or unregistered physics object identifier: 'nothing'"));
    }
}
