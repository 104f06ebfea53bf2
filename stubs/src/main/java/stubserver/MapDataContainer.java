// Stand-in for the Paper server (the host that loads the plug-in): a small working replacement written for IxlezaCosmetic, not the real library.
package stubserver;

import java.util.Map;
import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Persistent data kept in a map of values of the primitive types, for items and entities. */
public final class MapDataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values;

    public MapDataContainer(Map<NamespacedKey, Object> values) {
        this.values = values;
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // The value is stored as given, without the type's toPrimitive, which Bukkit applies, so a
        // custom type's converters never run.
        values.put(key, value instanceof byte[] bytes ? bytes.clone() : Objects.requireNonNull(value, "value"));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    @Override
    public boolean has(NamespacedKey key) {
        return values.containsKey(key);
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) {
            return null;
        }
        if (!type.getComplexType().isInstance(value)) {
            throw new IllegalArgumentException("The value at " + key + " is not a " + type.getComplexType().getSimpleName());
        }
        return type.getComplexType().cast(value instanceof byte[] bytes ? bytes.clone() : value);
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }
}
