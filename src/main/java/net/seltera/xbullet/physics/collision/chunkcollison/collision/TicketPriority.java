package net.seltera.xbullet.physics.collision.chunkcollison.collision;

/** Ordered: a higher ordinal is a higher priority. */
public enum TicketPriority {
    NONE,
    MEDIUM
}
