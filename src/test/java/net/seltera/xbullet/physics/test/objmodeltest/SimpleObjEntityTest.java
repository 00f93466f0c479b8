/*
 * Summons the entity, then polls the render thread until the renderer's static model cache holds a
 * model with the expected texture. It checks that model's vertex count against a count derived
 * from the OBJ file's face lines, and also checks the default shader's link status and the GL
 * error flag. Each read runs by reflection in a task passed to the client's execute and returns
 * through a CompletableFuture. A second render with another texture override must yield a cached
 * model with that texture and the same count.
 */
package net.seltera.xbullet.physics.test.objmodeltest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import net.seltera.xbullet.HostTest;
import net.seltera.xbullet.init.entitydreck;
import net.seltera.xbullet.model.objmodel.OBJModel;
import net.seltera.xbullet.model.objmodel.builder.SimpleObjRenderer;
import net.seltera.xbullet.model.objmodel.shader.ShaderProgram;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/** J14: a summoned simple_obj_entity is drawn through OBJModel from the placeholder model, with a linked shader. */
class SimpleObjEntityTest extends HostTest {
    private static final ResourceLocation ID = new ResourceLocation("xbullet", "simple_obj_entity");
    private static final ResourceLocation MODEL = new ResourceLocation("xbullet", "cars/car.obj");
    private static final ResourceLocation TEXTURE = new ResourceLocation("xbullet", "cars/car.png");
    private static final ResourceLocation OTHER_TEXTURE = new ResourceLocation("xbullet", "cars/other.png");

    @Test
    void summonedEntityIsDrawnFromThePlaceholderModel() throws Exception {
        // Skips rather than fails when there is no display or GL context.
        assumeTrue(System.getenv("DISPLAY") != null && host.client().hasGlContext(), "needs a display (xvfb-run)");
        assertSame(entitydreck.SIMPLE_OBJ_ENTITY.get(), ForgeRegistries.ENTITY_TYPES.getValue(ID), "registered once, by entitydreck");
        host.console("summon xbullet:simple_obj_entity 0 65 3");

        int expected = 0;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/assets/xbullet/cars/car.obj")))) {
            for (String line : r.lines().toList()) {
                // A face with n indices gives n-2 triangles: "f 1 2 3 4" splits into 5 tokens, so
                // (5-3)*3 = 6 vertices.
                if (line.startsWith("f ")) expected += (line.trim().split("\\s+").length - 3) * 3;
            }
        }
        int[] state = drawnState(TEXTURE);
        // Waits up to 200 client ticks while no model with the texture is cached (-1); if none
        // appears, the count assertion below fails against -1.
        for (int i = 0; i < 200 && state[0] < 0; i++) {
            host.waitClientTicks(1);
            state = drawnState(TEXTURE);
        }
        // Keeps an empty face count from matching an empty model.
        assertTrue(expected > 0);
        assertEquals(expected, state[0], "the model's vertices come from the file's faces");
        assertEquals(GL11.GL_TRUE, state[1], "the shader program links");
        assertEquals(GL11.GL_NO_ERROR, state[2], "drawing raised no GL error");

        // Not awaited; the check below is a later task on the same client executor.
        host.client().execute(() -> SimpleObjRenderer.using(new PoseStack()).modelLocation(MODEL).textureOverride(OTHER_TEXTURE).render());
        assertEquals(expected, drawnState(OTHER_TEXTURE)[0], "the same model drawn with another texture override gets that texture");
    }

    /** Read on the render thread: the vertex count of the cached model with the texture (-1 if none yet), the link status, the GL error. */
    @SuppressWarnings("unchecked")
    private static int[] drawnState(ResourceLocation texture) throws Exception {
        CompletableFuture<int[]> drawn = new CompletableFuture<>();
        host.client().execute(() -> {
            try {
                OBJModel model = ((Map<?, OBJModel>) field("modelCache")).values().stream()
                        .filter(m -> texture.equals(m.getTextureLocation())).findFirst().orElse(null);
                ShaderProgram shader = (ShaderProgram) field("defaultObjShaderProgram");
                // A null shader field reports 0 (GL_FALSE) as link status; glGetError returns and
                // clears one pending error.
                drawn.complete(new int[] {model == null ? -1 : model.getVertexCount(),
                        shader == null ? 0 : GL20.glGetProgrami(shader.getProgramId(), GL20.GL_LINK_STATUS), GL11.glGetError()});
            } catch (Throwable t) {
                drawn.completeExceptionally(t);
            }
        });
        // A timeout throws TimeoutException; a failure inside the task comes back wrapped in
        // ExecutionException.
        return drawn.get(10, TimeUnit.SECONDS);
    }

    private static Object field(String name) throws ReflectiveOperationException {
        Field f = SimpleObjRenderer.class.getDeclaredField(name);
        f.setAccessible(true);
        // get(null) reads a static field, so both named fields must be static on
        // SimpleObjRenderer.
        return f.get(null);
    }
}
