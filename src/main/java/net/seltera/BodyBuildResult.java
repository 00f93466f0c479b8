/*
 * Holds the outcome of building a rigid body: either a plain shape count, or mesh statistics from
 * which the count is derived.
 */
package net.seltera;

import com.bulletphysics.dynamics.RigidBody;

public class BodyBuildResult {
    public final RigidBody rigidBody;
    public final int shapesAdded;
    public final int vertexCount, indexCount, minY, maxY;

    BodyBuildResult(RigidBody rigidBody, int shapesAdded) {
        this.rigidBody = rigidBody;
        this.shapesAdded = shapesAdded;
        // This form carries no mesh data, so every statistic is zero.
        this.vertexCount = this.indexCount = this.minY = this.maxY = 0;
    }

    BodyBuildResult(RigidBody rigidBody, int vertexCount, int indexCount, int minY, int maxY) {
        this.rigidBody = rigidBody;
        // Each box uses 36 indices (12 triangles × 3); 360 indices give 10, and integer division
        // drops any remainder.
        this.shapesAdded = indexCount / 36; // one box is 12 triangles
        this.vertexCount = vertexCount;
        this.indexCount = indexCount;
        this.minY = minY;
        this.maxY = maxY;
    }
}
