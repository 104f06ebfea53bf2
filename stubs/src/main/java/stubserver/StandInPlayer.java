// Stand-in for the Paper server (the host that loads the plug-in): a small working replacement written for IxlezaCosmetic, not the real library.
package stubserver;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.player.Equipment;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityEquipment;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSetSlot;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWindowItems;

import io.github.retrooper.packetevents.util.SpigotConversionUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.projectiles.ProjectileSource;

/**
 * A connected player. What the server changes in its worn or held items goes to the players
 * tracking it as equipment packets, and to the player itself as slot packets.
 */
final class StandInPlayer extends StandInLivingEntity implements Player, ProjectileSource {
    /** Players in the same world within this many blocks track each other, as on a default server. */
    static final double TRACKING_RANGE = 48D;
    private static final int[] WINDOW_SLOTS = new int[41];

    static {
        for (int index = 0; index < 9; index++) {
            WINDOW_SLOTS[index] = 36 + index;
        }
        for (int index = 9; index < 36; index++) {
            WINDOW_SLOTS[index] = index;
        }
        WINDOW_SLOTS[36] = 8;
        WINDOW_SLOTS[37] = 7;
        WINDOW_SLOTS[38] = 6;
        WINDOW_SLOTS[39] = 5;
        WINDOW_SLOTS[40] = 45;
    }

    final Set<UUID> trackedBy = new HashSet<>();
    private final String name;
    private final String locale;
    private final StandInPlayerInventory inventory;
    private final Set<UUID> hiddenEntities = new HashSet<>();
    private StandInView view;
    boolean op;
    boolean online = true;
    boolean dead;

    StandInPlayer(StandInServer server, StandInWorld world, String name, String locale, UUID uniqueId) {
        super(server, world, world.spawn(), "player", uniqueId);
        this.name = name;
        this.locale = locale;
        this.inventory = new StandInPlayerInventory(this);
        this.view = defaultView();
    }

    private StandInView defaultView() {
        return new StandInView(new StandInInventory(this, 5, Component.text("Crafting")), this);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getLocale() {
        return locale;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public boolean isValid() {
        return online && !dead;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.permitted(permission, op);
    }

    @Override
    public void sendMessage(String message) {
        // Printed to the host's output under the player's name, instead of being sent to a client
        // as in Paper.
        server.print("[" + name + "] " + message);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public double getHeight() {
        // Fixed here; Bukkit gives the current bounding-box height, which is lower while sneaking
        // or swimming.
        return 1.8D;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        return view;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        // No InventoryOpenEvent is fired here; Bukkit fires one and returns null if it is
        // cancelled.
        view = new StandInView(top, this);
        return view;
    }

    @Override
    public void closeInventory() {
        // No InventoryCloseEvent is fired here; Bukkit fires one before the view closes.
        view = defaultView();
    }

    @Override
    public boolean canSee(Player player) {
        return !hiddenEntities.contains(player.getUniqueId());
    }

    @Override
    public boolean canSee(Entity entity) {
        return !hiddenEntities.contains(entity.getUniqueId());
    }

    @Override
    public void showEntity(Plugin plugin, Entity entity) {
        // The plugin argument is ignored: Bukkit shows the entity again only once every plugin
        // that hid it has shown it, while here one call undoes all hides.
        hiddenEntities.remove(entity.getUniqueId());
    }

    @Override
    public void hideEntity(Plugin plugin, Entity entity) {
        hiddenEntities.add(entity.getUniqueId());
    }

    @Override
    public boolean teleport(Location target) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        StandInWorld from = world;
        super.teleport(target);
        if (from != world) {
            server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
        }
        server.updateTracking(this);
        return true;
    }

    /** The whole inventory, resent to the player as the window items of its own inventory. */
    @Override
    public void updateInventory() {
        List<com.github.retrooper.packetevents.protocol.item.ItemStack> items = new ArrayList<>();
        for (int slot = 0; slot < 46; slot++) {
            items.add(com.github.retrooper.packetevents.protocol.item.ItemStack.EMPTY);
        }
        for (int index = 0; index < WINDOW_SLOTS.length; index++) {
            items.set(WINDOW_SLOTS[index], SpigotConversionUtil.fromBukkitItemStack(inventory.getItem(index)));
        }
        PacketEvents.getAPI().getPlayerManager().sendPacket(this, new WrapperPlayServerWindowItems(0, 0, items, null));
    }

    /** Called when an inventory slot (or the held slot) changes. */
    void slotChanged(int index) {
        if (!online || PacketEvents.getAPI() == null) {
            return;
        }
        PacketEvents.getAPI().getPlayerManager().sendPacket(this, new WrapperPlayServerSetSlot(
                0, 0, WINDOW_SLOTS[index], SpigotConversionUtil.fromBukkitItemStack(inventory.getItem(index))));
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot != EquipmentSlot.BODY && StandInPlayerInventory.index(slot, inventory.getHeldItemSlot()) == index) {
                for (UUID viewerId : trackedBy) {
                    StandInPlayer viewer = server.player(viewerId);
                    if (viewer != null) {
                        sendEquipment(viewer, List.of(slot));
                    }
                }
            }
        }
    }

    /** Sends the viewer this player's items in the given slots. */
    void sendEquipment(StandInPlayer viewer, List<EquipmentSlot> slots) {
        List<Equipment> equipment = new ArrayList<>();
        for (EquipmentSlot slot : slots) {
            equipment.add(new Equipment(protocolSlot(slot),
                    SpigotConversionUtil.fromBukkitItemStack(inventory.getItem(slot))));
        }
        PacketEvents.getAPI().getPlayerManager().sendPacket(viewer,
                new WrapperPlayServerEntityEquipment(getEntityId(), equipment));
    }

    private static com.github.retrooper.packetevents.protocol.player.EquipmentSlot protocolSlot(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> com.github.retrooper.packetevents.protocol.player.EquipmentSlot.MAIN_HAND;
            case OFF_HAND -> com.github.retrooper.packetevents.protocol.player.EquipmentSlot.OFF_HAND;
            case FEET -> com.github.retrooper.packetevents.protocol.player.EquipmentSlot.BOOTS;
            case LEGS -> com.github.retrooper.packetevents.protocol.player.EquipmentSlot.LEGGINGS;
            case CHEST -> com.github.retrooper.packetevents.protocol.player.EquipmentSlot.CHEST_PLATE;
            case HEAD -> com.github.retrooper.packetevents.protocol.player.EquipmentSlot.HELMET;
            case BODY -> com.github.retrooper.packetevents.protocol.player.EquipmentSlot.BODY;
        };
    }
}
