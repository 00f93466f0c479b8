// Stand-in host program: does Forge's and Minecraft's part of loading and running the mod, and no more.
package stubhost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.GLFW;

/**
 * Loads the mod as Forge would (constructs the @Mod class, registers the @Mod.EventBusSubscriber classes,
 * fires the registry events), runs an integrated server on a world folder with one player, and takes
 * console lines. Usage: Host [worldFolder]; reads standard input until "stop".
 */
public class Host {
    private static final Logger LOGGER = LogManager.getLogger("Host");
    private static final java.util.logging.Logger JME_LOG = java.util.logging.Logger.getLogger("com.jme3");
    private static boolean booted;
    private static Commands clientCommands;
    private static Client client;

    public final Path worldFolder;
    public MinecraftServer server;
    public ServerPlayer player;
    private final Consumer<Component> output;

    public Host(Path worldFolder, Consumer<Component> output) {
        this.worldFolder = worldFolder;
        this.output = output;
    }

    public static void main(String[] args) throws IOException {
        Host host = new Host(Path.of(args.length > 0 ? args[0] : "run/world"),
                c -> System.out.println((c.isFailure() ? "[failure] " : "") + c.getString()));
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("stop")) break;
            host.console(line);
        }
        host.stop();
        LOGGER.info("Host stopped");
        System.exit(0);
    }

    /** Loads the mod once per process, as the game's start does. */
    public static synchronized void boot(Dist dist) {
        if (booted) return;
        booted = true;
        JME_LOG.setLevel(java.util.logging.Level.WARNING);
        FMLEnvironment.dist = dist;
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        List<Class<?>> classes = scanClasses();
        try {
            for (Class<?> c : classes) {
                if (c.isAnnotationPresent(Mod.class)) {
                    LOGGER.info("Constructing mod {}", c.getAnnotation(Mod.class).value());
                    c.getConstructor().newInstance();
                }
            }
            for (Class<?> c : classes) {
                Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
                if (sub == null || !Arrays.asList(sub.value()).contains(dist)) continue;
                Class.forName(c.getName(), true, c.getClassLoader());
                (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(c);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load the mod", e);
        }
        // Forge fires one RegisterEvent per registry; this host posts a single event, during which
        // each attached DeferredRegister adds every entry it holds.
        modBus.post(new RegisterEvent());
        if (dist.isClient()) {
            EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
            modBus.post(renderers);
            EntityRendererProvider.Context context = new EntityRendererProvider.Context();
            EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();
            renderers.getProviders().forEach((type, provider) -> dispatcher.register(type, provider.create(context)));
            dispatcher.register(LocalPlayer.class, new LivingEntityRenderer<>(context, new ResourceLocation("minecraft", "textures/entity/player.png")));
            clientCommands = new Commands();
            // In the game this event fires when the server's command list reaches the client on
            // joining a world; here it fires once per process, at boot.
            MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands.getDispatcher()));
            client = new Client();
            client.start();
        }
        LOGGER.info("Mod loaded");
    }

    private static List<Class<?>> scanClasses() {
        try {
            Path root = Path.of(Host.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            try (Stream<Path> files = Files.walk(root)) {
                return files.map(p -> root.relativize(p).toString())
                        .filter(n -> n.endsWith(".class") && !n.startsWith("net/minecraft") && !n.startsWith("com/mojang"))
                        .map(n -> n.substring(0, n.length() - 6).replace('/', '.'))
                        .map(Host::load).filter(c -> c != null).toList();
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name, false, Host.class.getClassLoader());
        } catch (Throwable t) {
            return null;
        }
    }

    /** Boots the mod, starts the server on the world folder and logs the player in. */
    public void start() {
        boot(Dist.CLIENT);
        server = new MinecraftServer(worldFolder);
        server.start();
        Loopback.server = server::execute;
        login();
        LOGGER.info("Server running; player {} joined", player.m_36316_().getName());
    }

    public Client client() { return client; }

    /** The player joins the server: the client gets its level and player, then PlayerLoggedInEvent fires. */
    public void login() {
        server.call(() -> {
            ServerLevel level = server.m_129783_();
            // An offline server in the game hashes "OfflinePlayer:" followed by the name; hashing
            // the bare name gives Dev a UUID different from the one the game would give.
            player = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes()), "Dev"));
            player.m_6021_(0.5, ServerLevel.GROUND_TOP + 1, 0.5);
            level.addFreshEntity(player);
            server.m_6846_().getPlayers().add(player);
            client.join(player);
            Loopback.clientPlayer = player;
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            return null;
        });
    }

    /** The player leaves: PlayerLoggedOutEvent on the server, LoggingOut on the client. */
    public void logout() {
        server.call(() -> {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            server.m_6846_().getPlayers().remove(player);
            player.m_142687_(Entity.RemovalReason.DISCARDED);
            Loopback.clientPlayer = null;
            client.leave();
            return null;
        });
        // As after a real disconnect, the client ticks without a player before anyone joins again.
        waitClientTicks(2);
    }

    public void stop() {
        if (server == null) return;
        if (Loopback.clientPlayer != null) logout();
        server.stop();
        Loopback.server = null;
        server = null;
    }

    /** Waits for the given number of client ticks. */
    public void waitClientTicks(int ticks) {
        waitFor(client::getTicks, ticks);
    }

    /** Waits for the given number of server ticks. */
    public void waitTicks(int ticks) {
        waitFor(server::getTickCount, ticks);
    }

    private static void waitFor(LongSupplier tickCount, int ticks) {
        long until = tickCount.getAsLong() + ticks;
        while (tickCount.getAsLong() < until) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The player's command source at op level 4. */
    public CommandSourceStack playerSource() {
        return new CommandSourceStack(server, server.m_129783_(), new Vec3(player.m_20185_(), player.m_20186_(), player.m_20189_()), player, 4, output);
    }

    /** One console line: the host's own lines, else a command typed by the player. */
    public void console(String line) {
        String[] a = line.split("\\s+");
        try {
            // These words run directly on the server thread instead of going through the command
            // dispatcher, so command permissions and relative coordinates do not apply to them. A
            // leading slash, as in "/tp 0 64 0", misses every case and reaches the real command
            // through command().
            switch (a[0]) {
                case "save-all" -> server.call(() -> { server.saveAll(); return null; });
                case "setblock" -> server.call(() -> setBlock(pos(a, 1), block(a[4])));
                case "tp" -> server.call(() -> {
                    player.m_6021_(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
                    if (a.length > 5) {
                        player.m_146922_(Float.parseFloat(a[4]));
                        player.m_146926_(Float.parseFloat(a[5]));
                    }
                    return null;
                });
                case "summon" -> server.call(() -> summon(new ResourceLocation(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4])));
                case "explode" -> server.call(() -> explode(new Vec3(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3])), a.length > 4 ? Float.parseFloat(a[4]) : 4F));
                case "break" -> server.call(() -> breakBlock(pos(a, 1)));
                case "click" -> client.click(a[1].equals("right") ? GLFW.GLFW_MOUSE_BUTTON_RIGHT : GLFW.GLFW_MOUSE_BUTTON_LEFT);
                case "key" -> key(a[1], a.length < 3 || a[2].equals("on"));
                case "logout" -> logout();
                case "login" -> login();
                case "place" -> server.call(() -> placeBlock(pos(a, 1), block(a.length > 4 ? a[4] : "stone")));
                default -> command(line);
            }
        } catch (RuntimeException e) {
            LOGGER.error("Console line failed: {}", line, e);
        }
    }

    /** Runs a command typed by the player: a client command on the client thread, else a server command. */
    public int command(String line) {
        String cmd = line.startsWith("/") ? line.substring(1) : line;
        if (clientCommands.getDispatcher().getRoot().getChild(cmd.split(" ")[0]) != null) {
            CompletableFuture<Integer> result = new CompletableFuture<>();
            client.execute(() -> result.complete(clientCommands.performCommand(
                    new CommandSourceStack(null, null, playerSource().getPosition(), Minecraft.m_91087_().f_91074_, 0, output), cmd)));
            return result.join();
        }
        return server.call(() -> server.getCommands().performCommand(playerSource(), cmd));
    }

    /** Holds or releases a movement key of the client player. */
    public void key(String key, boolean down) {
        Input input = Minecraft.m_91087_().f_91074_.f_108618_;
        switch (key) {
            case "forward" -> input.up = down;
            case "back" -> input.down = down;
            case "left" -> input.left = down;
            case "right" -> input.right = down;
            case "jump" -> input.jump = down;
            case "sneak" -> input.sneak = down;
            default -> throw new IllegalArgumentException("Unknown key " + key);
        }
    }

    private static BlockPos pos(String[] a, int i) {
        return new BlockPos(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
    }

    private static BlockState block(String name) {
        Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(name.contains(":") ? name : "minecraft:" + name));
        if (block == null) throw new IllegalArgumentException("Unknown block " + name);
        return block.m_49966_();
    }

    public boolean setBlock(BlockPos pos, BlockState state) {
        return server.m_129783_().m_7731_(pos, state, 3);
    }

    public Entity summon(ResourceLocation id, double x, double y, double z) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
        if (type == null) throw new IllegalArgumentException("Unknown entity type " + id);
        Entity entity = type.create(server.m_129783_());
        entity.m_6021_(x, y, z);
        server.m_129783_().addFreshEntity(entity);
        LOGGER.info("Summoned {} at {} {} {}", id, x, y, z);
        return entity;
    }

    public Void explode(Vec3 center, float radius) {
        // The game first posts the cancelable ExplosionEvent.Start and, after Detonate, destroys
        // the affected blocks; this method only posts Detonate.
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(server.m_129783_(), new Explosion(center, radius)));
        LOGGER.info("Explosion at {} radius {}", center, radius);
        return null;
    }

    /** The player digs the block out: BreakEvent, then the block turns to air unless canceled. */
    public boolean breakBlock(BlockPos pos) {
        ServerLevel level = server.m_129783_();
        // A canceled BreakEvent returns false and leaves the block untouched; unlike the game, a
        // successful break drops no items.
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, level.m_8055_(pos), player))) return false;
        return setBlock(pos, Blocks.AIR.m_49966_());
    }

    /** The player places a block: the block is set, then EntityPlaceEvent fires. */
    public boolean placeBlock(BlockPos pos, BlockState state) {
        ServerLevel level = server.m_129783_();
        if (!setBlock(pos, state)) return false;
        // Forge puts the earlier block back when EntityPlaceEvent is canceled; here the result of
        // the post is ignored, so the new block stays and true is returned.
        MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, state, player));
        return true;
    }
}
