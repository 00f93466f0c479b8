/*
 * Declares the five physics values that PhysicsObjectCreationData.Builder.properties copies over
 * in a single call.
 */
package net.seltera.xbullet.physics.object.physicsobject.properties;

public interface IPhysicsProperties {
    float getMass();
    float getFriction();
    float getRestitution();
    float getLinearDamping();
    float getAngularDamping();
}
