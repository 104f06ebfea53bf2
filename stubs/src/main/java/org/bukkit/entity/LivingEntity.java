// Stand-in for the Paper API: a small working replacement written for IxlezaCosmetic, not the real library.
package org.bukkit.entity;

import org.bukkit.inventory.EntityEquipment;

public interface LivingEntity extends Entity {
    EntityEquipment getEquipment();

    void setCollidable(boolean collidable);

    void setCanPickupItems(boolean pickup);

    void setAI(boolean ai);

    void setRemoveWhenFarAway(boolean remove);

    boolean setLeashHolder(Entity holder);

    Entity getLeashHolder();
}
