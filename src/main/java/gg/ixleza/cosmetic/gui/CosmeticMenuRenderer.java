/*
 * Builds a fresh Bukkit Inventory for one MenuState, choosing the weapon view or the main view.
 * Each render filters the catalog to the player's owned cosmetics for the current target and
 * clamps the requested page. It then creates a new CosmeticMenuHolder with the clamped state and
 * binds it to the inventory. Painting follows a fixed order: filler first, then categories or
 * weapon tabs, cosmetics, and controls, so later items overwrite filler in shared slots. Each
 * clickable slot has its MenuAction registered on the holder, which is how clicks are resolved
 * later.
 */
package gg.ixleza.cosmetic.gui;

import gg.ixleza.cosmetic.api.model.CosmeticTarget;
import gg.ixleza.cosmetic.api.model.PlayerCosmeticSnapshot;
import gg.ixleza.cosmetic.api.model.RenderMode;
import gg.ixleza.cosmetic.api.model.SlotTarget;
import gg.ixleza.cosmetic.api.model.WeaponTarget;
import gg.ixleza.cosmetic.api.model.WeaponType;
import gg.ixleza.cosmetic.catalog.CosmeticDefinition;
import gg.ixleza.cosmetic.config.ContentSnapshot;
import gg.ixleza.cosmetic.gui.config.MenuConfig;
import gg.ixleza.cosmetic.gui.config.MenuItemTemplate;
import gg.ixleza.cosmetic.gui.config.WeaponMenuConfig;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** 将内容快照与玩家档案渲染为一个完整的菜单 Inventory。 */
final class CosmeticMenuRenderer {

    /**
     * Builds display items from menu templates. Each build returns an Optional, and an empty
     * result leaves the slot as it was.
     */
    private final MenuItemFactory items;

    CosmeticMenuRenderer(Supplier<ContentSnapshot> content) { this.items = new MenuItemFactory(content); }

    /**
     * Any view other than WEAPONS falls back to the main menu.
     */
    Inventory render(Player player, ContentSnapshot content, MenuState state, PlayerCosmeticSnapshot profile) {
        return state.view() == MenuView.WEAPONS
            ? renderWeapons(player, content, state, profile)
            : renderMain(player, content, state, profile);
    }

    /** 渲染一次主菜单视图。 */
    private Inventory renderMain(
        Player player,
        ContentSnapshot content,
        MenuState requested,
        PlayerCosmeticSnapshot profile
    ) {
        MenuConfig menu = content.menu();
        // The target comes from the state and the menu config, and owned items, page count and the
        // current selection are all computed against it.
        CosmeticTarget target = requested.target(menu);
        List<CosmeticDefinition> owned = ownedDefinitions(content, profile, target);
        // The requested page is clamped before the holder is built, so the holder's state and the
        // title describe the page actually shown. For example, 10 owned items with 4 content slots
        // and a requested page 7 becomes index 2.
        Page page = Page.resolve(owned.size(), menu.contentSlots().size(), requested.page());
        MenuState state = requested.withPage(page.index());
        CosmeticMenuHolder holder = holder(player, state);
        Inventory inventory = inventory(player, content, holder, menu.size(), menu.titleKey(), page);

        fill(inventory, player, menu.filler());
        renderCategories(inventory, holder, player, menu, state);
        // The weapon-menu entry is a single fixed control whose click switches to the weapon view.
        renderSingleControl(inventory, holder, player, menu.weaponMenu(), new MenuAction.OpenWeapons());
        renderCosmetics(inventory, holder, player, content, owned, profile, page, menu.contentSlots(), menu.cosmeticStates(), target);
        renderControls(inventory, holder, player, menu.controls(), target, profile, page);
        return inventory;
    }

