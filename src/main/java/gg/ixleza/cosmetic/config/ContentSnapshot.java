/*
 * Groups everything one content load produces, including settings, locales, item sources, factory,
 * catalog, display policy and both menus, so they can be passed around as a single record.
 */
package gg.ixleza.cosmetic.config;

import gg.ixleza.cosmetic.catalog.CosmeticCatalog;
import gg.ixleza.cosmetic.gui.config.MenuConfig;
import gg.ixleza.cosmetic.gui.config.WeaponMenuConfig;
import gg.ixleza.cosmetic.item.ItemFactory;
import gg.ixleza.cosmetic.item.ItemSourceRegistry;
import gg.ixleza.cosmetic.locale.LocaleManager;
import gg.ixleza.cosmetic.policy.DisplayPolicy;

public record ContentSnapshot(
        PluginSettings settings,
        LocaleManager locales,
        ItemSourceRegistry itemSources,
        ItemFactory itemFactory,
        CosmeticCatalog catalog,
        DisplayPolicy displayPolicy,
        MenuConfig menu,
        WeaponMenuConfig weaponMenu
) {
}
