package gg.ixleza.cosmetic.api.model;

/** 对外公开的只读时装信息。 */
public record CosmeticView(String id, String category, CosmeticTarget target, int sortOrder) {
}
