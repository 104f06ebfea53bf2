/*
 * Describes one display item: where it comes from, its id, stack size, optional look overrides,
 * item flags and localized text. The constructor checks the required parts and leaves the nullable
 * overrides unchecked.
 */
package gg.ixleza.cosmetic.catalog;

import java.util.Objects;
import java.util.Set;

import org.bukkit.inventory.ItemFlag;

public record ItemSpec(
        ItemSourceType source,
        String id,
        int amount,
        String itemModel,
        Integer customModelData,
        String tooltipStyle,
        Boolean glow,
        Set<ItemFlag> flags,
        LocalizedText text
) {
    public ItemSpec {
        Objects.requireNonNull(source, "source");
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("物品 id 不能为空");
        }
        // Both ends are allowed, so 1 and 99 pass while 0 and 100 throw.
        if (amount < 1 || amount > 99) {
            throw new IllegalArgumentException("物品 amount 必须在 1 到 99 之间");
        }
        // Set.copyOf gives an unmodifiable copy and throws on a null set or a null flag.
        flags = Set.copyOf(flags);
        Objects.requireNonNull(text, "text");
    }
}
