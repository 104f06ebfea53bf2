// Stand-in for the Paper server (the host that loads the plug-in): a small working replacement written for IxlezaCosmetic, not the real library.
package stubserver;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;

final class StandInArmorStand extends StandInLivingEntity implements ArmorStand {
    private boolean marker;

    StandInArmorStand(StandInServer server, StandInWorld world, Location location) {
        super(server, world, location, "armor_stand", UUID.randomUUID());
    }

    @Override
    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    @Override
    String describe() {
        return super.describe() + (marker ? " marker" : "");
    }
}
