/*
 * Places accessories relative to a player. The two definition-based methods rotate a local offset
 * by the player's yaw through the shared helper, while the mounted-back method only lifts the
 * player's position to their height without rotating.
 */
package gg.ixleza.cosmetic.accessory;

import gg.ixleza.cosmetic.catalog.CosmeticDefinition;
import gg.ixleza.cosmetic.catalog.Vector3d;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** 把目录中的玩家本地坐标偏移转换为世界坐标位置。 */
public final class AccessoryPosition {
    private AccessoryPosition() {
    }

    public static Location resolve(Player player, CosmeticDefinition definition) {
        // 偏移按玩家水平朝向旋转，使其跟随玩家正面。
        return resolve(player, definition.transform().offset());
    }

    public static Location resolveBalloonLead(Player player, CosmeticDefinition definition) {
        // 拴绳点 = 展示偏移 + 拴绳偏移，同样按玩家本地坐标计算。
        Vector3d visual = definition.transform().offset();
        Vector3d lead = definition.balloonLeadOffset();
        // For example, a display offset of (0, 1.5, -0.3) plus a lead offset of (0, -1, 0) gives
        // (0, 0.5, -0.3) before rotation.
        return resolve(player, new Vector3d(
            visual.x() + lead.x(), visual.y() + lead.y(), visual.z() + lead.z()));
    }

    public static Location resolveMountedBack(Player player) {
        // Works on a copy, keeping the player's yaw but forcing the pitch level.
        Location location = player.getLocation().clone().add(0.0, player.getHeight(), 0.0);
        location.setPitch(0.0f);
        return location;
    }

    private static Location resolve(Player player, Vector3d offset) {
        // The yaw turns the local offset into world axes. For example, at yaw 90 an
        // offset of (1, 0, 0) becomes (0, 0, 1).
        double radians = Math.toRadians(player.getLocation().getYaw());
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        // 按玩家偏航角旋转水平偏移。
        double x = offset.x() * cosine - offset.z() * sine;
        double z = offset.x() * sine + offset.z() * cosine;
        Location location = player.getLocation().clone().add(x, offset.y(), z);
        location.setYaw(player.getLocation().getYaw());
        // Pitch is zeroed so the accessory stays level when the player looks up or down.
        location.setPitch(0.0f);
        return location;
    }
}
