/*
 * Targets a cosmetic slot; key() lowercases the slot name, so HEAD gives "slot:head".
 */
package gg.ixleza.cosmetic.api.model;

import java.util.Locale;
import java.util.Objects;

public record SlotTarget(CosmeticSlot slot) implements CosmeticTarget {
    public SlotTarget {
        Objects.requireNonNull(slot, "slot");
    }

    @Override
    public String key() {
        return "slot:" + slot.name().toLowerCase(Locale.ROOT);
    }
}
