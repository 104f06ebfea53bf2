// Stand-in for the Paper server (the host that loads the plug-in): a small working replacement written for IxlezaCosmetic, not the real library.
package stubserver;

/** A plug-in the host provides itself, such as the packet library the plug-in depends on. */
final class BuiltInPlugin extends org.bukkit.plugin.java.JavaPlugin {
    private final Runnable enable;
    private final Runnable disable;

    BuiltInPlugin(Runnable enable, Runnable disable) {
        this.enable = enable;
        this.disable = disable;
    }

    @Override
    public void onEnable() {
        enable.run();
    }

    @Override
    public void onDisable() {
        disable.run();
    }
}
