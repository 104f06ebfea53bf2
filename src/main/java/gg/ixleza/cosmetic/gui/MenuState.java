/*
 * Holds a player's position in the cosmetic menu: the current view, the selected category, the
 * weapon type, the item page and the weapon-type page. Each transition method returns a new state
 * and resets the paging that the change invalidates. target and weapons resolve the state against
 * a MenuConfig.
 */
package gg.ixleza.cosmetic.gui;

import gg.ixleza.cosmetic.api.model.CosmeticTarget;
import gg.ixleza.cosmetic.api.model.WeaponTarget;
import gg.ixleza.cosmetic.api.model.WeaponType;
import gg.ixleza.cosmetic.catalog.CosmeticTargets;
import gg.ixleza.cosmetic.gui.config.MenuConfig;

/** Immutable menu position; every change creates a new state. */
public record MenuState(MenuView view, String categoryId, WeaponType weaponType, int page, int weaponTypePage) {
    /**
     * Normalizes input: a null view becomes MAIN, a null weapon type becomes SWORD, and negative
     * pages are clamped, so page -3 becomes 0. categoryId is left as given and may be null.
     */
    public MenuState {
        view = view == null ? MenuView.MAIN : view;
        page = Math.max(0, page); weaponTypePage = Math.max(0, weaponTypePage);
        weaponType = weaponType == null ? WeaponType.SWORD : weaponType;
    }

    public MenuState(String categoryId, WeaponType weaponType, int page) {
        this(MenuView.MAIN, categoryId, weaponType, page, 0);
    }

    public static MenuState main(String categoryId) { return new MenuState(MenuView.MAIN, categoryId, WeaponType.SWORD, 0, 0); }

    /**
     * In the WEAPONS view the weapon type decides the target. Otherwise the category must exist in
     * the config or an IllegalArgumentException is thrown. A category whose target is "weapons" in
     * any case also maps to the weapon type, and any other target is parsed.
     */
    public CosmeticTarget target(MenuConfig config) {
        if (view == MenuView.WEAPONS) return new WeaponTarget(weaponType);
        MenuConfig.Category category = config.categories().get(categoryId);
        if (category == null) throw new IllegalArgumentException("菜单分类不存在：" + categoryId);
        return category.target().equalsIgnoreCase("weapons") ? new WeaponTarget(weaponType) : CosmeticTargets.parse(category.target());
    }

    /**
     * Unlike target, an unknown category simply gives false here instead of throwing.
     */
    public boolean weapons(MenuConfig config) {
        if (view == MenuView.WEAPONS) return true;
        MenuConfig.Category category = config.categories().get(categoryId);
        return category != null && category.target().equalsIgnoreCase("weapons");
    }

    /**
     * Picking a category returns to the main view and resets both pages, but keeps the weapon
     * type.
     */
    public MenuState withCategory(String categoryId) { return new MenuState(MenuView.MAIN, categoryId, weaponType, 0, 0); }
    /**
     * Changing the weapon restarts item paging at 0 and keeps the weapon-type page.
     */
    public MenuState withWeapon(WeaponType weaponType) { return new MenuState(view, categoryId, weaponType, 0, weaponTypePage); }
    public MenuState withPage(int page) { return new MenuState(view, categoryId, weaponType, page, weaponTypePage); }
    public MenuState withWeaponTypePage(int weaponTypePage, WeaponType weaponType) {
        return new MenuState(view, categoryId, weaponType, 0, weaponTypePage);
    }
    /**
     * Opening the weapons view always starts again at SWORD with both pages at 0. backToMain keeps
     * the weapon type.
     */
    public MenuState openWeapons() { return new MenuState(MenuView.WEAPONS, categoryId, WeaponType.SWORD, 0, 0); }
    public MenuState backToMain() { return new MenuState(MenuView.MAIN, categoryId, weaponType, 0, 0); }
}
