package net.seltera;

import com.bulletphysics.dynamics.RigidBody;

public class BodyBuildResult {
    public final RigidBody rigidBody;
    public final int shapesAdded;

    BodyBuildResult(RigidBody rigidBody, int shapesAdded) {
        this.rigidBody = rigidBody;
        this.shapesAdded = shapesAdded;
    }
}
