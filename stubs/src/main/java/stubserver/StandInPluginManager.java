// Stand-in for the Paper server (the host that loads the plug-in): a small working replacement written for IxlezaCosmetic, not the real library.
package stubserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/** Knows the loaded plug-ins and hands events to their handlers by priority. */
final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    void add(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(java.util.Locale.ROOT), plugin);
    }

    List<Plugin> plugins() {
        return new ArrayList<>(plugins.values());
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new org.bukkit.plugin.IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        // Only methods declared on the listener's own class are scanned here; Bukkit also
        // registers public handler methods that the listener inherits from a superclass, and this
        // stub skips those.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, method.getParameterTypes()[0].asSubclass(Event.class),
                    annotation.priority(), annotation.ignoreCancelled()));
        }
    }

    @Override
    public void callEvent(Event event) {
        // No thread check is made: Paper throws IllegalStateException when an asynchronous event
        // is called from the main thread, or a synchronous one from another thread, and this stub
        // lets both pass.
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) {
            if (handler.type.isInstance(event)) {
                matching.add(handler);
            }
        }
        matching.sort(Comparator.comparing(Handler::priority));
        for (Handler handler : matching) {
            if (handler.ignoreCancelled && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            if (!handler.plugin.isEnabled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException exception) {
                handler.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName()
                        + " to " + handler.plugin.getName(), exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase(java.util.Locale.ROOT));
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    void enablePlugin(Plugin plugin) {
        server.logger().info("Enabling " + plugin.getName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable throwable) {
            server.logger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), throwable);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        server.logger().info("Disabling " + plugin.getName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable throwable) {
            server.logger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), throwable);
        }
        server.scheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        handlers.removeIf(handler -> handler.plugin == plugin);
    }

    private record Handler(Plugin plugin, Listener listener, Method method, Class<? extends Event> type,
                           EventPriority priority, boolean ignoreCancelled) {
    }
}
