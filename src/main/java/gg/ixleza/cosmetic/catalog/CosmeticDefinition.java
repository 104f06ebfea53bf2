/*
 * Holds one checked cosmetic entry and derives a CosmeticView from its id, category, target and
 * sortOrder. The constructor enforces the id pattern, a non-blank category and non-null target,
 * icon, visual item, transform and lead offset; actualItem alone may be null.
 */
package gg.ixleza.cosmetic.catalog;

import gg.ixleza.cosmetic.api.model.CosmeticTarget;
import gg.ixleza.cosmetic.api.model.CosmeticView;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** 描述一个全局时装已验证的 YAML 定义。 */
public record CosmeticDefinition(String id, CosmeticTarget target, String category, int sortOrder,
                                 ItemSpec icon, ItemSpec visualItem, ItemSpec actualItem,
                                 VisualTransform transform, Set<String> compatibleMaterials,
                                 boolean replaceWeaponMaterial, boolean balloonLead,
                                 Vector3d balloonLeadOffset) {
    public CosmeticDefinition {
        // hat_01 and wings.v2 pass, but Hat fails, which is why the loader lowercases ids first.
        if (id == null || !id.matches("[a-z0-9_.-]+")) {
            throw new IllegalArgumentException("时装 id 只能包含小写字母、数字、点、下划线和连字符");
        }
        Objects.requireNonNull(target, "target");
        if (category == null || category.isBlank()) {
            throw new IllegalArgumentException("category 不能为空");
        }
        Objects.requireNonNull(icon, "icon");
        Objects.requireNonNull(visualItem, "visualItem");
        Objects.requireNonNull(transform, "transform");
        Objects.requireNonNull(balloonLeadOffset, "balloonLeadOffset");
        // Set.copyOf rejects null and does not keep the loader's insertion order.
        compatibleMaterials = Set.copyOf(compatibleMaterials);
    }

    /**
     * Empty when no actual-item section was configured.
     */
    public Optional<ItemSpec> actualItemOptional() {
        return Optional.ofNullable(actualItem);
    }

    public CosmeticView view() {
        return new CosmeticView(id, category, target, sortOrder);
    }
}
