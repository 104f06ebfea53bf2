// Stand-in for CraftEngine: a small working replacement written for IxlezaCosmetic, not the real library.
package net.momirealms.craftengine.core.util;

import java.util.regex.Pattern;

/** A namespaced item id such as "ixleza:ember_crown". */
public record Key(String namespace, String value) {
    private static final Pattern PART = Pattern.compile("[a-z0-9_.-]+");
    private static final Pattern PATH = Pattern.compile("[a-z0-9_./-]+");

    public Key {
        if (namespace == null || !PART.matcher(namespace).matches() || value == null || !PATH.matcher(value).matches()) {
            throw new IllegalArgumentException("Invalid key: " + namespace + ":" + value);
        }
    }

    public static Key of(String id) {
        if (id == null) {
            throw new IllegalArgumentException("Key cannot be null");
        }
        int colon = id.indexOf(':');
        return colon < 0 ? new Key("minecraft", id) : new Key(id.substring(0, colon), id.substring(colon + 1));
    }

    public String asString() {
        return namespace + ":" + value;
    }

    @Override
    public String toString() {
        return asString();
    }
}
