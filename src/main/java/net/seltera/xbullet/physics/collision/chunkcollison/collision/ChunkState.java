/*
 * The load stages of one section, as tracked by ChunkLoadingTicket.
 */
package net.seltera.xbullet.physics.collision.chunkcollison.collision;

public enum ChunkState {
    NONE,
    LOADING,
    COMPUTED,
    ADDED,
    UNLOADED
}