    /** 渲染一次武器菜单视图。 */
    private Inventory renderWeapons(
        Player player,
        ContentSnapshot content,
        MenuState requested,
        PlayerCosmeticSnapshot profile
    ) {
        WeaponMenuConfig menu = content.weaponMenu();
        // Weapon tabs are paged separately from cosmetics, and the resolved tab page decides which
        // weapon type is selected.
        WeaponTypePage weaponPage = WeaponTypePage.resolve(
            List.copyOf(menu.weaponTabs().keySet()),
            menu.weaponTypeSlots().size(),
            requested.weaponTypePage(),
            requested.weaponType()
        );
        // Rebuilt with the resolved weapon type and tab page index but the still-unclamped
        // cosmetic page, which is clamped just below.
        MenuState selectedState = new MenuState(
            requested.view(),
            requested.categoryId(),
            weaponPage.selectedType(),
            requested.page(),
            weaponPage.index()
        );
        CosmeticTarget target = new WeaponTarget(selectedState.weaponType());
        List<CosmeticDefinition> owned = ownedDefinitions(content, profile, target);
        Page page = Page.resolve(owned.size(), menu.contentSlots().size(), selectedState.page());
        MenuState state = selectedState.withPage(page.index());
        CosmeticMenuHolder holder = holder(player, state);
        Inventory inventory = inventory(player, content, holder, menu.size(), menu.titleKey(), page);

        fill(inventory, player, menu.filler());
        renderWeaponTabs(inventory, holder, player, content, menu, state, weaponPage);
        renderCosmetics(inventory, holder, player, content, owned, profile, page, menu.contentSlots(), menu.cosmeticStates(), target);
        renderWeaponControls(inventory, holder, player, menu.controls(), target, profile, page, weaponPage);
        return inventory;
    }

    /** 仅返回该目标下玩家已拥有的外观定义。 */
    private List<CosmeticDefinition> ownedDefinitions(
        ContentSnapshot content,
        PlayerCosmeticSnapshot profile,
        CosmeticTarget target
    ) {
        // Keeps catalog order for the target and drops every definition the player does not own,
        // so paging indexes only owned items.
        return content.catalog().forTarget(target).stream()
            .filter(definition -> profile.ownedCosmetics().contains(definition.id()))
            .toList();
    }

    private CosmeticMenuHolder holder(Player player, MenuState state) {
        return new CosmeticMenuHolder(player.getUniqueId(), state);
    }

    private Inventory inventory(
        Player player,
        ContentSnapshot content,
        CosmeticMenuHolder holder,
        int size,
        String titleKey,
        Page page
    ) {
        // The title receives 1-based page numbers. For example, index 0 of 3 pages is passed as
        // page 1 and pages 3.
        Component title = content.locales().component(
            player.getLocale(),
            titleKey,
            Map.of("page", Integer.toString(page.index() + 1), "pages", Integer.toString(page.count())),
            Map.of()
        );
        Inventory inventory = Bukkit.createInventory(holder, size, title);
        // Binding here, before any item or action is written, satisfies the holder's set-once
        // rule, which works because every render creates a new holder.
        holder.inventory(inventory);
        return inventory;
    }

    private void fill(Inventory inventory, Player player, MenuConfig.Filler filler) {
        // A filler template that builds nothing leaves every filler slot empty.
        ItemStack item = items.build(player, filler.item(), null, Map.of(), Map.of()).orElse(null);
        if (item == null) return;
        for (int slot : filler.slots()) inventory.setItem(slot, item);
    }

    private void renderCategories(
        Inventory inventory,
        CosmeticMenuHolder holder,
        Player player,
        MenuConfig menu,
        MenuState state
    ) {
        for (MenuConfig.Category category : menu.categories().values()) {
            // Only the category whose id equals the state's categoryId uses its selected template.
            MenuItemTemplate template = category.id().equals(state.categoryId())
                ? category.selected()
                : category.unselected();
            items.build(player, template, null, Map.of(), Map.of())
                .ifPresent(item -> inventory.setItem(category.slot(), item));
            // The action is registered even when the template builds no item, so the slot is still
            // clickable.
            holder.action(category.slot(), new MenuAction.SelectCategory(category.id()));
        }
    }

    private void renderWeaponTabs(
        Inventory inventory,
        CosmeticMenuHolder holder,
        Player player,
        ContentSnapshot content,
        WeaponMenuConfig menu,
        MenuState state,
        WeaponTypePage weaponPage
    ) {
        // Visible types map to weaponTypeSlots by position, so the i-th visible type goes into the
        // i-th configured slot.
        for (int i = 0; i < weaponPage.visibleTypes().size(); i++) {
            WeaponType type = weaponPage.visibleTypes().get(i);
            WeaponMenuConfig.WeaponTab tab = menu.weaponTabs().get(type);
            int slot = menu.weaponTypeSlots().get(i);
            MenuItemTemplate template = type == state.weaponType() ? tab.selected() : tab.unselected();
            // The weapon name is the raw locale string under weapon.<lowercase type name>, passed
            // to the template as the weapon placeholder.
            String weaponName = content.locales().raw(player.getLocale(), "weapon." + type.name().toLowerCase(Locale.ROOT));
            items.build(player, template, null, Map.of("weapon", weaponName), Map.of())
                .ifPresent(item -> inventory.setItem(slot, item));
            holder.action(slot, new MenuAction.SelectWeapon(type));
        }
    }

