package net.seltera.xbullet.model.objmodel;

import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * One corner of a model triangle, as {@link OBJModelLoader} reads it: position, texture coordinate and normal.
 */
public record BakedVertex(Vector3f position, Vector2f uv, Vector3f normal) {
}
