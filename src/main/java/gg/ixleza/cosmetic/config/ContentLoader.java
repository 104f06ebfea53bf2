/*
 * Builds a ContentSnapshot from the given settings by creating the locale manager, item source
 * registry and item factory, then loading the display policy, cosmetic catalog and both YAML
 * menus. The display policy is loaded before the catalog because catalog checking needs it, and
 * one ItemSourceRegistry is shared by the catalog loader, item factory and both menu loaders.
 * Catalog problems are handled leniently: a bad definition is dropped and logged as a warning
 * while the rest still load. Menu problems are strict: a bad category target or a missing language
 * key throws IllegalArgumentException, and no snapshot is returned.
 */
package gg.ixleza.cosmetic.config;

import gg.ixleza.cosmetic.api.model.CosmeticSlot;
import gg.ixleza.cosmetic.api.model.SlotTarget;
import gg.ixleza.cosmetic.catalog.CatalogLoadResult;
import gg.ixleza.cosmetic.catalog.CatalogLoader;
import gg.ixleza.cosmetic.catalog.CosmeticCatalog;
import gg.ixleza.cosmetic.catalog.CosmeticDefinition;
import gg.ixleza.cosmetic.catalog.CosmeticTargets;
import gg.ixleza.cosmetic.gui.config.MenuConfig;
import gg.ixleza.cosmetic.gui.config.MenuConfigLoader;
import gg.ixleza.cosmetic.gui.config.MenuItemTemplate;
import gg.ixleza.cosmetic.gui.config.WeaponMenuConfig;
import gg.ixleza.cosmetic.gui.config.WeaponMenuConfigLoader;
import gg.ixleza.cosmetic.item.ItemFactory;
import gg.ixleza.cosmetic.item.ItemSourceRegistry;
import gg.ixleza.cosmetic.locale.LocaleManager;
import gg.ixleza.cosmetic.policy.DisplayPolicy;
import gg.ixleza.cosmetic.policy.DisplayPolicyLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads and cross-validates cosmetic definitions, display rules and YAML menus.
 */
public final class ContentLoader {

    private final JavaPlugin plugin;

