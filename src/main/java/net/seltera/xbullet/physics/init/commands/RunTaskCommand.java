/*
 * Wraps a Runnable as a command; execute runs it and ignores the PhysicsWorld passed in.
 */
package net.seltera.xbullet.physics.init.commands;

import net.seltera.xbullet.physics.init.ICommand;
import net.seltera.xbullet.physics.init.PhysicsWorld;

public record RunTaskCommand(Runnable task) implements ICommand {

    @Override
    public void execute(PhysicsWorld world) {
        task.run();
    }
}
