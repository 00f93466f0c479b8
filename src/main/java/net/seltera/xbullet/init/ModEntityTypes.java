/*
 * Declares a deferred entity-type registry for the xbullet namespace holding one entry,
 * simple_obj_entity, built from SimpleObjEntity::new in the MISC category, plus an empty renderer
 * hook on the mod event bus.
 */
package net.seltera.xbullet.init;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.seltera.xbullet.objmodeltest.SimpleObjEntity;

@Mod.EventBusSubscriber(modid = "xbullet", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ModEntityTypes {

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "xbullet");

    /**
     * The builder lambda runs only when the deferred register is processed, not when this class
     * loads.
     */
    public static final RegistryObject<EntityType<SimpleObjEntity>> SIMPLE_OBJ_ENTITY =
            ENTITY_TYPES.register("simple_obj_entity",
                    () -> EntityType.Builder.<SimpleObjEntity>m_20704_(SimpleObjEntity::new, MobCategory.MISC)
                            .m_20699_(0.8f, 0.8f)
                            .m_20712_("simple_obj_entity")
            );

    /**
     * The handler runs only on the physical client, because the class is subscribed with
     * Dist.CLIENT.
     */
    @SubscribeEvent
    public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // simple_obj_entity and its renderer are registered by entitydreck; ENTITY_TYPES is never attached.
    }
}
