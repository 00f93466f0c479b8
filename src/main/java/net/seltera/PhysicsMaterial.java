/*
 * Immutable friction and restitution pair, which only this package can construct.
 */
package net.seltera;

public class PhysicsMaterial {
    public final float friction;
    public final float restitution;

    PhysicsMaterial(float friction, float restitution) {
        this.friction = friction;
        this.restitution = restitution;
    }
}
