package net.seltera;

import com.bulletphysics.collision.dispatch.CollisionObject;
import com.bulletphysics.collision.shapes.CapsuleShape;
import com.bulletphysics.collision.shapes.CollisionShape;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.RigidBodyConstructionInfo;
import com.bulletphysics.linearmath.DefaultMotionState;
import com.bulletphysics.linearmath.MotionState;
import com.bulletphysics.linearmath.Transform;

import java.util.UUID;

import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.seltera.xbullet.init.XBullet;

/**
 * Repräsentiert ein Spieler-Objekt in der Bullet Physik-Welt
 * PlayerEntity selbst ist nicht der Rigid Body!
 */
public class PlayerPhysicsObject implements PhysicsObject {
    // ID des Spielers
    private final UUID physicsId;
    private final ServerPlayer player;
    
    // Physik-Komponenten
    private transient RigidBody rigidBody;
    private transient CollisionShape collisionShape;
    private transient MotionState motionState;
    
    // Status-Flags
    private transient boolean physicsInitialized = false;
    
    // Physik-Parameter
    private static final float PLAYER_MASS = 75.0f;  // kg
    private static final float PLAYER_RADIUS = 0.3f; // m
    private static final float PLAYER_HEIGHT = 1.8f; // m
    private static final float PLAYER_FRICTION = 0.7f;
    private static final float PLAYER_RESTITUTION = 0.1f; // Springiness
    private static final float PLAYER_LINEAR_DAMPING = 0.1f; 
    private static final float PLAYER_ANGULAR_DAMPING = 0.5f;
    
    // Impuls für Sprung-Physik
    private static final float JUMP_IMPULSE = 6.0f;  // Impuls in der Physik-Welt
    
    public PlayerPhysicsObject(ServerPlayer player) {
        this.player = player;
        this.physicsId = player.m_20148_(); // UUID als Physics-ID des Spielers
    }
    
    @Override
    public UUID getPhysicsId() {
        return physicsId;
    }
    
    @Override
    public Vector3f getPosition() {
        return new Vector3f(
            (float) player.m_20185_(),
            (float) player.m_20186_(),
            (float) player.m_20189_()
        );
    }

    /**
     * Erstellt den Rigid Body für den Spieler
     */
    @Override
    public RigidBody createRigidBody() {
        if (rigidBody != null) {
            XBullet.LOGGER.warn("createRigidBody called for player {} but rigidBody already exists.", player.m_7755_().getString());
            return rigidBody; // Return existing if already created
        }
        if (player.m_9236_().m_5776_()) {
            XBullet.LOGGER.error("Attempted to create Player RigidBody on client side for player {}.", player.m_7755_().getString());
            return null; // Should only run on server
        }

        // Erstelle Spieler-Kollisionsform (Kapsel)
        // Verwende Konstanten für Radius und Höhe
        collisionShape = new CapsuleShape(PLAYER_RADIUS, PLAYER_HEIGHT - 2 * PLAYER_RADIUS); // Zylinderhöhe ohne die beiden Halbkugeln

        // Berechne Trägheit
        Vector3f localInertia = new Vector3f(0, 0, 0);
        collisionShape.calculateLocalInertia(PLAYER_MASS, localInertia);

        // Setze Anfangstransformation (etwas über dem Boden starten)
        Transform startTransform = new Transform();
        startTransform.setIdentity();
        startTransform.origin.set(
                (float) player.m_20185_(),
                (float) player.m_20186_() + PLAYER_HEIGHT / 2, // Capsule centre, half its height above the feet
                (float) player.m_20189_()
        );
        startTransform.setRotation(new Quat4f(0, 0, 0, 1));


        // Erstelle Motion State
        motionState = new DefaultMotionState(startTransform);

        // Erstelle Rigid Body Construction Info
        RigidBodyConstructionInfo rbInfo = new RigidBodyConstructionInfo(
                PLAYER_MASS, motionState, collisionShape, localInertia
        );

        // Setze Physik-Eigenschaften
        rbInfo.friction = PLAYER_FRICTION;
        rbInfo.restitution = PLAYER_RESTITUTION;
        rbInfo.linearDamping = PLAYER_LINEAR_DAMPING;
        rbInfo.angularDamping = PLAYER_ANGULAR_DAMPING;

        // Erstelle Rigid Body
        rigidBody = new RigidBody(rbInfo);

        // Spieler sollen sich nicht um die eigene Achse drehen durch Physik
        rigidBody.setAngularFactor(0f); // X, Y und Z Winkelbewegungen sperren

        // Deaktiviere Deaktivierung für Spieler, damit er immer reagiert
        rigidBody.setActivationState(CollisionObject.DISABLE_DEACTIVATION);

        // Verknüpfe Objekt mit dem Rigid Body
        rigidBody.setUserPointer(this);

        physicsInitialized = true;

        XBullet.LOGGER.debug("Player RigidBody created for {}", player.m_7755_().getString());

        return rigidBody;
    }
    