    public ContentLoader(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public ContentSnapshot load(PluginSettings settings) {
        LocaleManager locales = new LocaleManager(plugin, settings.defaultLocale());
        // Locales are reloaded before any menu check, because every requireLanguageKey call asks
        // this manager whether a key exists.
        locales.reload(settings.defaultLocale());
        ItemSourceRegistry sources = ItemSourceRegistry.create(plugin);
        ItemFactory itemFactory = new ItemFactory(sources, locales, settings.defaultLocale());
        DisplayPolicy displayPolicy = new DisplayPolicyLoader(
                new File(plugin.getDataFolder(), "display-rules.yml")).load();

        CatalogLoadResult catalogResult = new CatalogLoader(plugin, sources).load();
        // Copied into a new mutable list so validateActualItems can append its own errors without
        // touching the loader's result.
        List<String> catalogErrors = new ArrayList<>(catalogResult.errors());
        // Definitions that fail the actual-item rule are removed here, and each resulting error is
        // logged as one warning line.
        CosmeticCatalog catalog = validateActualItems(catalogResult.catalog(), displayPolicy, catalogErrors);
        for (String error : catalogErrors) {
            plugin.getLogger().warning("已隔离无效时装定义：" + error);
        }

        MenuConfig menu = new MenuConfigLoader(new File(plugin.getDataFolder(), "menus/main.yml"), sources).load();
        validateCategoryTargets(menu);
        validateMenuLanguageKeys(menu, locales);
        WeaponMenuConfig weaponMenu = new WeaponMenuConfigLoader(
                new File(plugin.getDataFolder(), "menus/weapons.yml"), sources).load();
        validateWeaponMenuLanguageKeys(weaponMenu, locales);
        return new ContentSnapshot(settings, locales, sources, itemFactory, catalog, displayPolicy, menu, weaponMenu);
    }

    /**
     * Keeps every definition except those that need an actual item and lack one, adding one error
     * per dropped definition. For example, a HEAD definition on a slot where the policy allows
     * ACTUAL but with no actual-item is dropped, while a BACK definition always passes.
     */
    private CosmeticCatalog validateActualItems(
            CosmeticCatalog catalog,
            DisplayPolicy displayPolicy,
            List<String> errors) {
        List<CosmeticDefinition> valid = new ArrayList<>();
        for (CosmeticDefinition definition : catalog.definitions()) {
            // Only slot-based targets are checked; any other kind of target passes through
            // unchanged.
            if (definition.target() instanceof SlotTarget s
                    && requiresActualItem(s.slot())
                    && displayPolicy.mayUseActual(s.slot())
                    && definition.actualItem() == null) {
                errors.add(definition.id() + "：该部位存在 ACTUAL 规则，因此必须配置 actual-item");
                continue;
            }
            valid.add(definition);
        }
        return new CosmeticCatalog(valid);
    }

    /**
     * This switch expression has no default branch, so adding a CosmeticSlot constant will not
     * compile until that slot is classified here.
     */
    private boolean requiresActualItem(CosmeticSlot slot) {
        return switch (slot) {
            case HEAD, CHEST, LEGS, FEET, OFF_HAND -> true;
            case BACK, BALLOON -> false;
        };
    }

    /**
     * Walks every template in the main menu, including each category's selected and unselected
     * items, each cosmetic state, the controls and the filler. The first missing key throws, so
     * later keys are not checked.
     */
    private void validateMenuLanguageKeys(MenuConfig menu, LocaleManager locales) {
        requireLanguageKey(locales, menu.titleKey(), "menus/main.yml#title-key");
        for (MenuConfig.Category category : menu.categories().values()) {
            validateTemplateKeys(locales, category.selected(),
                    "categories." + category.id() + ".selected");
            validateTemplateKeys(locales, category.unselected(),
                    "categories." + category.id() + ".unselected");
        }
        validateTemplateKeys(locales, menu.weaponMenu().item(), "weapon-menu.item");
        menu.cosmeticStates().forEach((state, template) ->
                validateTemplateKeys(locales, template, "cosmetic-states." + state));
        validateControlKeys(locales, menu.controls().previous(), "controls.previous");
        validateControlKeys(locales, menu.controls().unequip(), "controls.unequip");
        validateTemplateKeys(locales, menu.controls().close().item(), "controls.close.item");
        validateControlKeys(locales, menu.controls().next(), "controls.next");
        validateTemplateKeys(locales, menu.filler().item(), "filler.item");
    }

    private void validateWeaponMenuLanguageKeys(WeaponMenuConfig menu, LocaleManager locales) {
        requireLanguageKey(locales, menu.titleKey(), "menus/weapons.yml#title-key");
        menu.weaponTabs().forEach((type, tab) -> {
            // Tab names are lowercased with Locale.ROOT so the reported path does not depend on
            // the JVM's default locale.
            validateTemplateKeys(locales, tab.selected(), "weapon-types." + type.name().toLowerCase(Locale.ROOT) + ".selected");
            validateTemplateKeys(locales, tab.unselected(), "weapon-types." + type.name().toLowerCase(Locale.ROOT) + ".unselected");
        });
        menu.cosmeticStates().forEach((state, template) ->
                validateTemplateKeys(locales, template, "weapon-menu.cosmetic-states." + state));
        validateControlKeys(locales, menu.controls().weaponPrevious(), "weapon-menu.controls.weapon-previous");
        validateControlKeys(locales, menu.controls().weaponNext(), "weapon-menu.controls.weapon-next");
        validateControlKeys(locales, menu.controls().previous(), "weapon-menu.controls.previous");
        validateTemplateKeys(locales, menu.controls().back().item(), "weapon-menu.controls.back.item");
        validateControlKeys(locales, menu.controls().unequip(), "weapon-menu.controls.unequip");
        validateTemplateKeys(locales, menu.controls().close().item(), "weapon-menu.controls.close.item");
        validateControlKeys(locales, menu.controls().next(), "weapon-menu.controls.next");
        validateTemplateKeys(locales, menu.filler().item(), "weapon-menu.filler.item");
    }

    private void validateCategoryTargets(MenuConfig menu) {
        for (MenuConfig.Category category : menu.categories().values()) {
            // A target of "weapons", in any letter case, is exempt from parsing; every other
            // target must be accepted by CosmeticTargets.parse.
            if (category.target().equalsIgnoreCase("weapons")) continue;
            try {
                CosmeticTargets.parse(category.target());
            } catch (IllegalArgumentException exception) {
                // Rethrows with the menu path and category id added to the message, keeping the
                // parse failure as the cause.
                throw new IllegalArgumentException(
                        "menus/main.yml#categories." + category.id() + ".target 无效：" + exception.getMessage(), exception);
            }
        }
    }

    /**
     * Checks both the enabled and the disabled template of a control, since either one may be
     * shown.
     */
    private void validateControlKeys(
            LocaleManager locales,
            MenuConfig.Control control,
            String path) {
        validateTemplateKeys(locales, control.enabled(), path + ".enabled");
        validateTemplateKeys(locales, control.disabled(), path + ".disabled");
    }

    private void validateTemplateKeys(LocaleManager locales, MenuItemTemplate template, String path) {
        // The name key is optional, but every lore key must exist; an empty lore list checks
        // nothing.
        if (template.nameKey() != null) {
            requireLanguageKey(locales, template.nameKey(), "menus/main.yml#" + path + ".name-key");
        }
        for (String key : template.loreKeys()) {
            requireLanguageKey(locales, key, "menus/main.yml#" + path + ".lore-keys");
        }
    }

    /**
     * Throws IllegalArgumentException naming both the config path and the missing key, which stops
     * the whole content load.
     */
    private void requireLanguageKey(LocaleManager locales, String key, String path) {
        if (!locales.hasKey(key)) {
            throw new IllegalArgumentException(path + " 引用了不存在的英语语言键：" + key);
        }
    }
}
