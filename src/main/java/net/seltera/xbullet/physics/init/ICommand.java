/*
 * A unit of work that the physics loop runs against a PhysicsWorld on its thread.
 */
package net.seltera.xbullet.physics.init;

public interface ICommand {

    void execute(PhysicsWorld world);
}
