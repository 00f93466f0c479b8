// Stand-in for Minecraft's Minecraft, written from the mod's calls.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

/** The client: its level, player, renderers and resources; the host's client thread fills and ticks it. */
public class Minecraft {
    /**
     * Built eagerly when the class loads, unlike the game, where the instance is set by the
     * client's constructor at startup.
     */
    private static final Minecraft INSTANCE = new Minecraft();

    /** level */
    public volatile ClientLevel f_91073_;
    /** player */
    public volatile LocalPlayer f_91074_;
    /** screen */
    public volatile Screen f_91080_;
    private final Camera camera = new Camera();
    /** gameRenderer */
    public final GameRenderer f_91063_ = new GameRenderer(camera);
    private final ResourceManager resourceManager = ResourceManager.fromClasspath();
    private final ModelManager modelManager = new ModelManager(resourceManager);
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(modelManager);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();

    /** getInstance */
    public static Minecraft m_91087_() { return INSTANCE; }

    /** getCameraEntity */
    public Entity m_91288_() { return f_91074_; }

    /** getBlockRenderer */
    public BlockRenderDispatcher m_91289_() { return blockRenderer; }

    /** getEntityRenderDispatcher */
    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }

    /** getResourceManager */
    public ResourceManager m_91098_() { return resourceManager; }

    /** getModelManager */
    public ModelManager m_91304_() { return modelManager; }

    /** renderBuffers */
    public RenderBuffers m_91269_() { return renderBuffers; }

    /**
     * Not a Minecraft method: the game reaches the camera through the game renderer's
     * getMainCamera, which here returns this same object.
     */
    public Camera getCamera() { return camera; }
}