    /** 渲染当前页的外观条目，并为每个槽位登记选择操作。 */
    private void renderCosmetics(
        Inventory inventory,
        CosmeticMenuHolder holder,
        Player player,
        ContentSnapshot content,
        List<CosmeticDefinition> owned,
        PlayerCosmeticSnapshot profile,
        Page page,
        List<Integer> contentSlots,
        Map<String, MenuItemTemplate> states,
        CosmeticTarget target
    ) {
        // Slices the owned items for the current page. Page index 2 with size 4 over 10 items
        // gives start 8 and end 10, so two items fill the first two content slots. An empty owned
        // list gives start 0 and end 0, and nothing is drawn.
        int start = page.index() * page.size();
        int end = Math.min(owned.size(), start + page.size());
        if (start >= end) return;
        String selected = selected(profile, target);
        List<CosmeticDefinition> visible = owned.subList(start, end);

        for (int i = 0; i < visible.size(); i++) {
            CosmeticDefinition definition = visible.get(i);
            int slot = contentSlots.get(i);
            boolean equipped = definition.id().equals(selected);
            boolean hidden = mode(content, player, definition.target()) == RenderMode.HIDDEN;
            // Hidden takes precedence over equipped, so an equipped cosmetic whose target is
            // hidden in this world uses the hidden template.
            String stateName = hidden ? "hidden" : equipped ? "equipped" : "available";
            // The catalog icon is the base item the state template is applied to, and a failed
            // icon build passes null.
            ItemStack base = content.itemFactory().build(definition.icon(), player).orElse(null);
            Component itemName = cosmeticName(content, player, definition);
            items.build(
                player,
                states.get(stateName),
                base,
                Map.of("cosmetic", definition.id()),
                Map.of("name", itemName)
            ).ifPresent(item -> inventory.setItem(slot, item));
            // Every visible cosmetic is clickable, including hidden ones; the service checks
            // ownership and display mode when the click is handled.
            holder.action(slot, new MenuAction.SelectCosmetic(definition.id()));
        }
    }

    private void renderControls(
        Inventory inventory,
        CosmeticMenuHolder holder,
        Player player,
        MenuConfig.Controls controls,
        CosmeticTarget target,
        PlayerCosmeticSnapshot profile,
        Page page
    ) {
        renderPageControls(inventory, holder, player, controls.previous(), controls.next(), page);
        // Unequip is enabled only when the target has an equipped or selected cosmetic. Otherwise
        // its slot shows the disabled template and gets no action.
        boolean hasSelection = selected(profile, target) != null;
        placeControl(inventory, holder, player, controls.unequip(), hasSelection,
            hasSelection ? new MenuAction.Unequip() : null);
        renderSingleControl(inventory, holder, player, controls.close(), new MenuAction.Close());
    }

    private void renderWeaponTypePageControls(
        Inventory inventory,
        CosmeticMenuHolder holder,
        Player player,
        WeaponMenuConfig.Controls controls,
        WeaponTypePage page
    ) {
        // Uses the same enable rules as the cosmetic page controls, applied to the weapon-type tab
        // pages.
        boolean hasPrevious = page.index() > 0;
        boolean hasNext = page.index() + 1 < page.count();
        placeControl(inventory, holder, player, controls.weaponPrevious(), hasPrevious,
            hasPrevious ? new MenuAction.PreviousWeaponTypePage() : null);
        placeControl(inventory, holder, player, controls.weaponNext(), hasNext,
            hasNext ? new MenuAction.NextWeaponTypePage() : null);
    }

