/*
 * Registers the block collision entity type under the xbullet namespace through a deferred
 * register, then binds that type to its renderer on the client. ENTITY_TYPES has to be registered
 * on the mod event bus before BLOCK_COLLISION.get() can resolve.
 */
package net.seltera;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Dist.CLIENT limits this subscription to the physical client, so renderer registration never runs
 * on a dedicated server.
 */
@EventBusSubscriber(modid = "xbullet", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class XBulletEntities {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "xbullet");

    /**
     * The final string argument is built from the same namespace and path as the registry name,
     * giving xbullet:block_collision.
     */
    public static final RegistryObject<EntityType<BlockCollisionEntity>> BLOCK_COLLISION =
            ENTITY_TYPES.register("block_collision", () -> EntityType.Builder.<BlockCollisionEntity>m_20704_(BlockCollisionEntity::new, MobCategory.MISC)
                    .m_20699_(1.0f, 1.0f)
                    .m_20702_(64) // Tracking-Reichweite für Spieler
                    .m_20717_(1) // Update jeden Tick
                    .m_20712_(new ResourceLocation("xbullet", "block_collision").toString()));

    @SubscribeEvent
    public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The PhysicsBlockRenderer constructor serves as the factory, which Forge calls with the
        // renderer context.
        event.registerEntityRenderer(BLOCK_COLLISION.get(), PhysicsBlockRenderer::new);
    }
}
