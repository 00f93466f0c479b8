package net.seltera.xbullet.physics.object.physicsobject.riding;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;
import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.network.NetworkHandler;
import net.seltera.xbullet.physics.object.physicsobject.PhysicsObject;
import net.seltera.xbullet.physics.object.physicsobject.manager.PhysicsObjectManager;
import net.seltera.xbullet.physics.object.physicsobject.riding.packet.PhysicsObjectDismountPacket;
import net.seltera.xbullet.physics.object.physicsobject.riding.packet.PhysicsObjectMountPacket;
import net.seltera.xbullet.physics.object.physicsobject.riding.packet.PlayerPhysicsInputPacket;

public class ServerPhysicsRidingManager {
    private static final ServerPhysicsRidingManager INSTANCE = new ServerPhysicsRidingManager();

    private final Map<UUID, UUID> playerPhysicsObjectMap = new HashMap<>();
    private final Map<UUID, UUID> physicsObjectPlayerMap = new HashMap<>();

    private ServerPhysicsRidingManager() {
    }

    public static ServerPhysicsRidingManager getInstance() {
        return INSTANCE;
    }

    /**
     * Records a player's riding relationship with a physics object.
     * @param playerUUID The UUID of the player.
     * @param physicsObjectId The UUID of the physics object.
     */
    public void addRider(UUID playerUUID, UUID physicsObjectId) {
        playerPhysicsObjectMap.put(playerUUID, physicsObjectId);
        physicsObjectPlayerMap.put(physicsObjectId, playerUUID);
        XBullet.LOGGER.debug("Server: Player {} is now riding PhysicsObject {}", playerUUID, physicsObjectId);
    }

    public boolean isPlayerRidingPhysicsObject(Player player) {
        return playerPhysicsObjectMap.containsKey(player.m_20148_());
    }

    /**
     * Removes a player's riding relationship.
     * @param playerUUID The UUID of the player dismounting.
     */
    public void removeRider(UUID playerUUID) {
        UUID physicsObjectId = playerPhysicsObjectMap.remove(playerUUID);
        if (physicsObjectId != null) {
            physicsObjectPlayerMap.remove(physicsObjectId);
            XBullet.LOGGER.debug("Server: Player {} is no longer riding any physics object (was riding {})", playerUUID, physicsObjectId);
        }
    }

