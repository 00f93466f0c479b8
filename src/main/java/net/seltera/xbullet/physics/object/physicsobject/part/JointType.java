package net.seltera.xbullet.physics.object.physicsobject.part;

public enum JointType {
    /** A simple point-to-point joint (ball-and-socket). */
    POINT_TO_POINT,
    /** A hinge joint, allowing rotation around one axis. */
    HINGE,
    /** A generic 6-degree-of-freedom joint, highly configurable. */
    GENERIC_6DOF
}