    public RigidBody getRigidBody() {
        return rigidBody;
    }
    
    public ServerPlayer getPlayer() {
        return player;
    }
    
    public boolean isPhysicsInitialized() {
        return physicsInitialized && rigidBody != null;
    }
    
    /**
     * Aktualisiert den Rigid Body basierend auf dem Spieler
     */
    public void updatePhysicsFromPlayer() {
        if (!isPhysicsInitialized() || player.m_9236_().m_5776_()) return;
        
        // Verwende Spieler-Geschwindigkeit direkt
        Vec3 velocity = player.m_20184_();
        
        // Verstärkungsfaktor anwenden
        float boost = 20.0f; // Explizite Verstärkung
        
        Vector3f currentVel = new Vector3f();
        rigidBody.getLinearVelocity(currentVel);
        
        Vector3f targetVel = new Vector3f(
            (float)velocity.f_82479_ * boost,
            currentVel.y,              // Behalte Y-Geschwindigkeit (Physik)
            (float)velocity.f_82481_ * boost
        );
        
        // Horizontales Geschwindigkeitslimit
        float maxSpeed = 5.0f;
        float currentSpeedSq = targetVel.x * targetVel.x + targetVel.z * targetVel.z;
        if (currentSpeedSq > maxSpeed * maxSpeed) {
            float factor = maxSpeed / (float)Math.sqrt(currentSpeedSq);
            targetVel.x *= factor;
            targetVel.z *= factor;
        }
        
        // Setze die berechnete Geschwindigkeit
        rigidBody.setLinearVelocity(targetVel);
        
        // Aktiviere den Body
        rigidBody.activate(true);
        
        // Synchronisiere Position
        Transform worldTrans = new Transform();
        motionState.getWorldTransform(worldTrans);
        Vector3f bulletPos = worldTrans.origin;
        
        // Prüfe Differenz zwischen Spielerposition und Physik-Position
        Vector3f playerPos = new Vector3f(
            (float) player.m_20185_(), 
            (float) player.m_20186_() + PLAYER_HEIGHT / 2, // Position des Body-Zentrums
            (float) player.m_20189_()
        );
        
        Vector3f diff = new Vector3f();
        diff.sub(playerPos, bulletPos);
        float distanceSq = diff.lengthSquared();
        
        // Nur bei großen Unterschieden synchronisieren (z.B. nach Teleport)
        if (distanceSq > 1.0f) { // > 1.0 Block Differenz (quadriert)
            XBullet.LOGGER.debug("Player {} teleported, updating physics body position.", player.m_7755_().getString());
            
            Transform newTrans = new Transform();
            newTrans.setIdentity();
            newTrans.origin.set(playerPos);
            
            rigidBody.setWorldTransform(newTrans);
            motionState.setWorldTransform(newTrans);
            
            // Setze Geschwindigkeit auf Null nach Teleport
            rigidBody.setLinearVelocity(new Vector3f(0, 0, 0));
        }
    }
    
