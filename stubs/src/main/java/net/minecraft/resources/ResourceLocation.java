// Stand-in for Minecraft's ResourceLocation, written from the mod's calls.
package net.minecraft.resources;

/** An id "namespace:path"; namespace [a-z0-9_.-], path [a-z0-9_.-/] (may be empty); no namespace means "minecraft". */
public final class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        // Bad ids throw IllegalArgumentException here, where Minecraft throws
        // ResourceLocationException.
        if (!isValid(namespace, false) || namespace.isEmpty()) throw new IllegalArgumentException("Bad namespace in id: " + namespace + ":" + path);
        if (!isValid(path, true)) throw new IllegalArgumentException("Bad path in id: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }

    /** Parses "namespace:path" or "path". */
    public ResourceLocation(String id) {
        this(namespaceOf(id), pathOf(id));
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    /** The parsed id, or null if it is not a valid one. */
    public static ResourceLocation tryParse(String id) {
        try {
            return new ResourceLocation(id);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    private static String namespaceOf(String id) {
        int i = id.indexOf(':');
        return i < 0 || i == 0 ? "minecraft" : id.substring(0, i);
    }

    private static String pathOf(String id) {
        int i = id.indexOf(':');
        return i < 0 ? id : id.substring(i + 1);
    }

    private static boolean isValid(String s, boolean isPath) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '.' || c == '-' || (isPath && c == '/');
            if (!ok) return false;
        }
        return true;
    }

    /** getNamespace */
    public String m_135827_() {
        return namespace;
    }

    /** getPath */
    public String m_135815_() {
        return path;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
