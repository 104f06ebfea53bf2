// Stand-in for the Paper server (the host that loads the plug-in): a small working replacement written for IxlezaCosmetic, not the real library.
package stubserver;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerPickupArrowEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * The host: loads plug-ins by their plugin.yml into plugins/&lt;name&gt;/ under its folder, keeps
 * worlds and players in memory, ticks the scheduler on its main thread and runs console lines.
 * Started from the command line it ticks 20 times a second; tests make it and tick it by hand.
 */
public final class StandInServer implements Server {
    private final File root;
    private final PrintStream out;
    private final List<String> output = new ArrayList<>();
    private final Logger logger = Logger.getLogger("Server");
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final StandInConsole console = new StandInConsole(this);
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, UUID> knownPlayers = new LinkedHashMap<>();
    private final Map<UUID, ItemStack[]> savedInventories = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();
    private final AtomicInteger entityIds = new AtomicInteger(100);
    private final Thread mainThread = Thread.currentThread();
    private boolean stopped;

    public StandInServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
        installLogHandler();
        world("world");
        readUserCache();
        BuiltInPlugin packets = new BuiltInPlugin(() -> PacketEvents.setAPI(new StandInPacketEvents()), () -> { });
        packets.init(this, "packetevents", new File(root, "plugins/packetevents"), getClass().getClassLoader(), Map.of());
        pluginManager.add(packets);
    }

    // ---- starting and stopping --------------------------------------------------------------

    /** Loads a plug-in from its jar, or from this class path when jar is null (as tests do). */
    public Plugin load(File jar) throws IOException, ReflectiveOperationException {
        // As on Paper, a plug-in also sees the classes of the plug-ins that it depends on.
        List<ClassLoader> dependencies = new ArrayList<>();
        ClassLoader loader = jar == null ? getClass().getClassLoader()
                : new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()) {
                    @Override
                    protected Class<?> findClass(String className) throws ClassNotFoundException {
                        try {
                            return super.findClass(className);
                        } catch (ClassNotFoundException missing) {
                            for (ClassLoader dependency : dependencies) {
                                try {
                                    return dependency.loadClass(className);
                                } catch (ClassNotFoundException ignored) {
                                    // Not in this dependency; the next one is asked.
                                }
                            }
                            throw missing;
                        }
                    }
                };
        Map<String, Object> description;
        try (InputStream input = jar == null ? loader.getResourceAsStream("plugin.yml")
                : ((URLClassLoader) loader).findResource("plugin.yml").openStream()) {
            description = new Yaml().load(input);
        }
        String name = (String) description.get("name");
        // Only depend is read; softdepend and loadbefore, which Paper also uses to order loading,
        // are ignored in this stub.
        Object depend = description.get("depend");
        for (Object required : depend instanceof List<?> list ? list : List.of()) {
            Plugin dependency = pluginManager.getPlugin(String.valueOf(required));
            if (dependency == null) {
                throw new IllegalStateException("Could not load " + name + ": missing dependency " + required);
            }
            dependencies.add(dependency.getClass().getClassLoader());
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> declared = new LinkedHashMap<>();
        if (description.get("commands") instanceof Map<?, ?> entries) {
            entries.forEach((commandName, value) -> {
                PluginCommand command = new PluginCommand(String.valueOf(commandName), plugin);
                // Of a command's settings only permission is used here; aliases and the other keys
                // that Paper applies from plugin.yml have no effect.
                if (value instanceof Map<?, ?> settings && settings.get("permission") != null) {
                    command.setPermission(String.valueOf(settings.get("permission")));
                }
                declared.put(command.getName(), command);
                commands.put(command.getName().toLowerCase(Locale.ROOT), command);
            });
        }
        if (description.get("permissions") instanceof Map<?, ?> entries) {
            // Only each permission's default is kept, keyed by its name; children, which Paper
            // grants along with a permission, are ignored in this stub.
            entries.forEach((permission, value) -> permissionDefaults.put(String.valueOf(permission),
                    value instanceof Map<?, ?> settings ? String.valueOf(settings.get("default")) : "op"));
        }
        plugin.init(this, name, new File(root, "plugins/" + name), loader, declared);
        pluginManager.add(plugin);
        return plugin;
    }

    /** Adds a plug-in the host provides (CraftEngine's stand-in, or a test's own plug-in). */
    public void add(JavaPlugin plugin, String name) {
        plugin.init(this, name, new File(root, "plugins/" + name), getClass().getClassLoader(), Map.of());
        pluginManager.add(plugin);
    }

    /** Adds the CraftEngine stand-in, with the custom items of the given item file. */
    public void addCraftEngine(File items) {
        add(new CraftEngineStandIn(items), "CraftEngine");
    }

    /** Enables every loaded plug-in that is not enabled yet, in load order. */
    public void enablePlugins() {
        for (Plugin plugin : pluginManager.plugins()) {
            if (!plugin.isEnabled()) {
                pluginManager.enablePlugin(plugin);
            }
        }
        logger.info("Done: " + pluginManager.plugins().size() + " plug-ins loaded");
    }

    /** Disables the plug-ins in reverse order while the players are still online, then lets them go. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        logger.info("Stopping server");
        List<Plugin> plugins = pluginManager.plugins();
        for (int index = plugins.size() - 1; index >= 0; index--) {
            pluginManager.disablePlugin(plugins.get(index));
        }
        for (StandInPlayer player : new ArrayList<>(players.values())) {
            player.online = false;
            player.remove();
        }
        players.clear();
    }

    // ---- ticking --------------------------------------------------------------------------------

    public void tick(int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            scheduler.tick();
        }
    }

    /** Ticks (sleeping a little between ticks, so database threads can answer) until the condition holds. */
    public boolean tickUntil(BooleanSupplier condition, int maximumTicks) {
        for (int tick = 0; tick < maximumTicks; tick++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            scheduler.tick();
            try {
                Thread.sleep(5L);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    StandInScheduler scheduler() {
        return scheduler;
    }

    int nextEntityId() {
        return entityIds.incrementAndGet();
    }

    // ---- output ---------------------------------------------------------------------------------

    Logger logger() {
        return logger;
    }

    synchronized void print(String line) {
        output.add(line);
        out.println(line);
    }

    /** Every line printed so far: log lines and the messages players and the console were sent. */
    public synchronized List<String> output() {
        return List.copyOf(output);
    }

    /** The lines printed since a mark taken from output().size(). */
    public synchronized List<String> outputSince(int mark) {
        return List.copyOf(output.subList(mark, output.size()));
    }

    private void installLogHandler() {
        Logger rootLogger = Logger.getLogger("");
        for (Handler handler : rootLogger.getHandlers()) {
            rootLogger.removeHandler(handler);
        }
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                print(getFormatter().format(record));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                String source = record.getLoggerName() == null || record.getLoggerName().equals("Server")
                        ? "" : "[" + record.getLoggerName() + "] ";
                String text = "[" + record.getLevel().getName() + "] " + source + formatMessage(record);
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    text += System.lineSeparator() + trace.toString().stripTrailing();
                }
                return text;
            }
        });
        rootLogger.addHandler(handler);
        rootLogger.setLevel(Level.INFO);
    }

    // ---- players, worlds, permissions -----------------------------------------------------------

    StandInWorld world(String name) {
        return worlds.computeIfAbsent(name, worldName -> new StandInWorld(this, worldName));
    }

    StandInPlayer player(UUID id) {
        return players.get(id);
    }

    /** The online player with this name; tests and verbs use it. */
    public Player player(String name) {
        Player player = getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("No player " + name + " is online");
        }
        return player;
    }

    boolean permitted(String permission, boolean op) {
        String value = permissionDefaults.getOrDefault(permission, "op").toLowerCase(Locale.ROOT);
        // Only "true", "false", "not op" and "!op" are told apart here, and every other value
        // counts as op; Bukkit also reads spellings such as "notop" as not-op.
        return switch (value) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !op;
            default -> op;
        };
    }

    /** Players in one world within tracking range see each other; newcomers get each other's equipment. */
    void updateTracking(StandInPlayer moved) {
        for (StandInPlayer other : players.values()) {
            if (other == moved) {
                continue;
            }
            boolean inRange = other.world == moved.world
                    && other.location.distanceSquared(moved.location) <= StandInPlayer.TRACKING_RANGE * StandInPlayer.TRACKING_RANGE;
            if (inRange && moved.trackedBy.add(other.getUniqueId())) {
                moved.sendEquipment(other, List.of(EquipmentSlot.HAND, EquipmentSlot.OFF_HAND, EquipmentSlot.FEET,
                        EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD));
            }
            if (inRange && other.trackedBy.add(moved.getUniqueId())) {
                other.sendEquipment(moved, List.of(EquipmentSlot.HAND, EquipmentSlot.OFF_HAND, EquipmentSlot.FEET,
                        EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD));
            }
            if (!inRange) {
                moved.trackedBy.remove(other.getUniqueId());
                other.trackedBy.remove(moved.getUniqueId());
            }
        }
    }

    public Player join(String name, String locale) {
        if (getPlayerExact(name) != null) {
            throw new IllegalArgumentException(name + " is already online");
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        if (!name.equals(knownName(id))) {
            knownPlayers.put(name, id);
            writeUserCache();
        }
        // Every join places the player in the world named "world", whichever world they left from;
        // Paper puts a returning player back where they logged out.
        StandInPlayer player = world("world").add(new StandInPlayer(this, world("world"), name, locale, id));
        players.put(id, player);
        PacketEvents.getAPI().getPlayerManager().getUser(player);
        ItemStack[] saved = savedInventories.remove(id);
        for (int slot = 0; saved != null && slot < saved.length; slot++) {
            player.getInventory().setItem(slot, saved[slot]);
        }
        getPluginManager().callEvent(new PlayerJoinEvent(player));
        // A fixed line is printed whatever join message the listeners set; Paper broadcasts the
        // join message that the event carries.
        print(name + " joined the game");
        updateTracking(player);
        return player;
    }

    public void quit(Player player) {
        StandInPlayer quitting = (StandInPlayer) player;
        getPluginManager().callEvent(new PlayerQuitEvent(quitting));
        // Inventories are kept only in this map, so they last only while this host runs; Paper
        // saves them to each player's data file, which survives a restart.
        savedInventories.put(quitting.getUniqueId(), quitting.getInventory().getContents());
        quitting.online = false;
        quitting.remove();
        players.remove(quitting.getUniqueId());
        for (StandInPlayer other : players.values()) {
            other.trackedBy.remove(quitting.getUniqueId());
        }
        // A fixed line is printed here too, with no regard to any quit message that the listeners
        // set on the event.
        print(quitting.getName() + " left the game");
    }

    private String knownName(UUID id) {
        return knownPlayers.entrySet().stream().filter(entry -> entry.getValue().equals(id))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /**
     * Paper keeps this cache as usercache.json; this host reads and writes its own plain
     * usercache.txt, one "uuid name" line per player, and skips lines that do not split into two
     * parts.
     */
    private void readUserCache() {
        File cache = new File(root, "usercache.txt");
        if (!cache.isFile()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(cache.toPath(), StandardCharsets.UTF_8)) {
                String[] parts = line.trim().split(" ");
                if (parts.length == 2) {
                    knownPlayers.put(parts[1], UUID.fromString(parts[0]));
                }
            }
        } catch (IOException exception) {
            logger.warning("Cannot read usercache.txt: " + exception.getMessage());
        }
    }

    private void writeUserCache() {
        List<String> lines = new ArrayList<>();
        knownPlayers.forEach((name, id) -> lines.add(id + " " + name));
        try {
            Files.createDirectories(root.toPath());
            Files.write(new File(root, "usercache.txt").toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            logger.warning("Cannot write usercache.txt: " + exception.getMessage());
        }
    }

    private record KnownPlayer(UUID id, String name) implements OfflinePlayer {
        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isOnline() {
            return Bukkit.getPlayer(id) != null;
        }
    }

    // ---- commands -------------------------------------------------------------------------------

    public CommandSender console() {
        return console;
    }

    /** Runs a command line ("fotiacosmetic info Steve") as the sender, as the server's dispatcher does. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.trim().replaceFirst("^/", "").split(" +");
        // Only commands declared in a loaded plug-in's plugin.yml are found here, keyed in lower
        // case; Paper's built-in and vanilla commands get the unknown-command reply.
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
            return false;
        }
        try {
            return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException exception) {
            logger.log(Level.SEVERE, "Unhandled exception executing '" + line + "'", exception);
            return false;
        }
    }

    /** The completions offered for the last word of a command line, as a client's tab key gets them. */
    public List<String> complete(CommandSender sender, String line) {
        String[] parts = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null || parts.length < 2
                || command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            return List.of();
        }
        return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    // ---- the console ----------------------------------------------------------------------------

    /** Runs one console line: a verb of the host, or else a console command. */
    public void run(String line) {
        String[] words = line.trim().split(" +");
        if (words[0].isEmpty()) {
            return;
        }
        try {
            switch (words[0]) {
                case "join" -> join(words[1], words.length > 2 ? words[2] : "en_us");
                case "quit" -> quit(player(words[1]));
                case "op" -> {
                    ((StandInPlayer) player(words[1])).op = true;
                    print("Made " + words[1] + " a server operator");
                }
                case "as" -> dispatch(player(words[1]), String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
                case "tab" -> {
                    CommandSender sender = words[1].equalsIgnoreCase("console") ? console : player(words[1]);
                    String typed = line.stripLeading();
                    String partial = typed.substring(typed.indexOf(words[1]) + words[1].length() + 1);
                    print("completions: " + complete(sender, partial));
                }
                case "world" -> player(words[1]).teleport(world(words[2]).spawn());
                case "move" -> move((StandInPlayer) player(words[1]), words);
                case "click" -> click((StandInPlayer) player(words[1]), Integer.parseInt(words[2]));
                case "drag" -> drag((StandInPlayer) player(words[1]), Integer.parseInt(words[2]));
                case "hold" -> hold((StandInPlayer) player(words[1]), Material.matchMaterial(words[2]));
                case "swap" -> swap((StandInPlayer) player(words[1]));
                case "throw" -> throwHeld((StandInPlayer) player(words[1]));
                case "pickup" -> pickup((StandInPlayer) player(words[1]));
                case "die" -> die((StandInPlayer) player(words[1]));
                case "respawn" -> respawn((StandInPlayer) player(words[1]));
                case "entities" -> world(words.length > 1 ? words[1] : "world").entities.forEach(
                        entity -> print("  " + entity.describe()));
                case "menu" -> printMenu((StandInPlayer) player(words[1]));
                case "inv" -> printInventory((StandInPlayer) player(words[1]));
                case "packets" -> printPackets(player(words[1]));
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "stop" -> stop();
                case "ce-reload" -> {
                    if (pluginManager.getPlugin("CraftEngine") instanceof CraftEngineStandIn craftEngine) {
                        craftEngine.reload();
                    } else {
                        print("CraftEngine is not running: start with --craftengine <item file>");
                    }
                }
                default -> dispatch(console, line);
            }
        } catch (RuntimeException exception) {
            print("Cannot run '" + line + "': " + exception);
        }
    }

    /** Puts a new item in the next hotbar slot and switches to it, as a player picking a slot does. */
    private void hold(StandInPlayer player, Material material) {
        int previous = player.getInventory().getHeldItemSlot();
        int next = (previous + 1) % 9;
        player.getInventory().setItem(next, ItemStack.of(material));
        PlayerItemHeldEvent event = new PlayerItemHeldEvent(player);
        getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            player.getInventory().setHeldItemSlot(next);
        }
        print(player.getName() + " holds " + player.getInventory().getItemInMainHand());
    }

    /** The hand-swap key: main and off hand trade items unless a listener cancels it. */
    private void swap(StandInPlayer player) {
        ItemStack main = player.getInventory().getItemInMainHand();
        ItemStack off = player.getInventory().getItemInOffHand();
        PlayerSwapHandItemsEvent event = new PlayerSwapHandItemsEvent(player, off, main);
        getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            print("swap cancelled");
            return;
        }
        // The items taken before the event are swapped; items that a listener put on the event for
        // the main or off hand are ignored, whereas Paper uses them.
        player.getInventory().setItemInMainHand(off);
        player.getInventory().setItemInOffHand(main);
        print(player.getName() + " swapped hands");
    }

    /** Throws the held item: a trident is launched, anything else dropped. */
    private void throwHeld(StandInPlayer player) {
        ItemStack held = player.getInventory().getItemInMainHand();
        if (held.isEmpty()) {
            print(player.getName() + " holds nothing");
            return;
        }
        org.bukkit.Location ahead = player.getLocation().add(0D, 1.5D, 2D);
        if (held.getType() == Material.TRIDENT) {
            StandInTrident trident = new StandInTrident(this, player.world, ahead, held, player);
            ProjectileLaunchEvent event = new ProjectileLaunchEvent(trident);
            getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                print("launch cancelled");
                return;
            }
            player.world.add(trident);
            player.getInventory().setItemInMainHand(null);
            print("launched " + trident.describe());
            return;
        }
        StandInItemEntity drop = new StandInItemEntity(this, player.world, ahead, held);
        PlayerDropItemEvent event = new PlayerDropItemEvent(player, drop);
        getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            print("drop cancelled");
            player.updateInventory();
            return;
        }
        player.world.add(drop);
        player.getInventory().setItemInMainHand(null);
        print("dropped " + drop.describe());
    }

    /** Picks up the nearest trident or item lying in the player's world. */
    private void pickup(StandInPlayer player) {
        StandInEntity nearest = null;
        for (StandInEntity entity : player.world.entities) {
            if ((entity instanceof StandInTrident || entity instanceof StandInItemEntity) && (nearest == null
                    || entity.location.distanceSquared(player.location) < nearest.location.distanceSquared(player.location))) {
                nearest = entity;
            }
        }
        if (nearest == null) {
            print("nothing to pick up");
            return;
        }
        StandInItemEntity item = nearest instanceof StandInItemEntity lying ? lying
                : new StandInItemEntity(this, player.world, nearest.location, ((StandInTrident) nearest).getItem());
        org.bukkit.event.Cancellable event = nearest instanceof StandInTrident trident
                ? new PlayerPickupArrowEvent(player, item, trident) : new EntityPickupItemEvent(player, item);
        getPluginManager().callEvent((org.bukkit.event.Event) event);
        if (event.isCancelled()) {
            print("pickup cancelled");
            return;
        }
        nearest.remove();
        player.getInventory().addItem(item.getItemStack());
        print(player.getName() + " picked up " + item.getItemStack());
    }

    /** Death: the drops are what the death event leaves in its list; the inventory is emptied. */
    private void die(StandInPlayer player) {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null) {
                drops.add(item.clone());
            }
        }
        getPluginManager().callEvent(new PlayerDeathEvent(player, drops));
        // The inventory is cleared whatever the listeners did to the death event; on Paper, a
        // death event set to keep the inventory leaves it in place.
        player.getInventory().clear();
        player.dead = true;
        for (ItemStack drop : drops) {
            player.world.dropItemNaturally(player.getLocation(), drop);
        }
        print(player.getName() + " died, dropping " + drops);
    }

    private void respawn(StandInPlayer player) {
        PlayerRespawnEvent event = new PlayerRespawnEvent(player, player.world.spawn());
        player.dead = false;
        getPluginManager().callEvent(event);
        player.teleport(event.getRespawnLocation());
        print(player.getName() + " respawned at " + player.location);
    }

    /** Drags the item on the cursor onto a raw slot of the open window. */
    private void drag(StandInPlayer player, int rawSlot) {
        StandInView view = (StandInView) player.getOpenInventory();
        if (view.cursor == null) {
            print("nothing on the cursor to drag");
            return;
        }
        InventoryDragEvent event = new InventoryDragEvent(view, view.cursor, Map.of(rawSlot, view.cursor));
        getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            print("drag cancelled");
            return;
        }
        view.getInventory(rawSlot).setItem(view.convertSlot(rawSlot), view.cursor);
        // The cursor is always emptied after a drag; a resulting cursor that a listener sets on
        // the drag event has no effect here, unlike on Paper.
        view.cursor = null;
        print("dragged onto " + rawSlot);
    }

    /** A walk to a place in the same world: no teleport event, only who tracks whom changes. */
    private void move(StandInPlayer player, String[] words) {
        player.location = new org.bukkit.Location(player.world, Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                Double.parseDouble(words[4]), words.length > 5 ? Float.parseFloat(words[5]) : player.location.getYaw(), 0F);
        updateTracking(player);
        print(player.getName() + " is at " + player.location);
    }

    /** A click on a raw slot of the player's open window; unless cancelled, the slot and cursor swap. */
    public void click(StandInPlayer player, int rawSlot) {
        StandInView view = (StandInView) player.getOpenInventory();
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, -1);
        getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            print("click cancelled");
            return;
        }
        Inventory clicked = event.getClickedInventory();
        int slot = event.getSlot();
        ItemStack taken = clicked.getItem(slot);
        clicked.setItem(slot, view.cursor);
        view.cursor = taken;
        print("cursor now " + (taken == null ? "empty" : taken));
    }

    private void printMenu(StandInPlayer player) {
        Inventory top = player.getOpenInventory().getTopInventory();
        if (!(top instanceof StandInInventory inventory) || top.getHolder() == player) {
            print(player.getName() + " has no menu open");
            return;
        }
        print("menu of " + player.getName() + ": " + plain(inventory.title));
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            // Unnamed items (filler panes) are left out.
            String name = item == null ? "" : plain(item.getItemMeta().displayName());
            if (!name.isBlank()) {
                List<Component> lore = item.getItemMeta().lore();
                print("  " + slot + ": " + name + " (" + item.getType() + ")" + (lore == null ? ""
                        : " | " + String.join(" / ", lore.stream().map(StandInServer::plain).toList())));
            }
        }
    }

    private void printInventory(StandInPlayer player) {
        print("inventory of " + player.getName() + ", holding slot " + player.getInventory().getHeldItemSlot() + ":");
        for (int index = 0; index < 41; index++) {
            ItemStack item = player.getInventory().getItem(index);
            if (item != null) {
                String place = switch (index) {
                    case 36 -> "feet";
                    case 37 -> "legs";
                    case 38 -> "chest";
                    case 39 -> "head";
                    case 40 -> "off hand";
                    default -> "slot " + index;
                };
                print("  " + place + ": " + item);
            }
        }
    }

    /** Prints the packets a player received since the last time, and forgets them. */
    private void printPackets(Player player) {
        StandInPlayerManager packets = (StandInPlayerManager) PacketEvents.getAPI().getPlayerManager();
        List<PacketWrapper<?>> received = packets.received(player.getUniqueId());
        packets.clearReceived(player.getUniqueId());
        print(received.size() + " packets to " + player.getName() + ":");
        received.forEach(packet -> print("  " + packet));
    }

    static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    /**
     * Starts the host in the current folder with the plug-in jars named (after
     * "--craftengine items.yml", with the CraftEngine stand-in first), then runs console lines.
     */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        List<File> jars = new ArrayList<>();
        for (int index = 0; index < args.length; index++) {
            if (args[index].equals("--craftengine")) {
                server.addCraftEngine(new File(args[++index]));
            } else {
                jars.add(new File(args[index]));
            }
        }
        // Each pass loads the jars whose dependencies are loaded, so plug-ins load and enable in depend order.
        for (int passes = jars.size(); !jars.isEmpty(); passes--) {
            for (File jar : List.copyOf(jars)) {
                try {
                    server.load(jar);
                    jars.remove(jar);
                } catch (IllegalStateException missingDependency) {
                    if (passes <= 1) {
                        throw missingDependency;
                    }
                }
            }
        }
        server.enablePlugins();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = input.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // The console is gone; the server stops as on end of input.
            }
            lines.add("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        while (!server.stopped) {
            long start = System.nanoTime();
            for (String line; (line = lines.poll()) != null && !server.stopped; ) {
                server.print("> " + line);
                if (line.trim().startsWith("tick")) {
                    String[] words = line.trim().split(" +");
                    int ticks = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                    for (int tick = 0; tick < ticks; tick++) {
                        server.tick(1);
                        Thread.sleep(50L);
                    }
                } else {
                    server.run(line);
                }
            }
            server.tick(1);
            long left = 50L - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
            if (left > 0) {
                Thread.sleep(left);
            }
        }
        System.exit(0);
    }

    // ---- Server ---------------------------------------------------------------------------------

    @Override
    public org.bukkit.plugin.PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public org.bukkit.plugin.ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot is returned, so later joins and quits do not show in it; Bukkit returns an
        // unmodifiable view of the live player list.
        return List.copyOf(players.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name))
                .findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return knownPlayers.entrySet().stream().filter(entry -> entry.getKey().equalsIgnoreCase(name))
                .map(entry -> new KnownPlayer(entry.getValue(), entry.getKey())).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return knownPlayers.entrySet().stream().map(entry -> new KnownPlayer(entry.getValue(), entry.getKey()))
                .toArray(OfflinePlayer[]::new);
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    @Override
    public Entity getEntity(UUID id) {
        for (StandInWorld world : worlds.values()) {
            for (StandInEntity entity : world.entities) {
                if (entity.getUniqueId().equals(id)) {
                    return entity;
                }
            }
        }
        return null;
    }

    @Override
    public <T extends Keyed> Tag<T> getTag(String registry, NamespacedKey tag, Class<T> type) {
        // Only the item tags swords, axes, pickaxes and spears in the minecraft namespace exist
        // here, matched by the end of each material's name; every other registry, type or key
        // gives null, where Paper returns its registry tags.
        if (!"items".equals(registry) || type != Material.class || !NamespacedKey.MINECRAFT.equals(tag.getNamespace())) {
            return null;
        }
        String suffix = switch (tag.getKey()) {
            case "swords" -> "_SWORD";
            case "axes" -> "_AXE";
            case "pickaxes" -> "_PICKAXE";
            case "spears" -> "_SPEAR";
            default -> null;
        };
        if (suffix == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Tag<T> result = (Tag<T>) new Tag<Material>() {
            @Override
            public boolean isTagged(Material item) {
                return item.name().endsWith(suffix);
            }

            @Override
            public NamespacedKey getKey() {
                return tag;
            }
        };
        return result;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        // Any size is accepted here; Paper throws IllegalArgumentException unless the size is a
        // multiple of 9 from 9 to 54.
        return new StandInInventory(owner, size, title);
    }
}
