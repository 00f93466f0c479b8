/*
 * Adds a server command that spawns a physics object, named by a string ID, at a given position.
 * register builds the tree as a physicsobject literal, then an id word argument whose suggestions
 * come from PhysicsObjectRegistry, then a pos argument that runs executeSpawnCommand. Execution
 * checks in order that PhysicsObjectManager is initialized and that the ID has a registered
 * factory, then builds the object with no rotation and hands it to the manager. Each failure sends
 * an error to the source and returns 0; success reports the assigned physics ID and returns 1.
 */
package net.seltera.xbullet.command;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.object.physicsobject.PhysicsObject;
import net.seltera.xbullet.physics.object.physicsobject.factory.PhysicsObjectFactory;
import net.seltera.xbullet.physics.object.physicsobject.manager.PhysicsObjectManager;
import net.seltera.xbullet.physics.object.physicsobject.registry.PhysicsObjectRegistry;
import net.seltera.xbullet.physics.test.FootballObject;
import net.seltera.xbullet.physics.test.block.BlockPhysicsObject;

/**
 * Registers the /physicsobject command.
 * Allows spawning physics objects by their registered string identifier.
 */
public class SpawnPhysicsObjectCommand {

    /**
     * Only the pos node carries executes, so both id and pos must be given; a command with just an
     * id is incomplete and does not run.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("physicsobject")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .suggests(SpawnPhysicsObjectCommand::suggestPhysicsObjectIds)
                        .then(Commands.m_82129_("pos", Vec3Argument.m_120847_(true))
                                .executes(SpawnPhysicsObjectCommand::executeSpawnCommand)
                        )
                )
        );
    }

    /**
     * The registry is read on every suggestion request, so IDs registered after the command was
     * built still appear.
     */
    private static CompletableFuture<Suggestions> suggestPhysicsObjectIds(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        Iterable<String> ids = PhysicsObjectRegistry.getRegisteredIdentifiers();
        return SharedSuggestionProvider.m_82970_(ids, builder);
    }

    private static int executeSpawnCommand(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.m_81372_();
        String objectId = StringArgumentType.getString(context, "id");
        Vec3 posVecMc = Vec3Argument.m_120844_(context, "pos");
        // The double coordinates are narrowed to float for the physics vector, e.g. 100.123456789
        // becomes about 100.12346.
        Vector3f position = new Vector3f((float) posVecMc.f_82479_, (float) posVecMc.f_82480_, (float) posVecMc.f_82481_);
        // (0, 0, 0, 1) is the identity quaternion with w last, so spawned objects start unrotated.
        Quaternion rotation = new Quaternion(0, 0, 0, 1);

        PhysicsObjectManager manager = PhysicsObjectManager.getInstance();
        if (!manager.isInitialized()) {
            source.m_81352_(Component.m_237113_("Physics Object Manager is not ready on the server."));
            return 0;
        }

        // The factory is only tested for null here: it confirms the ID is registered, and on
        // failure the full list of valid IDs is sent back.
        PhysicsObjectFactory factory = PhysicsObjectRegistry.getFactory(objectId);
        if (factory == null) {
            source.m_81352_(Component.m_237113_("Unknown or unregistered physics object identifier: '" + objectId + "'"));
            source.m_81352_(Component.m_237113_("Available IDs: " + String.join(", ", PhysicsObjectRegistry.getRegisteredIdentifiers())));
            return 0;
        }


        PhysicsObject objectToSpawn = null;
        try {
            // Instances are built by matching the ID case-insensitively, so a registered ID other
            // than block_obj or football leaves objectToSpawn null and ends in the internal-error
            // branch below.
            if (objectId.equalsIgnoreCase("block_obj")) {
                objectToSpawn = BlockPhysicsObject.builder().level(level).position(position).rotation(rotation).build();
            }
            if (objectId.equalsIgnoreCase("football")) {
                objectToSpawn = new FootballObject(level, position, rotation);
            }
        } catch (Exception e) {
            // Any exception from a builder or constructor is logged with its stack trace and
            // turned into a user-facing error returning 0.
            XBullet.LOGGER.error("Failed to instantiate physics object with VALIDATED ID '{}'", objectId, e);
            source.m_81352_(Component.m_237113_("Error creating physics object instance for ID: " + objectId));
            return 0;
        }

        if (objectToSpawn == null) {
            source.m_81352_(Component.m_237113_("Internal error: Could not create instance for validated ID: '" + objectId + "'"));
            return 0;
        }

        // The manager can return null instead of the object; the returned reference, not
        // objectToSpawn, supplies the physics ID that is reported.
        PhysicsObject createdObject = manager.registerObject(objectToSpawn);

        if (createdObject != null) {
            // Coordinates are printed to two decimals, e.g. 10.0, 64.5, -3.25 shows as 10.00,
            // 64.50, -3.25.
            source.m_288197_(() -> Component.m_237113_("Spawned " + objectId + " (ID: " + createdObject.getPhysicsId() + ") at " + String.format("%.2f, %.2f, %.2f", position.x, position.y, position.z)), true);
            return 1;
        } else {
            source.m_81352_(Component.m_237113_("Failed to spawn physics object " + objectId + ". Check server logs for details (Manager returned null)."));
            return 0;
        }
    }
}
