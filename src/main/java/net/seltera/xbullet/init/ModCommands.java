/*
 * Splits command registration into a set used on every side and a set used only on the client,
 * passing the dispatcher straight on to each command class.
 */
package net.seltera.xbullet.init;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.seltera.xbullet.command.ClientPhysicsCommands;
import net.seltera.xbullet.command.SpawnPhysicsObjectCommand;
import net.seltera.xbullet.command.TestCommand;

public class ModCommands {

    public static void registerCommon(CommandDispatcher<CommandSourceStack> dispatcher) {
        TestCommand.register(dispatcher);
        SpawnPhysicsObjectCommand.register(dispatcher);
    }

    public static void registerClient(CommandDispatcher<CommandSourceStack> dispatcher) {
        ClientPhysicsCommands.registerClientCommands(dispatcher);
    }
}
