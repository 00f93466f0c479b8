package net.seltera.xbullet.physics.object.physicsobject.util;

import com.jme3.bullet.PhysicsSpace;
import com.jme3.bullet.collision.PhysicsRayTestResult;
import com.jme3.bullet.objects.PhysicsRigidBody;
import com.jme3.math.Vector3f;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.init.PhysicsWorld;

/**
 * Ray tests for clicks. The PhysicsSpace belongs to the physics thread, so safeRayTest runs the test
 * there and waits for it; blocks are checked separately against the level.
 */
public class PhysicsRayTestUtils {
    private static final long RAY_TEST_TIMEOUT_MS = 500;

    public static boolean isValidVector(Vector3f v) {
        return v != null && Float.isFinite(v.x) && Float.isFinite(v.y) && Float.isFinite(v.z);
    }

    /**
     * Casts a ray from origin along direction (normalized) for maxDistance through the physics space.
     * Returns the hits (in no particular order), or an empty list if the world isn't running, the input
     * is bad, the test fails or it takes longer than the timeout.
     */
    public static List<PhysicsRayTestResult> safeRayTest(Vector3f origin, Vector3f direction, float maxDistance, String logContext) {
        if (!isValidVector(origin) || !isValidVector(direction) || direction.lengthSquared() < 1e-12f || !(maxDistance > 0f)) {
            XBullet.LOGGER.warn("{}: ray test skipped, invalid ray origin={} direction={} maxDistance={}", logContext, origin, direction, maxDistance);
            return Collections.emptyList();
        }
        PhysicsWorld world = PhysicsWorld.getInstance();
        if (!world.isRunning()) {
            XBullet.LOGGER.debug("{}: ray test skipped, physics world not running", logContext);
            return Collections.emptyList();
        }
        Vector3f from = new Vector3f(origin);
        Vector3f to = origin.add(direction.normalize().mult(maxDistance));

        if (Thread.currentThread() == world.getPhysicsThread()) {
            try {
                return rayTestOnPhysicsThread(world, from, to);
            } catch (RuntimeException e) {
                XBullet.LOGGER.error("{}: ray test failed", logContext, e);
                return Collections.emptyList();
            }
        }
        CompletableFuture<List<PhysicsRayTestResult>> result = new CompletableFuture<>();
        world.execute(() -> {
            try {
                result.complete(rayTestOnPhysicsThread(world, from, to));
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get(RAY_TEST_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            XBullet.LOGGER.warn("{}: ray test timed out after {} ms", logContext, RAY_TEST_TIMEOUT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            XBullet.LOGGER.error("{}: ray test failed", logContext, e.getCause());
        }
        return Collections.emptyList();
    }

    private static List<PhysicsRayTestResult> rayTestOnPhysicsThread(PhysicsWorld world, Vector3f from, Vector3f to) {
        PhysicsSpace space = world.getDynamicsWorld();
        if (space == null) return Collections.emptyList();
        return new ArrayList<>(space.rayTest(from, to));
    }

    /** The nearest hit, present only if that hit is targetBody. */
    public static Optional<RayHitInfo> findClosestHit(List<PhysicsRayTestResult> results, PhysicsRigidBody targetBody, float maxDistance) {
        if (results == null || targetBody == null) return Optional.empty();
        PhysicsRayTestResult closest = null;
        for (PhysicsRayTestResult result : results) {
            if (closest == null || result.getHitFraction() < closest.getHitFraction()) closest = result;
        }
        if (closest == null || closest.getCollisionObject() != targetBody) return Optional.empty();
        return Optional.of(new RayHitInfo(closest.getHitFraction(), maxDistance));
    }

    /** Where along a ray of length maxDistance a hit lies. */
    public record RayHitInfo(float hitFraction, float maxDistance) {
        public Vector3f calculateHitPoint(Vector3f origin, Vector3f direction) {
            return origin.add(direction.normalize().mult(hitFraction * maxDistance));
        }
    }

    /**
     * Whether a block with a collision shape lies on the segment from 'from' to 'to'. Walks the blocks
     * the segment passes through in order; the block holding 'to' is not counted, since a hit point on a
     * surface touching a block face may round into that block.
     */
    public static boolean isBlockInTheWay(Level level, Vector3f from, Vector3f to) {
        if (level == null || !isValidVector(from) || !isValidVector(to)) return false;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x), endY = (int) Math.floor(to.y), endZ = (int) Math.floor(to.z);
        float dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int stepX = dx > 0 ? 1 : -1, stepY = dy > 0 ? 1 : -1, stepZ = dz > 0 ? 1 : -1;
        // Segment parameter t in [0, 1]: where the next x/y/z block boundary is crossed, and how far apart they are.
        float tMaxX = dx == 0 ? Float.POSITIVE_INFINITY : (dx > 0 ? x + 1 - from.x : from.x - x) / Math.abs(dx);
        float tMaxY = dy == 0 ? Float.POSITIVE_INFINITY : (dy > 0 ? y + 1 - from.y : from.y - y) / Math.abs(dy);
        float tMaxZ = dz == 0 ? Float.POSITIVE_INFINITY : (dz > 0 ? z + 1 - from.z : from.z - z) / Math.abs(dz);
        float tDeltaX = dx == 0 ? Float.POSITIVE_INFINITY : 1 / Math.abs(dx);
        float tDeltaY = dy == 0 ? Float.POSITIVE_INFINITY : 1 / Math.abs(dy);
        float tDeltaZ = dz == 0 ? Float.POSITIVE_INFINITY : 1 / Math.abs(dz);
        int maxSteps = Math.abs(endX - x) + Math.abs(endY - y) + Math.abs(endZ - z) + 1;

        for (int i = 0; i < maxSteps && (x != endX || y != endY || z != endZ); i++) {
            BlockPos pos = new BlockPos(x, y, z);
            if (!level.m_8055_(pos).m_60812_(level, pos).m_83281_()) return true;
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                if (tMaxX > 1) break;
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY <= tMaxZ) {
                if (tMaxY > 1) break;
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                if (tMaxZ > 1) break;
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        return false;
    }
}
