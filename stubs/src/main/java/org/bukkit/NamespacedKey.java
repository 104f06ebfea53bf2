// Stand-in for the Paper API: a small working replacement written for IxlezaCosmetic, not the real library.
package org.bukkit;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import org.bukkit.plugin.Plugin;

/** A namespace:key pair; both parts lower-case, as the game requires. */
public final class NamespacedKey implements net.kyori.adventure.key.Key {
    public static final String MINECRAFT = "minecraft";
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !NAMESPACE.matcher(namespace).matches()) {
            throw new IllegalArgumentException("Invalid namespace: " + namespace);
        }
        if (key == null || !KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid key: " + key);
        }
        // No length limit here; Bukkit also rejects keys whose full namespace:key text is 256
        // characters or more.
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** "a:b" or "b" (namespace minecraft); null when the text is not a valid key. */
    public static NamespacedKey fromString(String string) {
        // Null or empty text gives null here, where Bukkit rejects it with
        // IllegalArgumentException.
        if (string == null || string.isEmpty()) {
            return null;
        }
        String[] parts = string.split(":", -1);
        try {
            if (parts.length == 1) {
                return new NamespacedKey(MINECRAFT, parts[0]);
            }
            if (parts.length == 2) {
                return new NamespacedKey(parts[0].isEmpty() ? MINECRAFT : parts[0], parts[1]);
            }
        } catch (IllegalArgumentException ignored) {
            return null;
        }
        return null;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String namespace() {
        return namespace;
    }

    @Override
    public String value() {
        return key;
    }

    @Override
    public String asString() {
        return namespace + ":" + key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey that && namespace.equals(that.namespace) && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, key);
    }

    @Override
    public String toString() {
        return asString();
    }
}
