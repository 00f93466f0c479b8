/*
 * Passes player logout events to the server riding manager; only ServerPlayer instances are
 * forwarded, and any other Player type is ignored.
 */
package net.seltera.xbullet.physics.object.physicsobject.riding.packet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.seltera.xbullet.physics.object.physicsobject.riding.ServerPhysicsRidingManager;

public class CommonRidingEventHandler {

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Drops this player from both riding maps and clears the ridden object's riddenBy
            // field.
            ServerPhysicsRidingManager.getInstance().onPlayerLoggedOut(player);
        }
    }
}
