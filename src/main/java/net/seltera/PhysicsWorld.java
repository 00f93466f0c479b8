package net.seltera;

import com.bulletphysics.collision.broadphase.BroadphaseInterface;
import com.bulletphysics.collision.broadphase.DbvtBroadphase;
import com.bulletphysics.collision.dispatch.CollisionConfiguration;
import com.bulletphysics.collision.dispatch.CollisionDispatcher;
import com.bulletphysics.collision.dispatch.DefaultCollisionConfiguration;
import com.bulletphysics.dynamics.DiscreteDynamicsWorld;
import com.bulletphysics.dynamics.DynamicsWorld;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.constraintsolver.ConstraintSolver;
import com.bulletphysics.dynamics.constraintsolver.SequentialImpulseConstraintSolver;
import com.bulletphysics.linearmath.Transform;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.vecmath.Vector3f;
import net.seltera.xbullet.init.XBullet;

public class PhysicsWorld {

    private final DynamicsWorld dynamicsWorld;
    private final CollisionConfiguration collisionConfiguration;
    private final CollisionDispatcher dispatcher;
    private final BroadphaseInterface broadphase;
    private final ConstraintSolver solver;

    // Map pour stocker les corps rigides associés aux UUIDs des objets physiques
    private final Map<UUID, RigidBody> rigidBodies = new ConcurrentHashMap<>();
    private final Map<UUID, PhysicsObject> physicsObjectsMap = new ConcurrentHashMap<>(); // Garder une trace de l'objet

    public PhysicsWorld() {
        XBullet.LOGGER.info("Creating Physics World...");
        // Configuration de base de Bullet
        collisionConfiguration = new DefaultCollisionConfiguration();
        dispatcher = new CollisionDispatcher(collisionConfiguration);
        broadphase = new DbvtBroadphase();
        solver = new SequentialImpulseConstraintSolver();
        dynamicsWorld = new DiscreteDynamicsWorld(dispatcher, broadphase, solver, collisionConfiguration);

        // Paramètres du monde
        dynamicsWorld.setGravity(new Vector3f(0, -9.81f, 0)); // Gravité terrestre standard
        dynamicsWorld.getSolverInfo().numIterations = 10; // Ajuste la précision de la simulation

        XBullet.LOGGER.info("Physics World created successfully.");
    }

    /**
     * Met à jour la simulation physique.
     * @param deltaTime Le temps écoulé depuis la dernière mise à jour, en secondes.
     */
    public void update(float deltaTime) {
        if (dynamicsWorld == null) return;

        try {
            // Simulation à pas de temps fixe
            int maxSubSteps = 10; // Nombre maximal de sous-étapes par appel à update
            float fixedTimeStep = 1.0f / 60.0f; // Taille du pas de temps fixe (60 Hz)
            dynamicsWorld.stepSimulation(deltaTime, maxSubSteps, fixedTimeStep);
        } catch (Exception e) {
            XBullet.LOGGER.error("Exception during physics simulation step: {}", e.getMessage(), e);
        }
    }

    /**
     * Ajoute un nouvel objet physique au monde.
     * @param physicsObject L'objet physique à ajouter.
     */
    public void addObject(PhysicsObject physicsObject) {
        if (physicsObject == null || dynamicsWorld == null) {
            return;
        }

        UUID physicsId = physicsObject.getPhysicsId();
        if (rigidBodies.containsKey(physicsId)) {
            XBullet.LOGGER.warn("Attempted to add object with existing ID: {}", physicsId);
            return;
        }

        // Crée le corps rigide via l'interface
        RigidBody body = physicsObject.createRigidBody();

        if (body != null) {
            rigidBodies.put(physicsId, body);
            physicsObjectsMap.put(physicsId, physicsObject); // Garde la référence à l'objet original
            dynamicsWorld.addRigidBody(body);
            XBullet.LOGGER.debug("Added RigidBody for object ID: {}", physicsId);
        } else {
            XBullet.LOGGER.error("Failed to add object ID: {} - createRigidBody() returned null.", physicsId);
        }
    }

    /**
     * Supprime un objet physique du monde.
     * @param physicsObject L'objet physique à supprimer.
     */
    public void removeObject(PhysicsObject physicsObject) {
        if (physicsObject == null || dynamicsWorld == null) {
            return;
        }

        UUID physicsId = physicsObject.getPhysicsId();
        RigidBody body = rigidBodies.remove(physicsId);
        physicsObjectsMap.remove(physicsId); // Enlève aussi la référence à l'objet

        if (body != null) {
            dynamicsWorld.removeRigidBody(body);
            XBullet.LOGGER.debug("Removed RigidBody for object ID: {}", physicsId);
        }
    }

    /**
     * Récupère le corps rigide associé à un UUID.
     * @param physicsId L'UUID de l'objet physique.
     * @return Le RigidBody ou null s'il n'est pas trouvé.
     */
    public RigidBody getRigidBody(UUID physicsId) {
        return rigidBodies.get(physicsId);
    }

    public void applyCentralImpulse(UUID physicsId, Vector3f impulse) {
        RigidBody body = rigidBodies.get(physicsId);
        if (body != null) {
            body.activate(true); // Réveille le corps rigide s'il dormait
            body.applyCentralImpulse(impulse);
        }
    }

    public void applyImpulse(UUID physicsId, Vector3f impulse, Vector3f relativePos) {
        RigidBody body = rigidBodies.get(physicsId);
        if (body != null) {
            body.activate(true);
            body.applyImpulse(impulse, relativePos);
        }
    }

    /**
     * Récupère la transformation actuelle d'un objet physique.
     * @param physicsId L'UUID de l'objet.
     * @return La Transform ou null.
     */
    public Transform getTransform(UUID physicsId) {
        RigidBody body = rigidBodies.get(physicsId);
        if (body != null && body.getMotionState() != null) {
            Transform trans = new Transform();
            body.getMotionState().getWorldTransform(trans);
            return trans;
        } else if (body != null) {
            // Fallback si MotionState est null
            // Utilise la transformation de base du corps
            return body.getWorldTransform(new Transform());
        }
        return null;
    }


    /**
     * Nettoie le monde physique (supprime tous les corps rigides).
     */
    public void cleanup() {
        XBullet.LOGGER.info("Cleaning up Physics World... Removing {} bodies.", rigidBodies.size());

        // Supprime les corps rigides
        if (dynamicsWorld != null) {
            // Parcours une copie de la collection
            for (RigidBody body : new ArrayList<>(rigidBodies.values())) {
                try {
                    dynamicsWorld.removeRigidBody(body);
                } catch (Exception e) {
                    XBullet.LOGGER.error("Error removing RigidBody during cleanup: {}", e.getMessage(), e);
                }
            }
        }

        rigidBodies.clear();
        physicsObjectsMap.clear();

        XBullet.LOGGER.info("Physics World cleanup complete.");
    }

    // Getter si d'autres classes ont besoin d'accéder directement au DynamicsWorld
    public DynamicsWorld getDynamicsWorld() {
        return dynamicsWorld;
    }
}