    /**
     * Aktualisiert den Spieler basierend auf dem Rigid Body
     */
    public void updatePlayerFromPhysics() {
        if (!isPhysicsInitialized() || player.m_9236_().m_5776_()) return;
        
        // Nur aktualisieren, wenn es einen Motion State gibt
        if (rigidBody.getMotionState() != null) {
            try {
                Transform trans = new Transform();
                rigidBody.getMotionState().getWorldTransform(trans);
                
                // Transform validieren, um ungültige Werte zu vermeiden
                if (!isValid(trans)) {
                    XBullet.LOGGER.error("Invalid transform detected for player physics body {}. Resetting.", player.m_7755_().getString());
                    // Reset transform based on current player position
                    Transform resetTrans = new Transform();
                    resetTrans.setIdentity();
                    resetTrans.origin.set((float) player.m_20185_(), (float) player.m_20186_() + PLAYER_HEIGHT / 2, (float) player.m_20189_());
                    rigidBody.setWorldTransform(resetTrans);
                    if (motionState != null) motionState.setWorldTransform(resetTrans);
                    rigidBody.setLinearVelocity(new Vector3f(0,0,0));
                    rigidBody.setAngularVelocity(new Vector3f(0,0,0));
                    return; // Überspringe den Rest des Updates in diesem Tick
                }
                
                // Position
                double newX = trans.origin.x;
                double newY = trans.origin.y - PLAYER_HEIGHT / 2; // Y Position des Fußpunkts
                double newZ = trans.origin.z;
                
                // Nur bei signifikanten Änderungen aktualisieren
                double dx = newX - player.m_20185_();
                double dy = newY - player.m_20186_();
                double dz = newZ - player.m_20189_();
                
                double threshold = 0.01;
                if (Math.abs(dx) > threshold || Math.abs(dy) > threshold || Math.abs(dz) > threshold) {
                    // Direkte Position setzen
                    player.m_6034_(newX, newY, newZ);
                }
                
                Vector3f linVel = new Vector3f();
                rigidBody.getLinearVelocity(linVel);
                
                // Vertikal nahezu in Ruhe (wird derzeit nicht weiter verwendet)
                boolean verticallyStill = linVel.y > -0.1 && linVel.y < 0.1;
            } catch (Exception e) {
                XBullet.LOGGER.error("Exception during player state update from physics for {}: {}", player.m_7755_().getString(), e.getMessage(), e);
            }
        }
    }

    /**
     * Helper to validate Transform data.
     */
    private boolean isValid(Transform trans) {
        if (trans == null || trans.origin == null || trans.basis == null) return false;

        Vector3f origin = trans.origin;
        if (Float.isNaN(origin.x) || Float.isNaN(origin.y) || Float.isNaN(origin.z) ||
            Float.isInfinite(origin.x) || Float.isInfinite(origin.y) || Float.isInfinite(origin.z)) {
            return false;
        }

        return true;
    }
        
    /**
     * API für Sprung-Physik
     */
    public void applyJumpImpulse() {
        if (!isPhysicsInitialized() || player.m_9236_().m_5776_()) return;
        
        // Impuls nach oben anwenden
        Vector3f jumpImpulse = new Vector3f(0, JUMP_IMPULSE * PLAYER_MASS, 0); // Impuls wird mit Masse multipliziert
        rigidBody.applyCentralImpulse(jumpImpulse);
        
        XBullet.LOGGER.debug("Applied jump impulse to {}", player.m_7755_().getString());
    }

    /**
     * Gibt die Physik-Komponenten des Spielers frei
     */
    public void cleanup() {
        rigidBody = null;
        motionState = null;
        collisionShape = null;
        physicsInitialized = false; // Mark as not initialized
        XBullet.LOGGER.debug("Cleaned up PlayerPhysicsObject for {}", player.m_7755_().getString());
    }
}
