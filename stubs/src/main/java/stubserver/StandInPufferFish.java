// Stand-in for the Paper server (the host that loads the plug-in): a small working replacement written for IxlezaCosmetic, not the real library.
package stubserver;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.PufferFish;

final class StandInPufferFish extends StandInLivingEntity implements PufferFish {
    StandInPufferFish(StandInServer server, StandInWorld world, Location location) {
        super(server, world, location, "pufferfish", UUID.randomUUID());
    }
}
