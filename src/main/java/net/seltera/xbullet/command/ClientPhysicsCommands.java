/*
 * Registers one client-side command that reports how many physics objects the client manager
 * holds. registerClientCommands builds the command and adds it to the given dispatcher. The
 * handler looks up the ClientPhysicsObjectManager singleton each time it runs, so the count
 * reflects the moment of execution.
 */
package net.seltera.xbullet.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.object.physicsobject.client.ClientPhysicsObjectManager;

@OnlyIn(Dist.CLIENT)
public class ClientPhysicsCommands {

    private static final String COMMAND_NAME = "xbcpo";

    public static void registerClientCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> baseCommand =
                Commands.m_82127_(COMMAND_NAME)
                        .executes(context -> {
                            // Fetched on every run rather than kept in a field, because the
                            // singleton can be null until the client manager has been set up.
                            ClientPhysicsObjectManager clientManager = ClientPhysicsObjectManager.getInstance();
                            if (clientManager != null) {
                                // The count is the size of the collection returned by
                                // getAllObjectData, so a client with no objects reports 0.
                                int count = clientManager.getAllObjectData().size();
                                context.getSource().m_288197_(() -> Component.m_237113_("Client Physics Objects: " + count), false);
                                XBullet.LOGGER.debug("Executed {} command. Client reported {} physics objects.", COMMAND_NAME, count);
                            } else {
                                context.getSource().m_288197_(() -> Component.m_237113_("Client Physics Manager not initialized."), false);
                                XBullet.LOGGER.warn("Executed {} command. Client Physics Manager was null.", COMMAND_NAME);
                            }
                            // Returns 1 in both branches, so a missing manager is reported as text
                            // and logged as a warning rather than failing the command.
                            return 1;
                        });

        dispatcher.register(baseCommand);
        XBullet.LOGGER.debug("Registered client command: {}", COMMAND_NAME);
    }
}