    private void renderWeaponControls(
        Inventory inventory,
        CosmeticMenuHolder holder,
        Player player,
        WeaponMenuConfig.Controls controls,
        CosmeticTarget target,
        PlayerCosmeticSnapshot profile,
        Page page,
        WeaponTypePage weaponPage
    ) {
        // Weapon-type page controls are placed before the cosmetic page controls, so a slot shared
        // by both keeps the later item and action.
        renderWeaponTypePageControls(inventory, holder, player, controls, weaponPage);
        renderPageControls(inventory, holder, player, controls.previous(), controls.next(), page);
        boolean hasSelection = selected(profile, target) != null;
        placeControl(inventory, holder, player, controls.unequip(), hasSelection,
            hasSelection ? new MenuAction.Unequip() : null);
        renderSingleControl(inventory, holder, player, controls.back(), new MenuAction.BackToMain());
        renderSingleControl(inventory, holder, player, controls.close(), new MenuAction.Close());
    }

    private void renderPageControls(
        Inventory inventory,
        CosmeticMenuHolder holder,
        Player player,
        MenuConfig.Control previous,
        MenuConfig.Control next,
        Page page
    ) {
        boolean hasPrevious = page.index() > 0;
        boolean hasNext = page.index() + 1 < page.count();
        placeControl(inventory, holder, player, previous, hasPrevious,
            hasPrevious ? new MenuAction.PreviousPage() : null);
        placeControl(inventory, holder, player, next, hasNext,
            hasNext ? new MenuAction.NextPage() : null);
    }

    private void renderSingleControl(
        Inventory inventory,
        CosmeticMenuHolder holder,
        Player player,
        MenuConfig.SingleControl control,
        MenuAction action
    ) {
        items.build(player, control.item(), null, Map.of(), Map.of())
            .ifPresent(item -> inventory.setItem(control.slot(), item));
        holder.action(control.slot(), action);
    }

    private void placeControl(
        Inventory inventory,
        CosmeticMenuHolder holder,
        Player player,
        MenuConfig.Control control,
        boolean enabled,
        MenuAction action
    ) {
        MenuItemTemplate template = enabled ? control.enabled() : control.disabled();
        items.build(player, template, null, Map.of(), Map.of())
            .ifPresent(item -> inventory.setItem(control.slot(), item));
        // A disabled control registers nothing, so a click on its slot finds no action unless an
        // earlier step registered one there.
        if (action != null) holder.action(control.slot(), action);
    }

    private String selected(PlayerCosmeticSnapshot profile, CosmeticTarget target) {
        // A slot target is read from the equipped map, and every other target is treated as a
        // WeaponTarget and read from the selected weapon skins. Null means nothing is chosen.
        if (target instanceof SlotTarget slot) return profile.equippedCosmetics().get(slot.slot());
        return profile.selectedWeaponSkins().get(((WeaponTarget) target).weaponType());
    }

    private RenderMode mode(ContentSnapshot content, Player player, CosmeticTarget target) {
        if (target instanceof SlotTarget slot) {
            // Display mode depends on the server id, the player's current world name, and the slot
            // or weapon type.
            return content.displayPolicy().mode(content.settings().serverId(), player.getWorld().getName(), slot.slot());
        }
        return content.displayPolicy().weaponMode(
            content.settings().serverId(), player.getWorld().getName(), ((WeaponTarget) target).weaponType());
    }

    private Component cosmeticName(ContentSnapshot content, Player player, CosmeticDefinition definition) {
        // Uses the icon's localized name for the player's locale, with the default locale as
        // fallback, and parses it into a component. When no name exists, the raw cosmetic id is
        // shown.
        return definition.icon().text()
            .name(player.getLocale(), content.settings().defaultLocale())
            .map(content.locales()::parse)
            .orElse(Component.text(definition.id()));
    }

    private record Page(int index, int count, int size) {
        private static Page resolve(int itemCount, int pageSize, int requested) {
            // Uses ceiling division with a minimum of one page, and clamps the requested index
            // into range. For example, 10 items with 4 per page gives 3 pages; a request of 5
            // becomes 2 and a request of -1 becomes 0. With 0 items there is still 1 page, at
            // index 0.
            int pageCount = Math.max(1, (itemCount + pageSize - 1) / pageSize);
            int index = Math.min(Math.max(0, requested), pageCount - 1);
            return new Page(index, pageCount, pageSize);
        }
    }
}
