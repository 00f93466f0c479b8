// Stand-in for Minecraft's MultiBufferSource, written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.renderer.block.model.BakedQuad;

import org.joml.Matrix4f;

/** Hands out one vertex buffer per render type. */
public interface MultiBufferSource {
    /** getBuffer */
    VertexConsumer m_6299_(RenderType renderType);

    /** Records buffers instead of drawing them: a batch ends when it is flushed ("drawn"). */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, Buffer> pending = new LinkedHashMap<>();
        /** The last flushed buffers (up to 1000), oldest first. */
        public final List<Buffer> drawn = new CopyOnWriteArrayList<>();

        @Override
        public synchronized VertexConsumer m_6299_(RenderType renderType) {
            return pending.computeIfAbsent(renderType, Buffer::new);
        }

        /** endBatch(type): flushes that type's buffer */
        public synchronized void m_109912_(RenderType renderType) {
            Buffer buffer = pending.remove(renderType);
            if (buffer != null) {
                drawn.add(buffer);
                if (drawn.size() > 1000) drawn.remove(0);
            }
        }

        /** endBatch(): flushes all buffers */
        public synchronized void m_109911_() {
            drawn.addAll(pending.values());
            pending.clear();
            while (drawn.size() > 1000) drawn.remove(0);
        }

        public synchronized List<Buffer> pending() {
            return new ArrayList<>(pending.values());
        }
    }

    /** The geometry given for one render type. */
    final class Buffer implements VertexConsumer {
        public final RenderType renderType;
        public final List<Quad> quads = Collections.synchronizedList(new ArrayList<>());

        public Buffer(RenderType renderType) {
            this.renderType = renderType;
        }

        @Override
        public void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, int packedLight, int packedOverlay) {
            quads.add(new Quad(new Matrix4f(pose.pose()), quad, red, green, blue, packedLight, packedOverlay));
        }

        @Override
        public String toString() {
            return "Buffer[" + renderType + ", " + quads.size() + " quads]";
        }
    }

    record Quad(Matrix4f pose, BakedQuad quad, float red, float green, float blue, int packedLight, int packedOverlay) {}
}
