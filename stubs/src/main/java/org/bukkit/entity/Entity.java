// Stand-in for the Paper API: a small working replacement written for IxlezaCosmetic, not the real library.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataHolder;

public interface Entity extends PersistentDataHolder {
    UUID getUniqueId();

    int getEntityId();

    World getWorld();

    Location getLocation();

    boolean teleport(Location location);

    void remove();

    boolean isValid();

    boolean isDead();

    List<Entity> getPassengers();

    void setInvisible(boolean invisible);

    void setGravity(boolean gravity);

    void setSilent(boolean silent);

    void setInvulnerable(boolean invulnerable);

    void setPersistent(boolean persistent);
}
