/*
 * Uploads an OBJ mesh to the GPU and draws it. The constructor interleaves each BakedVertex into
 * eight floats in one VBO, records attributes 0, 1 and 2 in a VAO, and loads the chosen PNG
 * through the resource manager and ImageIO into a GL texture. render builds a
 * model-view-projection matrix, scales the tint by a light factor, draws every vertex as
 * triangles, and restores the GL bindings it changed. close deletes the GL objects and zeroes
 * their ids, after which render returns early and a second close does nothing.
 */
package net.seltera.xbullet.model.objmodel;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.model.objmodel.shader.ShaderProgram;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * A loaded OBJ model on the GPU: one VAO/VBO of triangles (position, uv, normal), drawn with a
 * {@link ShaderProgram} and the material's (or the override) texture. Build, render and close on the render thread.
 */
public class OBJModel implements AutoCloseable {

    /**
     * Three position floats, two uv floats and three normal floats make 8. That gives a 32-byte
     * stride with attribute offsets of 0, 12 and 20 bytes.
     */
    private static final int FLOATS_PER_VERTEX = 8;

    private final ShaderProgram shader;
    private final boolean cullBackFaces;
    private final ResourceLocation textureLocation;
    private final int vertexCount;
    private int vao;
    private int vbo;
    /**
     * 0 means no texture; binding 0 in render then leaves the sampler unbound.
     */
    private int texture;

    public OBJModel(OBJModelLoader.LoadedModelData data, ShaderProgram shader, boolean cullBackFaces, @Nullable ResourceLocation textureOverride) {
        RenderSystem.assertOnRenderThread();
        this.shader = shader;
        this.cullBackFaces = cullBackFaces;
        // Without an override, the first value in the map's iteration order is used; an empty map
        // leaves the model untextured.
        this.textureLocation = textureOverride != null ? textureOverride
                : data.materialTextures.values().stream().findFirst().orElse(null);

        List<BakedVertex> vertices = data.vertices;
        vertexCount = vertices.size();
        float[] buffer = new float[vertexCount * FLOATS_PER_VERTEX];
        int i = 0;
        for (BakedVertex v : vertices) {
            buffer[i++] = v.position().x; buffer[i++] = v.position().y; buffer[i++] = v.position().z;
            buffer[i++] = v.uv().x; buffer[i++] = v.uv().y;
            buffer[i++] = v.normal().x; buffer[i++] = v.normal().y; buffer[i++] = v.normal().z;
        }

        // The caller's VAO is saved so it can be rebound at the end, keeping the new VAO from
        // leaking into the caller's render state.
        int previousVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        vao = GL30.glGenVertexArrays();
        vbo = GL15.glGenBuffers();
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, buffer, GL15.GL_STATIC_DRAW);
        int stride = FLOATS_PER_VERTEX * Float.BYTES;
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, stride, 0);
        GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, stride, 3L * Float.BYTES);
        GL20.glVertexAttribPointer(2, 3, GL11.GL_FLOAT, false, stride, 5L * Float.BYTES);
        GL20.glEnableVertexAttribArray(0);
        GL20.glEnableVertexAttribArray(1);
        GL20.glEnableVertexAttribArray(2);
        GL30.glBindVertexArray(previousVao);
        // Unbinding the array buffer after the VAO is restored is harmless, because the attribute
        // pointers already captured vbo inside vao.
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);

        // Texture loading runs after the buffers are built, so a missing image still leaves a
        // drawable, untextured model.
        texture = textureLocation == null ? 0 : loadTexture(textureLocation);
        XBullet.LOGGER.info("OBJ model built: {} vertices, texture {}", vertexCount, texture != 0 ? textureLocation : "none");
    }

    /** Reads a PNG into a GL texture; 0 (no texture) if it does not exist or cannot be read. */
    private static int loadTexture(ResourceLocation location) {
        Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(location);
        if (resource.isEmpty()) {
            XBullet.LOGGER.warn("OBJ model texture not found: {}", location);
            return 0;
        }
        BufferedImage image;
        try (InputStream is = resource.get().m_215507_()) {
            image = ImageIO.read(is);
        } catch (Exception e) {
            XBullet.LOGGER.warn("Could not read OBJ model texture {}", location, e);
            return 0;
        }
        if (image == null) {
            XBullet.LOGGER.warn("OBJ model texture {} is not a readable image", location);
            return 0;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // getRGB returns one packed ARGB int per pixel. Uploading those ints as BGRA with
        // UNSIGNED_INT_8_8_8_8_REV reads the bytes in that order without any conversion.
        int[] argb = image.getRGB(0, 0, width, height, null, 0, width);

        int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int id = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        // NEAREST filters are set because no mipmaps are generated; the default minifying filter
        // uses mipmaps and would leave the texture incomplete.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, argb);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture);
        return id;
    }

    public int getVertexCount() {
        return vertexCount;
    }

    @Nullable
    public ResourceLocation getTextureLocation() {
        return textureLocation;
    }

    /**
     * Draws the model with the pose on top of the stack and the current projection. The packed light
     * (block and sky level) darkens the tint; the overlay is not used.
     */
    public void render(PoseStack poseStack, int packedLight, int packedOverlay, float r, float g, float b, float a) {
        RenderSystem.assertOnRenderThread();
        if (vao == 0 || shader.getProgramId() == 0) return;

        // Takes the larger of the low and high 16-bit halves and divides by 240. For example,
        // 0x00F000F0 gives 1.0, and 80 in the low half with 0 in the high half gives about 0.33.
        float light = Math.max(packedLight & 0xFFFF, packedLight >>> 16) / 240.0f;
        // The projection is copied before multiplying, so RenderSystem's own matrix is not
        // changed; the result is projection times pose, in column-major order.
        float[] mvp = new Matrix4f(RenderSystem.getProjectionMatrix()).mul(poseStack.m_85850_().pose()).get(new float[16]);

        // The texture unit is selected before the binding is queried, because
        // GL_TEXTURE_BINDING_2D reports the binding of the active unit.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int previousVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        boolean previousCull = GL11.glIsEnabled(GL11.GL_CULL_FACE);

        GL20.glUseProgram(shader.getProgramId());
        GL20.glUniformMatrix4fv(shader.getUniformLocation("modelViewProjection"), false, mvp);
        // Sampler unit 0 matches the GL_TEXTURE0 unit selected above.
        GL20.glUniform1i(shader.getUniformLocation("textureSampler"), 0);
        GL20.glUniform4f(shader.getUniformLocation("tint"), r * light, g * light, b * light, a);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        if (cullBackFaces) GL11.glEnable(GL11.GL_CULL_FACE); else GL11.glDisable(GL11.GL_CULL_FACE);
        GL30.glBindVertexArray(vao);
        // vertexCount vertices are drawn as vertexCount / 3 triangles, since the loader supplies
        // three corners per triangle.
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertexCount);

        // Restores the VAO, texture, program and cull state saved above; the active texture unit
        // is left at GL_TEXTURE0.
        GL30.glBindVertexArray(previousVao);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture);
        GL20.glUseProgram(previousProgram);
        if (previousCull) GL11.glEnable(GL11.GL_CULL_FACE); else GL11.glDisable(GL11.GL_CULL_FACE);
    }

    @Override
    public void close() {
        RenderSystem.assertOnRenderThread();
        if (vao != 0) GL30.glDeleteVertexArrays(vao);
        if (vbo != 0) GL15.glDeleteBuffers(vbo);
        if (texture != 0) GL11.glDeleteTextures(texture);
        // Zeroing the ids makes render return early after close, and makes a repeated close delete
        // nothing.
        vao = vbo = texture = 0;
    }
}
