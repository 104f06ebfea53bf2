// Stand-in for the Paper server (the host that loads the plug-in): a small working replacement written for IxlezaCosmetic, not the real library.
package stubserver;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;

/** An entity kept in a world's list; it has no physics, it is where it was last put. */
class StandInEntity implements Entity {
    final StandInServer server;
    private final int entityId;
    private final UUID uniqueId;
    private final String typeName;
    private final LinkedHashMap<NamespacedKey, Object> persistentData = new LinkedHashMap<>();
    StandInWorld world;
    Location location;
    boolean removed;
    private boolean invisible;
    private boolean gravity = true;
    private boolean silent;
    private boolean invulnerable;
    private boolean persistent = true;

    StandInEntity(StandInServer server, StandInWorld world, Location location, String typeName, UUID uniqueId) {
        this.server = server;
        this.entityId = server.nextEntityId();
        this.uniqueId = uniqueId;
        this.typeName = typeName;
        this.world = world;
        this.location = location.clone();
        this.location.setWorld(world);
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public boolean teleport(Location target) {
        StandInWorld targetWorld = (StandInWorld) target.getWorld();
        if (targetWorld != world) {
            world.entities.remove(this);
            targetWorld.entities.add(this);
            world = targetWorld;
        }
        location = target.clone();
        return true;
    }

    @Override
    public void remove() {
        removed = true;
        world.entities.remove(this);
    }

    @Override
    public boolean isValid() {
        // Bukkit also reports false for a dead entity; here only remove makes it false.
        return !removed;
    }

    @Override
    public boolean isDead() {
        return removed;
    }

    @Override
    public List<Entity> getPassengers() {
        // Always empty in this stub; Bukkit returns the entities riding this one.
        return List.of();
    }

    @Override
    public void setInvisible(boolean invisible) {
        // This and the setters below only record a flag shown by describe; in Bukkit they change
        // how the entity looks and behaves for players.
        this.invisible = invisible;
    }

    @Override
    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    @Override
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    @Override
    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    @Override
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return new MapDataContainer(persistentData);
    }

    /** For example "armor_stand#12 at world(1.00, 65.00, 0.00) invisible". */
    String describe() {
        return typeName + "#" + entityId + " at " + location + (invisible ? " invisible" : "")
                + (gravity ? "" : " no-gravity") + (silent ? " silent" : "") + (invulnerable ? " invulnerable" : "")
                + (persistent ? "" : " transient");
    }
}
