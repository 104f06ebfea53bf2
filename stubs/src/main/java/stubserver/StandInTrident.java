// Stand-in for the Paper server (the host that loads the plug-in): a small working replacement written for IxlezaCosmetic, not the real library.
package stubserver;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Trident;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;

final class StandInTrident extends StandInEntity implements Trident {
    private final ProjectileSource shooter;
    private ItemStack item;

    StandInTrident(StandInServer server, StandInWorld world, Location location, ItemStack item, ProjectileSource shooter) {
        super(server, world, location, "trident", UUID.randomUUID());
        this.item = item.clone();
        this.shooter = shooter;
    }

    @Override
    public ProjectileSource getShooter() {
        return shooter;
    }

    @Override
    public ItemStack getItem() {
        return item.clone();
    }

    @Override
    public void setItem(ItemStack item) {
        this.item = item.clone();
    }

    @Override
    String describe() {
        return super.describe() + " " + item;
    }
}
