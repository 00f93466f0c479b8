package net.seltera.xbullet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import stubhost.Host;

/** Starts the mod in the host stand-in, as the program joins itself, once per test class. */
public abstract class HostTest {
    protected static Host host;
    protected static final List<Component> messages = new ArrayList<>();

    @BeforeAll
    static void startHost() throws Exception {
        host = new Host(Files.createTempDirectory("xbullet-world"), c -> { synchronized (messages) { messages.add(c); } });
        host.start();
    }

    @AfterAll
    static void stopHost() {
        host.stop();
    }

    /** Runs on the server thread. */
    protected static <T> T server(Callable<T> task) {
        return host.server.call(task);
    }

    /** Waits up to the given number of server ticks for the condition. */
    protected static boolean waitFor(int ticks, BooleanSupplier condition) {
        for (int i = 0; i < ticks; i++) {
            if (condition.getAsBoolean()) return true;
            host.waitTicks(1);
        }
        return condition.getAsBoolean();
    }

    protected static String lastMessage() {
        synchronized (messages) {
            return messages.isEmpty() ? "" : messages.get(messages.size() - 1).getString();
        }
    }

    protected static Path worldFolder() {
        return host.worldFolder;
    }
}
