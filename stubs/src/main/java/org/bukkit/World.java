// Stand-in for the Paper API: a small working replacement written for IxlezaCosmetic, not the real library.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();

    UUID getUID();

    List<Player> getPlayers();

    List<Entity> getEntities();

    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type);

    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);

    Item dropItemNaturally(Location location, ItemStack item);
}
