// Stand-in for Minecraft's RenderSystem, written from the mod's calls.
package com.mojang.blaze3d.systems;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.joml.Matrix4f;

/**
 * The render thread is whichever thread called {@link #initRenderThread()} (the host's client thread).
 * Work recorded from other threads waits in a queue until that thread calls {@link #replayQueue()}.
 */
public final class RenderSystem {
    private static volatile Thread renderThread;
    private static final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();
    private static volatile Matrix4f projectionMatrix = new Matrix4f();

    private RenderSystem() {}

    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) {
            throw new IllegalStateException("Render call from " + Thread.currentThread().getName() + ", not from the render thread");
        }
    }

    public static void recordRenderCall(Runnable call) {
        queue.add(call);
    }

    /** Runs every queued render call, including ones queued while replaying. Render thread only. */
    public static void replayQueue() {
        assertOnRenderThread();
        Runnable call;
        while ((call = queue.poll()) != null) {
            call.run();
        }
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static void setProjectionMatrix(Matrix4f matrix) {
        projectionMatrix = new Matrix4f(matrix);
    }
}
