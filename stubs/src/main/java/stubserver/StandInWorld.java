// Stand-in for the Paper server (the host that loads the plug-in): a small working replacement written for IxlezaCosmetic, not the real library.
package stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.PufferFish;
import org.bukkit.entity.Trident;
import org.bukkit.inventory.ItemStack;

/** A world of entities in a list; no blocks, no chunks. */
final class StandInWorld implements World {
    final List<StandInEntity> entities = new CopyOnWriteArrayList<>();
    private final StandInServer server;
    private final String name;
    private final UUID uid;

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        // The UID comes from the name alone, so worlds with the same name share it; Paper keeps a
        // random UID for each world folder.
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    Location spawn() {
        return new Location(this, 0.5D, 64D, 0.5D);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (StandInEntity entity : entities) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }

    @Override
    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> matching = new ArrayList<>();
        for (StandInEntity entity : entities) {
            if (type.isInstance(entity)) {
                matching.add(type.cast(entity));
            }
        }
        return matching;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        StandInEntity entity;
        // Only these three types can spawn here, while Paper can spawn most entity classes.
        if (type == ArmorStand.class) {
            entity = new StandInArmorStand(server, this, location);
        } else if (type == PufferFish.class) {
            entity = new StandInPufferFish(server, this, location);
        } else if (type == Trident.class) {
            entity = new StandInTrident(server, this, location, ItemStack.of(org.bukkit.Material.TRIDENT), null);
        } else {
            throw new IllegalArgumentException("The stand-in cannot spawn " + type.getSimpleName());
        }
        T spawned = type.cast(entity);
        if (function != null) {
            function.accept(spawned);
        }
        entities.add(entity);
        return spawned;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // The item lands exactly at the given location, unlike Paper, which shifts a natural drop
        // by a small random offset.
        return add(new StandInItemEntity(server, this, location, item));
    }

    <T extends StandInEntity> T add(T entity) {
        entities.add(entity);
        return entity;
    }

    @Override
    public String toString() {
        return name;
    }
}
