package net.seltera;

public class CollisionFilterGroups {
    // Definiere mindestens diese Flags mit aufsteigenden Zweierpotenzen
    public static final short NONE = 0;
    public static final short DEFAULT_FILTER = 1;
    public static final short STATIC_FILTER = 2;
    public static final short DYNAMIC_FILTER = 4;
    public static final short GHOST_FILTER = 8;

    // Standard-Maske für alles
    // -1 dient oft als Maske, die alle Bits setzt.
    public static final short ALL_FILTER = (short) -1;

    public static final short DYNAMIC_MASK = DEFAULT_FILTER | STATIC_FILTER | DYNAMIC_FILTER; // 1 | 2 | 4 = 7
    // Statische Bodies kollidieren nicht mit anderen statischen.
    public static final short STATIC_MASK = DEFAULT_FILTER | DYNAMIC_FILTER | GHOST_FILTER; // 1 | 4 | 8 = 13
    // Ghost-Objekte kollidieren nur mit statischen (nicht mit dynamischen oder
    // anderen Ghosts)
    public static final short GHOST_MASK = STATIC_FILTER; // 2

}
