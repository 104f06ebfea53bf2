// Stand-in for the Paper server (the host that loads the plug-in): a small working replacement written for IxlezaCosmetic, not the real library.
package stubserver;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

class StandInLivingEntity extends StandInEntity implements LivingEntity {
    private Entity leashHolder;
    private ItemStack helmet;
    private boolean collidable = true;
    private boolean ai = true;

    StandInLivingEntity(StandInServer server, StandInWorld world, Location location, String typeName, UUID uniqueId) {
        super(server, world, location, typeName, uniqueId);
    }

    @Override
    public EntityEquipment getEquipment() {
        return item -> helmet = item == null ? null : item.clone();
    }

    @Override
    public void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    /**
     * Ignored in this stub; Bukkit uses it to decide whether the entity picks up items.
     */
    @Override
    public void setCanPickupItems(boolean pickup) {
    }

    @Override
    public void setAI(boolean ai) {
        this.ai = ai;
    }

    /**
     * Ignored here; Bukkit uses it for despawning far from players.
     */
    @Override
    public void setRemoveWhenFarAway(boolean remove) {
    }

    @Override
    public boolean setLeashHolder(Entity holder) {
        leashHolder = holder;
        return true;
    }

    @Override
    public Entity getLeashHolder() {
        return leashHolder;
    }

    @Override
    String describe() {
        return super.describe() + (helmet == null ? "" : " helmet " + helmet)
                + (leashHolder == null ? "" : " leashed to " + leashHolder.getEntityId())
                + (collidable ? "" : " no-collide") + (ai ? "" : " no-ai");
    }
}
