package gg.ixleza.cosmetic;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;

import stubserver.StandInServer;

/** Boots the plug-in on the stand-in server in a folder, as the host does, and drives its console. */
public final class TestServer implements AutoCloseable {
    public final StandInServer server;
    public final IxlezaCosmeticPlugin plugin;
    public final Path folder;

    private TestServer(Path folder, Path craftEngineItems) throws Exception {
        this.folder = folder;
        // Output from this PrintStream is thrown away. Tests read printed lines through output()
        // instead.
        this.server = new StandInServer(folder.toFile(), new PrintStream(OutputStream.nullOutputStream()));
        if (craftEngineItems != null) {
            server.addCraftEngine(craftEngineItems.toFile());
        }
        // The cast assumes the loaded plug-in is IxlezaCosmeticPlugin.
        this.plugin = (IxlezaCosmeticPlugin) server.load(null);
        server.enablePlugins();
    }

    /** Starts the server and waits until the plug-in is ready. */
    public static TestServer start(Path folder) throws Exception {
        return start(folder, null);
    }

    /** Starts the server, with the CraftEngine stand-in and its item file when one is given. */
    public static TestServer start(Path folder, Path craftEngineItems) throws Exception {
        // Fails after 400 ticks without reaching ready, with the full output in the message.
        TestServer test = new TestServer(folder, craftEngineItems);
        assertTrue(test.server.tickUntil(() -> test.plugin.runtimeState().ready(), 400),
                () -> "not ready: " + test.server.output());
        return test;
    }

    /** Starts the server without waiting, for starts that are meant to fail. */
    public static TestServer startOnly(Path folder) throws Exception {
        // The constructor has already enabled the plug-in. Callers check isEnabled or wait for
        // themselves.
        return new TestServer(folder, null);
    }

    /** Writes a file of the plug-in's data folder before the server starts. */
    public static void write(Path folder, String file, String text) throws IOException {
        // Must match the plug-in's data folder under plugins/IxlezaCosmetic, which tests also
        // resolve directly.
        Path path = folder.resolve("plugins/IxlezaCosmetic").resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text, StandardCharsets.UTF_8);
    }

    /** Joins a player and waits until the profile is loaded. */
    public Player join(String name, String locale) {
        Player player = server.join(name, locale);
        // Waiting for the online snapshot means commands issued after join see a loaded profile.
        assertTrue(server.tickUntil(() -> plugin.profiles().onlineSnapshot(player.getUniqueId()).isPresent(), 400));
        return player;
    }

    /** Runs console lines, then ticks until nothing more is printed for a while; returns what was printed. */
    public List<String> run(String... lines) {
        // The mark is taken before running, so only this call's lines are returned.
        int mark = server.output().size();
        for (String line : lines) {
            server.run(line);
        }
        settle();
        return server.outputSince(mark);
    }

    /** Ticks until the output has been quiet for 15 ticks, so database replies have arrived. */
    public void settle() {
        // quiet[0] counts consecutive ticks with no new output, and quiet[1] holds the last seen
        // size. An array is used so the lambda can update them. After 600 ticks the wait gives up,
        // and the result is ignored.
        int[] quiet = {0, server.output().size()};
        server.tickUntil(() -> {
            int size = server.output().size();
            quiet[0] = size == quiet[1] ? quiet[0] + 1 : 0;
            quiet[1] = size;
            return quiet[0] >= 15;
        }, 600);
    }

    /** The lines printed since the mark that were sent to the named receiver ("CONSOLE" or a player). */
    public static List<String> to(String receiver, List<String> lines) {
        // The prefix is the receiver plus 3 characters: two brackets and a space. For example,
        // "[CONSOLE] x" loses 10 characters and becomes "x".
        return lines.stream().filter(line -> line.startsWith("[" + receiver + "] "))
                .map(line -> line.substring(receiver.length() + 3)).toList();
    }

    public File dataFolder() {
        return plugin.getDataFolder();
    }

    @Override
    public void close() {
        // Both try-with-resources and direct calls end here, so stop may run twice on one server.
        server.stop();
    }
}
