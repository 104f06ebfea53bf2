/*
 * Builds and wires every runtime component on enable, then finishes startup only when asynchronous
 * profile initialization succeeds, at which point it publishes the API service and marks the
 * runtime ready. Settings and content are held as whole snapshots, and most components receive a
 * supplier such as this::content rather than a copy, so reloadRuntimeContent can swap both
 * references and every later read sees the new data. Profile changes and API refresh requests
 * share one callback that repaints both equipment renders and accessories. Any exception during
 * synchronous setup marks the state failed and disables the plugin, which still runs onDisable
 * against partly built components.
 */
package gg.ixleza.cosmetic;

import gg.ixleza.cosmetic.accessory.AccessoryEventListener;
import gg.ixleza.cosmetic.accessory.AccessoryManager;
import gg.ixleza.cosmetic.accessory.ActualAccessoryRenderer;
import gg.ixleza.cosmetic.accessory.VirtualAccessoryRenderer;
import gg.ixleza.cosmetic.api.IxlezaCosmeticApi;
import gg.ixleza.cosmetic.api.IxlezaCosmeticApiImpl;
import gg.ixleza.cosmetic.command.CosmeticCommand;
import gg.ixleza.cosmetic.config.ContentLoader;
import gg.ixleza.cosmetic.config.ContentSnapshot;
import gg.ixleza.cosmetic.config.DefaultResourceInstaller;
import gg.ixleza.cosmetic.config.PluginSettings;
import gg.ixleza.cosmetic.gui.CosmeticMenuHolder;
import gg.ixleza.cosmetic.gui.CosmeticMenuListener;
import gg.ixleza.cosmetic.gui.CosmeticMenuService;
import gg.ixleza.cosmetic.integration.craftengine.CraftEngineLifecycleListener;
import gg.ixleza.cosmetic.profile.ProfileListener;
import gg.ixleza.cosmetic.profile.ProfileManager;
import gg.ixleza.cosmetic.profile.ProfileMutationService;
import gg.ixleza.cosmetic.render.ActualEquipmentManager;
import gg.ixleza.cosmetic.render.ActualEquipmentProtectionListener;
import gg.ixleza.cosmetic.render.ActualItemCodec;
import gg.ixleza.cosmetic.render.PacketEquipmentAdapter;
import gg.ixleza.cosmetic.render.RenderCoordinator;
import gg.ixleza.cosmetic.render.RenderEventListener;
import gg.ixleza.cosmetic.storage.JdbcProfileRepository;
import gg.ixleza.cosmetic.storage.ProfileRepository;
import gg.ixleza.cosmetic.util.MainThreadExecutor;
import gg.ixleza.cosmetic.util.PluginKeys;
import gg.ixleza.cosmetic.util.RuntimeState;
import gg.ixleza.cosmetic.weapon.TridentSkinManager;
import gg.ixleza.cosmetic.weapon.VirtualProjectileCodec;
import gg.ixleza.cosmetic.weapon.WeaponAppearanceApplier;
import gg.ixleza.cosmetic.weapon.WeaponItemCodec;
import gg.ixleza.cosmetic.weapon.WeaponManager;
import gg.ixleza.cosmetic.weapon.WeaponResolver;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class IxlezaCosmeticPlugin extends JavaPlugin {
    private final RuntimeState runtimeState = new RuntimeState();
    /**
     * Volatile because reloadRuntimeContent replaces it while asynchronous callbacks may read it
     * on other threads.
     */
    private volatile PluginSettings settings;
    private PluginKeys keys;
    /**
     * Replaced as one whole snapshot on reload, so readers never see new settings mixed with old
     * catalog or locales.
     */
    private volatile ContentSnapshot content;
    private ProfileRepository repository;
    private ProfileManager profiles;
    private ProfileMutationService mutations;
    private IxlezaCosmeticApiImpl api;
    private CosmeticMenuService menus;
    private ActualEquipmentManager actualEquipment;
    private RenderCoordinator renders;
    private WeaponManager weapons;
    private TridentSkinManager tridents;
    private AccessoryManager accessories;

    @Override
    public void onEnable() {
        try {
            new DefaultResourceInstaller(this).install();
            settings = PluginSettings.load(this);
            keys = PluginKeys.create(this);
            content = new ContentLoader(this).load(settings);
            registerCraftEngineLifecycle();

            MainThreadExecutor mainThread = new MainThreadExecutor(this);
            repository = new JdbcProfileRepository(this, settings.database());
            // The lambda reads the content field on each call, so locale changes from a reload
            // reach the profile manager without rebuilding it.
            profiles = new ProfileManager(
                    this, repository, mainThread, () -> content.locales(), settings.profile());
            mutations = new ProfileMutationService(profiles, mainThread, () -> content.catalog());
            // Expiry runs through the mutation service future, and the result is handled back on
            // the main thread because Bukkit player lookup and messaging belong there.
            profiles.setExpirationListener((playerId, cosmeticId) -> mutations
                    .expire(playerId, cosmeticId)
                    .whenComplete((result, throwable) -> mainThread.run(() -> {
                        if (throwable != null) {
                            getLogger().severe("处理玩家 " + playerId + " 的限时时装到期失败："
                                + rootMessage(throwable));
                            return;
                        }
                        // An unsuccessful result sends nothing and logs nothing; only a failed
                        // future is logged.
                        if (result.successful()) {
                            Player player = Bukkit.getPlayer(playerId);
                            // Offline players get no message, but the expiry itself has already
                            // been applied.
                            if (player != null) {
                                content.locales().send(player, "feedback.expired",
                                    Map.of("cosmetic", cosmeticId));
                            }
                        }
                    })));
            api = new IxlezaCosmeticApiImpl(this::content, profiles, mutations);
            actualEquipment = new ActualEquipmentManager(new ActualItemCodec(keys));
            renders = new RenderCoordinator(
                    this, this::content, profiles, actualEquipment, new PacketEquipmentAdapter());
            // The coordinator starts before the weapon contributor is registered on it.
            renders.start();
            VirtualProjectileCodec projectileCodec = new VirtualProjectileCodec(keys);
            weapons = new WeaponManager(
                    new WeaponItemCodec(keys), new WeaponAppearanceApplier(),
                    new WeaponResolver(), actualEquipment, projectileCodec);
            renders.registerContributor(weapons);
            tridents = new TridentSkinManager(this::content, profiles, weapons, projectileCodec);
            accessories = new AccessoryManager(
                    this, this::content, profiles,
                    new ActualAccessoryRenderer(this, keys), new VirtualAccessoryRenderer());
            accessories.start();
            // One refresh path for both render systems, so a profile change never updates armor
            // rendering while leaving accessories stale, or the reverse.
            Consumer<UUID> fullRefresh =
                playerId -> {
                    renders.refresh(playerId);
                    accessories.refresh(playerId);
                };
            profiles.setChangeListener(fullRefresh);
            api.setRefresher(fullRefresh);
            menus = new CosmeticMenuService(this, this::content, profiles, mutations);

            getServer().getPluginManager().registerEvents(new ProfileListener(profiles), this);
            getServer().getPluginManager().registerEvents(new CosmeticMenuListener(
                menus, () -> content.settings().gui().clickCooldownMillis()), this);
            getServer().getPluginManager().registerEvents(new ActualEquipmentProtectionListener(
                actualEquipment, this::content, this), this);
            getServer().getPluginManager().registerEvents(new RenderEventListener(this, renders), this);
            getServer().getPluginManager().registerEvents(tridents, this);
            getServer().getPluginManager().registerEvents(
                new AccessoryEventListener(this, accessories), this);
            // Runs after the trident listener is registered, so projectiles already present in
            // loaded chunks are picked up at startup.
            tridents.recoverLoadedProjectiles();
            PluginCommand command = getCommand("fotiacosmetic");
            // A missing command entry throws here, and the outer catch then disables the plugin
            // like any other setup failure.
            if (command == null) {
                throw new IllegalStateException("plugin.yml 未注册 fotiacosmetic 命令");
            }
            CosmeticCommand commandHandler = new CosmeticCommand(this, menus);
            command.setExecutor(commandHandler);
            command.setTabCompleter(commandHandler);

            // Listeners and the command are live before this completes, but the API service is
            // registered only after the database is ready, so other plugins cannot obtain it
            // against an uninitialized repository.
            profiles.initialize().whenComplete((ignored, throwable) -> mainThread.run(() -> {
                if (throwable != null) {
                    runtimeState.failed();
                    getLogger().severe("数据库初始化失败：" + rootMessage(throwable));
                    // Disabling triggers onDisable, which shuts the components built above down
                    // again.
                    Bukkit.getPluginManager().disablePlugin(this);
                    return;
                }
                Bukkit.getServicesManager().register(
                    IxlezaCosmeticApi.class, api, this, ServicePriority.Normal);
                runtimeState.markReady();
                getLogger().info("IxlezaCosmetic 已启用，服务器标识："
                    + settings.serverId() + "，有效时装："
                    + content.catalog().definitions().size());
            }));
        } catch (Exception exception) {
            // Covers only synchronous setup; failures inside the initialize future are handled in
            // the callback above.
            runtimeState.failed();
            getLogger().severe("IxlezaCosmetic 初始化失败：" + exception.getMessage());
            exception.printStackTrace();
            Bukkit.getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // Each shutdown is null-guarded because a failed onEnable may have stopped before creating
        // that component.
        runtimeState.stopping();
        Bukkit.getServicesManager().unregisterAll(this);
        // 先关闭各渲染组件，再等待资料保存并关闭数据库。
        if (accessories != null) {
            accessories.shutdown();
        }
        if (tridents != null) {
            tridents.shutdown();
        }
        if (renders != null) {
            renders.shutdown();
        }
        if (profiles != null) {
            try {
                // Waits at most 10 seconds for pending saves; a timeout, interruption or save
                // failure is logged, and disabling continues.
                profiles.shutdown().get(10, TimeUnit.SECONDS);
            } catch (Exception exception) {
                getLogger().severe("关闭数据库前未能完成全部资料保存："
                    + rootMessage(exception));
            }
        } else if (repository != null) {
            // Reached when the repository was created but the profile manager was not, so nothing
            // else would close it.
            repository.close();
        }
    }

    public RuntimeState runtimeState() {
        return runtimeState;
    }

    public PluginSettings settings() {
        return settings;
    }

    public PluginKeys keys() {
        return keys;
    }

    public ContentSnapshot content() {
        return content;
    }

    public ProfileManager profiles() {
        return profiles;
    }

    public ProfileMutationService mutations() {
        return mutations;
    }

    public IxlezaCosmeticApiImpl api() {
        return api;
    }

    public CosmeticMenuService menus() {
        return menus;
    }

    public RenderCoordinator renders() {
        return renders;
    }

    /** 热重载只替换设置与内容；数据库或 profile 配置变化时拒绝重载，需要重启。 */
    public synchronized void reloadRuntimeContent() {
        // Synchronized so two concurrent reloads cannot interleave their checks and the two
        // reference swaps.
        PluginSettings reloadedSettings = PluginSettings.load(this);
        // Equality of the database and profile sections decides whether a reload is allowed; any
        // difference aborts before the content is even loaded.
        if (!reloadedSettings.database().equals(settings.database())) {
            throw new IllegalArgumentException("数据库配置已变化，需要重启服务器后生效");
        }
        if (!reloadedSettings.profile().equals(settings.profile())) {
            throw new IllegalArgumentException("profile 加载/自动保存/到期检查配置已变化，需要重启服务器后生效");
        }
        // If loading throws, the method exits before the assignments below and the previous
        // settings and content stay in use.
        ContentSnapshot reloadedContent = new ContentLoader(this).load(reloadedSettings);
        // 先完成可失败的解析，再一次性发布新的设置与内容引用。
        settings = reloadedSettings;
        content = reloadedContent;
        // Open cosmetic menus were drawn from the old content, so they are closed rather than left
        // holding stale items.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getOpenInventory().getTopInventory().getHolder()
                instanceof CosmeticMenuHolder) {
                player.closeInventory();
            }
            // Every online player is refreshed, not only those with a menu open, so their renders
            // pick up the new content.
            api.refresh(player.getUniqueId());
        }
    }

    private void registerCraftEngineLifecycle() {
        // 仅在 CraftEngine 已启用时注册其生命周期监听器。
        if (Bukkit.getPluginManager().isPluginEnabled("CraftEngine")) {
            Bukkit.getPluginManager().registerEvents(new CraftEngineLifecycleListener(this), this);
        }
    }

    /** 取异常链最底层原因的信息；没有信息时使用异常类名。 */
    private String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        // For example, a wrapper exception whose cause is an IllegalStateException without a
        // message yields "IllegalStateException".
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }
}
