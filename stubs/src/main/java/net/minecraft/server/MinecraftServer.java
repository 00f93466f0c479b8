// Stand-in for Minecraft's MinecraftServer, written from the mod's calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The integrated server: one flat overworld ticked 20 times a second on its own thread, tasks handed
 * to it with execute(), commands through Brigadier, saved data kept in the world folder.
 */
public class MinecraftServer {
    public static final int CHUNK_RADIUS = 3;

    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private volatile boolean running;
    private volatile long tickCount;
    private Thread thread;

    public MinecraftServer(Path worldFolder) {
        // Only the overworld is created, so getAllLevels yields just this one, where Minecraft's
        // server also has the nether and the end.
        this.overworld = new ServerLevel(this, Level.f_46428_, worldFolder.resolve("data"));
    }

    /** overworld */
    public ServerLevel m_129783_() { return overworld; }

    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() { return List.of(overworld); }

    /** getPlayerList */
    public PlayerList m_6846_() { return playerList; }

    public Commands getCommands() { return commands; }

    public long getTickCount() { return tickCount; }

    public boolean isRunning() { return running; }

    public boolean isSameThread() { return Thread.currentThread() == thread; }

    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    /** Runs the task on the server thread and waits for its result. */
    public <T> T call(Callable<T> task) {
        if (isSameThread()) {
            try {
                return task.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        tasks.add(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the server thread: loads the world around the spawn, fires the start events, then ticks. */
    public void start() {
        CountDownLatch started = new CountDownLatch(1);
        thread = new Thread(() -> {
            ServerLifecycleHooks.setCurrentServer(this);
            MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
            MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(this));
            for (int x = -CHUNK_RADIUS; x <= CHUNK_RADIUS; x++) for (int z = -CHUNK_RADIUS; z <= CHUNK_RADIUS; z++) overworld.loadChunk(new ChunkPos(x, z));
            running = true;
            MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
            started.countDown();
            long next = System.nanoTime();
            while (running) {
                runTasks();
                tick();
                next += 50_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) LockSupport.parkNanos(wait);
                else next = System.nanoTime();
            }
            shutdown();
            stopped.countDown();
        }, "Server thread");
        thread.start();
        try {
            started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (Throwable t) {
                LOGGER.error("Server task failed", t);
            }
        }
    }

    private void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        overworld.tick();
        overworld.updateLoadedChunks(CHUNK_RADIUS);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        tickCount++;
    }

    /** Fires LevelEvent.Save and writes the saved data. */
    public void saveAll() {
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Save(overworld));
        overworld.getDataStorage().save();
    }

    /** Asks the server to stop and waits until it has. */
    public void stop() {
        execute(() -> running = false);
        try {
            stopped.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void shutdown() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerPlayer p : playerList.getPlayers()) MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        playerList.getPlayers().clear();
        saveAll();
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(overworld));
        runTasks();
        ServerLifecycleHooks.setCurrentServer(null);
        LOGGER.info("Server stopped");
    }

    private static final Logger LOGGER = LogManager.getLogger("Server");
}
