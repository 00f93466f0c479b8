// Stand-in for Minecraft's VertexConsumer, written from the mod's calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;

/** Receives geometry; the stand-in's buffers record it instead of drawing. */
public interface VertexConsumer {
    void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, int packedLight, int packedOverlay);
}
