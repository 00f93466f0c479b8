/*
 * Draws a physics object as a single block. It reads the block state from the object's synced NBT
 * under the key "blockState" and keeps a default state when that tag is missing, fails to parse or
 * gives a rejected result. It then scales and centres the pose and passes the state to the
 * client's block render dispatcher, choosing a fallback render type when the normal lookup returns
 * none. Exceptions from parsing and from drawing are each logged and caught, so the render call
 * carries on and the pose pushed before drawing is popped at the end.
 */
package net.seltera.xbullet.physics.test.block;

import com.jme3.math.Vector3f;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.model.data.ModelData;
import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.object.physicsobject.PhysicsObject;
import net.seltera.xbullet.physics.object.physicsobject.client.data.ClientPhysicsObjectData;

/**
 * Client-side renderer for {@link BlockPhysicsObject} instances.
 * It reads the block state from the synchronized NBT data within
 * ClientPhysicsObjectData and renders the block at a fixed visual scale.
 */
@OnlyIn(Dist.CLIENT)
public class BlockRenderer extends PhysicsObject.Renderer {

    /**
     * partialTick is not used, so the block is drawn exactly where the caller's matrices place it.
     * The light value goes unchanged to the dispatcher.
     */
    @Override
    public void render(ClientPhysicsObjectData data, PoseStack matrices, MultiBufferSource vertexConsumers, float partialTick, int light) {
        Minecraft mc = Minecraft.m_91087_();
        // These early returns come before the pose stack is pushed, so nothing is left on the
        // stack. The level checked here is needed later for the registry lookup and the fallback
        // render-type checks.
        if (mc == null || mc.f_91073_ == null) return;

        BlockRenderDispatcher blockRenderer = mc.m_91289_();
        if (blockRenderer == null) return;

        // The default state is replaced only by a parsed state that passes the null and m_60795_
        // checks below.
        BlockState blockStateToRender = Blocks.f_50069_.m_49966_();
        // The scale comes from a constant on BlockPhysicsObject, not from the synced data, so
        // every such object is drawn at the same visual size.
        Vector3f scaleToRender = new Vector3f(BlockPhysicsObject.FIXED_VISUAL_SCALE);

        CompoundTag syncedNbt = data.getSyncedNbtData();

        // 10 is the NBT compound tag type
        if (syncedNbt.m_128425_("blockState", 10)) {
            CompoundTag blockStateTag = syncedNbt.m_128469_("blockState");
            try {
                net.minecraft.core.HolderGetter<net.minecraft.world.level.block.Block> blockHolderGetter =
                        mc.f_91073_.m_246945_(Registries.f_256747_);
                // Block ids in the tag are resolved through the client level's holder getter. A
                // parse exception goes to the catch below and leaves the default state in place.
                BlockState parsedState = NbtUtils.m_247651_(blockHolderGetter, blockStateTag);
                if (parsedState == null || parsedState.m_60795_()) {
                    XBullet.LOGGER.warn("Client: Geparster blockState war null oder Luft für {}. Verwende Standard.", data.id);
                } else {
                    blockStateToRender = parsedState;
                }
            } catch (Exception e) {
                XBullet.LOGGER.error("Client: Fehler beim Parsen von blockState aus synchronisiertem NBT for {}", data.id, e);
            }
        } else {
            XBullet.LOGGER.warn("Client: Kein blockState in synchronisiertem NBT für {} gefunden. Verwende Standard.", data.id);
        }

        // The scale is applied first, then a -0.5 translation in scaled space, which centres the
        // unit block on the object's origin. For example, with a scale of 2 the block spans -1 to
        // 1 on each axis.
        matrices.m_85836_();
        matrices.m_85841_(scaleToRender.x, scaleToRender.y, scaleToRender.z);
        matrices.m_85837_(-0.5, -0.5, -0.5);

        try {
            // The render type is looked up from the state's m_60819_ value, and the branch below
            // runs only when that lookup returns null.
            RenderType renderType = ItemBlockRenderTypes.m_109287_(blockStateToRender.m_60819_());

            if (renderType == null) {
                XBullet.LOGGER.warn("Client: ItemBlockRenderTypes.getRenderLayer gab null zurück für {}. Ermittle Fallback-RenderType.", blockStateToRender);
                // The fallback has three outcomes. It checks whether the block is a
                // HalfTransparentBlock and whether m_76178_ holds, then compares the light-block
                // value at BlockPos.f_121853_ with the level's m_7469_ and checks that the render
                // shape is not INVISIBLE.
                if (!(blockStateToRender.m_60734_() instanceof HalfTransparentBlock) && blockStateToRender.m_60819_().m_76178_()) {
                    if (blockStateToRender.m_60739_(mc.f_91073_, BlockPos.f_121853_) < mc.f_91073_.m_7469_() && blockStateToRender.m_60799_() != RenderShape.INVISIBLE) {
                        renderType = RenderType.m_110457_();
                    } else {
                        renderType = RenderType.m_110451_();
                    }
                } else {
                    renderType = RenderType.m_110466_();
                }
            }

            // Drawing happens only when the state passes m_60795_ and a render type exists.
            // ModelData.EMPTY means no per-block model data is supplied.
            if (!blockStateToRender.m_60795_() && renderType != null) {
                blockRenderer.renderSingleBlock(
                        blockStateToRender,
                        matrices,
                        vertexConsumers,
                        light,
                        OverlayTexture.f_118083_,
                        ModelData.EMPTY,
                        renderType
                );
            } else if (renderType == null && !blockStateToRender.m_60795_()) {
                XBullet.LOGGER.error("Client: Konnte keinen RenderType für BlockState {} bestimmen. Block wird nicht gerendert.", blockStateToRender);
            }

        } catch (Exception e) {
            // The log falls back to UNBEKANNT when no id is available, and execution still reaches
            // the pop below.
            UUID id = data != null ? data.id : null;
            XBullet.LOGGER.error("Fehler beim Rendern von BlockPhysicsObject mit ID {} und BlockState {}", id != null ? id : "UNBEKANNT", blockStateToRender.toString(), e);
        }

        matrices.m_85849_();
    }
}
