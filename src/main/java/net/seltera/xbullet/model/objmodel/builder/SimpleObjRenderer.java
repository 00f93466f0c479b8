package net.seltera.xbullet.model.objmodel.builder;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.seltera.xbullet.model.objmodel.OBJModel;
import net.seltera.xbullet.model.objmodel.OBJModelLoader;
import net.seltera.xbullet.model.objmodel.shader.ShaderProgram;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Vector4f;

/**
 * A helper class inspired by the builder pattern, designed to simplify the rendering
 * of static OBJ models. It manages a cache of loaded OBJModel instances to avoid
 * redundant loading and GPU buffer creation.
 *
 * All GPU operations within the static methods of this class, as well as methods
 * that might lazily initialize GPU resources, will ensure they are executed on the
 * Minecraft Render Thread using RenderSystem.recordRenderCall() if called off-thread.
 *
 * Usage:
 * SimpleObjRenderer.using(poseStack)
 * .modelLocation(new ResourceLocation("mymod", "models/block/my_block.obj"))
 * .textureOverride(new ResourceLocation("mymod", "textures/block/my_override.png")) // Optional texture override
 * .tint(1.0f, 0.8f, 0.8f, 1.0f) // Optional tint color
 * .packedLight(LightTexture.FULL_BRIGHT) // Optional light
 * .render();
 */
public class SimpleObjRenderer {

    private static final Logger LOGGER = LogManager.getLogger();

    // --- Static Resources ---
    private static final Map<List<ResourceLocation>, OBJModel> modelCache = new HashMap<>(); // By model and texture override
    private static ShaderProgram defaultObjShaderProgram; // Shared shader for all OBJ models
    private static boolean cachesInitialized = false; // This indicates if static resources have been requested/initialized

    // Default shader paths - ensure these exist in your resources
    private static final ResourceLocation DEFAULT_VERTEX_SHADER = ResourceLocation.fromNamespaceAndPath("xbullet", "shaders/obj_vertex.glsl");
    private static final ResourceLocation DEFAULT_FRAGMENT_SHADER = ResourceLocation.fromNamespaceAndPath("xbullet", "shaders/obj_fragment.glsl");


    // --- Builder State ---
    private final PoseStack poseStack;
    private ResourceLocation modelLocation;
    private ResourceLocation textureOverrideLocation; // Optional override for the MTL texture
    private Vector4f tintColor = new Vector4f(1.0f, 1.0f, 1.0f, 1.0f);
    private int packedLight = 15728880; // Default: Full Bright (15 << 20 | 15 << 4)
    private int packedOverlay = OverlayTexture.f_118083_; // Default: No overlay

    // --- Constructor & Static Initialization ---

    private SimpleObjRenderer(PoseStack poseStack) {
        this.poseStack = poseStack;
        initializeStaticResources();
    }