    /**
     * Removes a rider associated with a given physics object UUID.
     * This should be called when the physics object itself is removed from the world.
     * It also sends a packet to the client to tell them they are dismounted.
     * @param physicsObjectId The UUID of the physics object being removed.
     * @param level The level used to look up the rider.
     */
    public void removePhysicsObjectRider(UUID physicsObjectId, ServerLevel level) {
        UUID playerUUID = physicsObjectPlayerMap.remove(physicsObjectId);
        if (playerUUID != null) {
            playerPhysicsObjectMap.remove(playerUUID);
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(playerUUID);
            if (player != null) {
                XBullet.LOGGER.debug("Server: PhysicsObject {} was removed, force-dismounting player {}", physicsObjectId, playerUUID);
                if (NetworkHandler.CHANNEL != null) {
                    NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new PhysicsObjectDismountPacket(physicsObjectId, playerUUID));
                } else {
                    XBullet.LOGGER.error("NetworkHandler channel is null during removePhysicsObjectRider!");
                }
            } else {
                XBullet.LOGGER.warn("Server: PhysicsObject {} was removed, player {} was supposed to be online but not found to dismount.", physicsObjectId, playerUUID);
            }
        }
    }

    /**
     * Handles player input related to physics object riding.
     * This method is called when the server receives a packet from a player
     * with their current input state: Shift dismounts, anything else is
     * passed on to the ridden object.
     *
     * @param player The server player sending the input.
     * @param packet The packet containing the player's input.
     */
    public void handlePlayerInput(ServerPlayer player, PlayerPhysicsInputPacket packet) {
        UUID expectedPhysicsObjectId = playerPhysicsObjectMap.get(player.m_20148_());

        if (expectedPhysicsObjectId == null || !expectedPhysicsObjectId.equals(packet.getPhysicsObjectId())) {
            XBullet.LOGGER.warn("Server: Desync! Player {} sent input for object {} but was not listed as riding it (listed as riding {}). Forcing dismount.",
                    player.m_20148_(), packet.getPhysicsObjectId(), expectedPhysicsObjectId);
            // Read before removeRider clears the mapping
            UUID riderOfExpectedObject = expectedPhysicsObjectId != null ? physicsObjectPlayerMap.get(expectedPhysicsObjectId) : null;
            removeRider(player.m_20148_());
            if (NetworkHandler.CHANNEL != null) {
                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                        new PhysicsObjectDismountPacket(packet.getPhysicsObjectId(), player.m_20148_()));
            } else {
                XBullet.LOGGER.error("NetworkHandler channel is null during handlePlayerInput desync!");
            }
            if (expectedPhysicsObjectId != null) {
                if (riderOfExpectedObject != null && riderOfExpectedObject.equals(player.m_20148_())) {
                    PhysicsObject obj = PhysicsObjectManager.getInstance().getObject(expectedPhysicsObjectId);
                    if (obj != null) {
                        obj.riddenBy = null;
                        XBullet.LOGGER.debug("Server: Cleared riddenBy for object {} due to player input desync.", expectedPhysicsObjectId);
                    }
                }
            }
            return;
        }

        PhysicsObject physicsObject = PhysicsObjectManager.getInstance().getObject(packet.getPhysicsObjectId());

        if (physicsObject == null || physicsObject.isRemoved() || physicsObject.getRigidBody() == null ||
                !physicsObject.isRidden() || physicsObject.riddenBy == null || !physicsObject.riddenBy.equals(player.m_20148_())) {
            XBullet.LOGGER.warn("Server: Physics object {} ridden by player {} is null, removed, body missing, or object state doesn't show riding. Forcing dismount.",
                    packet.getPhysicsObjectId(), player.m_20148_());
            removeRider(player.m_20148_());
            if (NetworkHandler.CHANNEL != null) {
                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                        new PhysicsObjectDismountPacket(packet.getPhysicsObjectId(), player.m_20148_()));
            } else {
                XBullet.LOGGER.error("NetworkHandler channel is null during handlePlayerInput object missing!");
            }
            if (physicsObject != null && physicsObject.isRidden() && physicsObject.riddenBy != null && physicsObject.riddenBy.equals(player.m_20148_())) {
                physicsObject.riddenBy = null;
                XBullet.LOGGER.debug("Server: Cleared riddenBy for object {} due to object/state issue.", packet.getPhysicsObjectId());
            }
            return;
        }

        if (packet.isShiftKeyDown()) {
            physicsObject.stopRiding(player);
        } else {
            physicsObject.applyRiderInput(packet, player);
        }
    }

    /**
     * Called when a PhysicsObject is loaded and needs to restore its rider.
     * @param objectId The UUID of the loaded PhysicsObject.
     * @param playerUUID The UUID of the player who was recorded as riding this object. Can be null.
     * @param level The level used to look up the rider.
     */
    public void onPhysicsObjectLoadedWithRider(UUID objectId, UUID playerUUID, ServerLevel level) {
        if (playerUUID == null) {
            return;
        }

        PhysicsObject obj = PhysicsObjectManager.getInstance().getObject(objectId);
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(playerUUID);

        if (obj != null && !obj.isRemoved() && player != null) {
            UUID alreadyRidingObjId = playerPhysicsObjectMap.get(playerUUID);
            if (alreadyRidingObjId != null && !alreadyRidingObjId.equals(objectId)) {
                XBullet.LOGGER.warn("Server: Loaded relationship conflict! Player {} was supposed to ride {} but is already riding {}. Ignoring loaded relationship for {}.",
                        playerUUID, objectId, alreadyRidingObjId, objectId);
                return;
            }

            UUID alreadyRiddenByPlayerId = physicsObjectPlayerMap.get(objectId);
            if (alreadyRiddenByPlayerId != null && !alreadyRiddenByPlayerId.equals(playerUUID)) {
                XBullet.LOGGER.warn("Server: Loaded relationship conflict! Object {} was supposed to be ridden by {} but is already ridden by {}. Ignoring loaded relationship for {}.",
                        objectId, playerUUID, alreadyRiddenByPlayerId, objectId);
                return;
            }

            addRider(playerUUID, objectId);
            obj.riddenBy = playerUUID;
            XBullet.LOGGER.debug("Server: Restored individual riding relationship for loaded object: Player {} riding {}", playerUUID, objectId);

            if (NetworkHandler.CHANNEL != null) {
                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                        new PhysicsObjectMountPacket(objectId));
            } else {
                XBullet.LOGGER.error("NetworkHandler channel is null during onPhysicsObjectLoadedWithRider mount packet!");
            }

        } else {
            if (player == null) {
                XBullet.LOGGER.warn("Server: Could not restore individual riding relationship for loaded object {}: Player {} not found.", objectId, playerUUID);
            }
            if (obj == null || obj.isRemoved()) {
                XBullet.LOGGER.warn("Server: Could not restore individual riding relationship for loaded object: Physics Object {} not found or removed.", objectId);
            }
        }
    }


    /**
     * Called when a player logs out. Cleans up any physics object they might be riding.
     * @param player The player who logged out.
     */
    public void onPlayerLoggedOut(ServerPlayer player) {
        UUID objUUID = playerPhysicsObjectMap.remove(player.m_20148_());
        if (objUUID != null) {
            physicsObjectPlayerMap.remove(objUUID);
            PhysicsObject obj = PhysicsObjectManager.getInstance().getObject(objUUID);

            if (obj != null) {
                obj.riddenBy = null;
            }
            XBullet.LOGGER.debug("Server: Player {} logged out, removed from riding object {}", player.m_20148_(), objUUID);
        }
    }

    public void onPhysicsObjectRemoved(UUID physicsObjectId, ServerLevel level) {
        removePhysicsObjectRider(physicsObjectId, level);
    }
}
