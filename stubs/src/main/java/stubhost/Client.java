// Stand-in host program: the game's client thread (ticks, render frames, input), joined to the integrated server.
package stubhost;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

/**
 * Runs on the "Render thread": 20 client ticks and 20 frames a second. A frame draws every entity through its
 * renderer, fires RenderLevelStageEvent after entities and runs the queued render calls. Where a display is
 * there (DISPLAY set), a hidden GLFW window gives the thread a real OpenGL context.
 */
public class Client {
    private static final Logger LOGGER = LogManager.getLogger("Client");

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Minecraft mc = Minecraft.m_91087_();
    private volatile boolean running;
    private volatile long ticks;
    private Thread thread;
    private long window;
    /** The server player the local player mirrors. */
    private ServerPlayer followed;

    public long getTicks() { return ticks; }

    public boolean hasGlContext() { return window != 0; }

    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    public void start() {
        CountDownLatch started = new CountDownLatch(1);
        running = true;
        thread = new Thread(() -> {
            RenderSystem.initRenderThread();
            openWindow();
            Loopback.client = this::execute;
            started.countDown();
            long next = System.nanoTime();
            while (running) {
                runTasks();
                tick();
                // The game renders frames at its own rate, with a partial tick between 0 and 1;
                // here exactly one frame follows each tick, always with a partial tick of 1.
                frame(1.0F);
                next += 50_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) LockSupport.parkNanos(wait);
                else next = System.nanoTime();
            }
            runTasks();
            if (window != 0) GLFW.glfwDestroyWindow(window);
        }, "Render thread");
        thread.start();
        try {
            started.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void openWindow() {
        if (System.getenv("DISPLAY") == null) return;
        try {
            if (!GLFW.glfwInit()) return;
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
            window = GLFW.glfwCreateWindow(320, 240, "xbullet host", 0, 0);
            if (window == 0) return;
            GLFW.glfwMakeContextCurrent(window);
            GL.createCapabilities();
            LOGGER.info("OpenGL context ready on the render thread");
        } catch (Throwable t) {
            LOGGER.warn("No OpenGL context: {}", t.toString());
            window = 0;
        }
    }

    public void stop() {
        running = false;
        try {
            thread.join(10_000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Loopback.client = null;
    }

    private void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (Throwable t) {
                LOGGER.error("Client task failed", t);
            }
        }
    }

    /** The player joins: the client gets its level and local player (queued before any packet to it). */
    public void join(ServerPlayer serverPlayer) {
        execute(() -> {
            mc.f_91073_ = new ClientLevel(serverPlayer.m_9236_());
            mc.f_91074_ = new LocalPlayer(mc.f_91073_, serverPlayer.m_36316_());
            followed = serverPlayer;
        });
    }

    /** The player logs out: LoggingOut fires and the client drops its level and player. */
    public void leave() {
        execute(() -> {
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            mc.f_91074_ = null;
            mc.f_91073_ = null;
        });
    }

    private void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        LocalPlayer player = mc.f_91074_;
        if (player != null && followed != null) {
            // In the game the client moves its own player and reports the movement to the server.
            // Here the local player instead copies the server player's position and rotation every
            // tick.
            player.m_6034_(followed.m_20185_(), followed.m_20186_(), followed.m_20189_());
            player.m_146922_(followed.m_146908_());
            player.m_146926_(followed.m_146909_());
            player.f_108618_.tick();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        ticks++;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void frame(float partialTick) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, partialTick));
        LocalPlayer player = mc.f_91074_;
        if (player != null && mc.f_91073_ != null) {
            Vec3 cam = player.m_20299_(partialTick);
            mc.getCamera().setPosition(cam);
            PoseStack poseStack = new PoseStack();
            MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
            for (Entity e : mc.f_91073_.getAllEntities()) {
                if (e instanceof ServerPlayer) continue;
                EntityRenderer renderer = mc.m_91290_().m_114382_(e);
                if (renderer == null) continue;
                poseStack.m_85836_();
                poseStack.m_85837_(e.m_20185_() - cam.f_82479_, e.m_20186_() - cam.f_82480_, e.m_20189_() - cam.f_82481_);
                int light = LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274561_(e.m_20185_(), e.m_20186_(), e.m_20189_()));
                renderer.m_7392_(e, e.m_146908_(), partialTick, poseStack, buffers, light);
                poseStack.m_85849_();
            }
            EntityRenderer playerRenderer = mc.m_91290_().m_114382_(player);
            if (playerRenderer instanceof LivingEntityRenderer living) {
                MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre(player, living, poseStack, partialTick));
                living.m_7392_(player, player.m_146908_(), partialTick, poseStack, buffers, 15);
                MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Post(player, living, poseStack, partialTick));
            }
            // The game fires RenderLevelStageEvent for several stages each frame; this host fires
            // only AFTER_ENTITIES, and only while both a player and a level exist.
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, poseStack, partialTick));
        }
        RenderSystem.replayQueue();
        if (window != 0) GLFW.glfwSwapBuffers(window);
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, partialTick));
    }

    /** A mouse press in the world (GLFW button), as the game's input handling fires it. */
    public void click(int button) {
        execute(() -> {
            // In Forge a canceled MouseButton.Pre stops the press before vanilla handling and
            // before Post. Here Post always follows Pre, and no release event is ever fired.
            MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, GLFW.GLFW_PRESS));
            MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, GLFW.GLFW_PRESS));
        });
    }
}