    /**
     * Ensures that static resources are initialized.
     * Schedules the initialization on the render thread if called from another thread.
     */
    private static void initializeStaticResources() {
        if (cachesInitialized) return;

        // If not on the render thread, schedule the actual initialization
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(SimpleObjRenderer::initShadersAndCaches);
        } else {
            initShadersAndCaches(); // Already on render thread
        }
    }

    /**
     * Initializes the static shader program and marks caches as initialized.
     * This method should only ever run on the Render Thread.
     */
    private static void initShadersAndCaches() {
        RenderSystem.assertOnRenderThread(); // Assert we are on the render thread

        if (cachesInitialized) return; // Double check, in case another call came through

        try {
            if (defaultObjShaderProgram == null) {
                 defaultObjShaderProgram = new ShaderProgram(DEFAULT_VERTEX_SHADER, DEFAULT_FRAGMENT_SHADER);
                 LOGGER.info("SimpleObjRenderer: Default OBJ ShaderProgram initialized.");
            }
        } catch (Exception e) {
            LOGGER.error("SimpleObjRenderer: Failed to initialize default OBJ ShaderProgram.", e);
        }
        // Always set cachesInitialized to true to prevent re-attempts,
        // even if shader initialization failed.
        // The render() method will still check if defaultObjShaderProgram is null before proceeding.
        cachesInitialized = true;
    }


    // --- Builder Methods ---

    public static SimpleObjRenderer using(PoseStack poseStack) {
        // Static initialization is called from the constructor.
        return new SimpleObjRenderer(poseStack);
    }

    public SimpleObjRenderer modelLocation(ResourceLocation modelLocation) {
        this.modelLocation = modelLocation;
        return this;
    }

    public SimpleObjRenderer textureOverride(ResourceLocation textureLocation) {
        this.textureOverrideLocation = textureLocation;
        return this;
    }

    public SimpleObjRenderer tint(float r, float g, float b, float a) {
        this.tintColor.set(r, g, b, a);
        return this;
    }

    public SimpleObjRenderer tint(Vector4f tint) {
        this.tintColor.set(tint);
        return this;
    }

    public SimpleObjRenderer packedLight(int packedLight) {
        this.packedLight = packedLight;
        return this;
    }

    public SimpleObjRenderer packedOverlay(int packedOverlay) {
        this.packedOverlay = packedOverlay;
        return this;
    }

    /**
     * Renders the configured OBJ model.
     * Ensures that rendering operations are dispatched to the RenderThread if called from another thread.
     */
    public void render() {
        if (modelLocation == null) {
            LOGGER.warn("SimpleObjRenderer: modelLocation not set before calling render().");
            return;
        }

        if (defaultObjShaderProgram == null) {
            LOGGER.error("SimpleObjRenderer: Default ShaderProgram not available. Cannot render.");
            return;
        }

        if (!RenderSystem.isOnRenderThread()) {
            // Capture current state for the deferred render call
            final ResourceLocation finalModelLoc = this.modelLocation;
            final ResourceLocation finalTexOverrideLoc = this.textureOverrideLocation;
            final Vector4f finalTint = new Vector4f(this.tintColor); // Copy tint
            final int finalLight = this.packedLight;
            final int finalOverlay = this.packedOverlay;
            final PoseStack finalPoseStack = new PoseStack(); // Copy of the current pose
            finalPoseStack.m_85850_().pose().set(poseStack.m_85850_().pose());
            finalPoseStack.m_85850_().normal().set(poseStack.m_85850_().normal());

            LOGGER.warn("SimpleObjRenderer.render() called off RenderThread. Scheduling. This might have performance implications if done frequently.");
            RenderSystem.recordRenderCall(() -> {
                // Re-fetch on render thread if model could be cleared by cleanup() in between
                OBJModel model = getOrLoadModel(finalModelLoc, finalTexOverrideLoc);
                if (model != null && model.getVertexCount() > 0) {
                    model.render(finalPoseStack, finalLight, finalOverlay, finalTint.x, finalTint.y, finalTint.z, finalTint.w);
                }
            });
        } else {
            // Already on render thread
            OBJModel model = getOrLoadModel(modelLocation, textureOverrideLocation);
            if (model != null && model.getVertexCount() > 0) {
                model.render(poseStack, packedLight, packedOverlay, tintColor.x, tintColor.y, tintColor.z, tintColor.w);
            }
        }
    }

    // --- Internal Helpers ---

    /**
     * Gets a model from the cache or loads it if not present.
     * MUST be called from the RenderThread.
     */
    private static OBJModel getOrLoadModel(ResourceLocation modelLocation, ResourceLocation textureOverrideLocation) {
        RenderSystem.assertOnRenderThread();

        List<ResourceLocation> cacheKey = Arrays.asList(modelLocation, textureOverrideLocation);
        OBJModel cachedModel = modelCache.get(cacheKey);
        if (cachedModel != null) {
            return cachedModel;
        }

        if (defaultObjShaderProgram == null) { // Should have been caught by render() or initializeStaticResources()
            LOGGER.error("SimpleObjRenderer: Default ShaderProgram not available during model load for {}.", modelLocation);
            return null;
        }

        try {
            OBJModelLoader.LoadedModelData modelData = OBJModelLoader.loadModel(modelLocation);
            if (modelData == null) return null;

            OBJModel newModel = new OBJModel(modelData, defaultObjShaderProgram, false, textureOverrideLocation);
            if (newModel.getVertexCount() <= 0) {
                 LOGGER.warn("SimpleObjRenderer: Loaded OBJModel data for {} but resulted in 0 vertices.", modelLocation);
                 return null;
            }
            modelCache.put(cacheKey, newModel);
            LOGGER.info("SimpleObjRenderer: Loaded and cached new OBJModel: {}", modelLocation);
            return newModel;

        } catch (Exception e) {
            LOGGER.error("SimpleObjRenderer: Failed to load OBJModel: {}", modelLocation, e);
            return null;
        }
    }

    /**
     * Cleans up GPU resources for all cached models and the shader program.
     * Schedules cleanup on the RenderThread if called from another thread.
     */
    public static void cleanup() {
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(SimpleObjRenderer::performCleanup);
        } else {
            performCleanup(); // Already on render thread
        }
    }

    /**
     * Performs the actual cleanup. MUST be called from RenderThread.
     */
    private static void performCleanup() {
        RenderSystem.assertOnRenderThread();
        LOGGER.info("SimpleObjRenderer: Cleaning up cached resources...");
        for (OBJModel model : modelCache.values()) {
            try {
                model.close();
            } catch (Exception e) {
                LOGGER.error("SimpleObjRenderer: Error closing cached OBJModel", e);
            }
        }
        modelCache.clear();

        if (defaultObjShaderProgram != null) {
            try {
                defaultObjShaderProgram.close();
            } catch (Exception e) {
                 LOGGER.error("SimpleObjRenderer: Error closing default ShaderProgram", e);
            }
            defaultObjShaderProgram = null;
        }
        cachesInitialized = false; // Reset state for potential re-init
        LOGGER.info("SimpleObjRenderer: Cleanup complete.");
    }
}
