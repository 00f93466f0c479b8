/*
 * Registers one entity type, simple_obj_entity, together with its renderer. The annotation
 * subscribes the class to the mod event bus. Loading the class runs the static block, which
 * attaches the ENTITIES register to that bus, and the RegisterRenderers handler later binds
 * SimpleObjEntityRenderer to the registered type.
 */
package net.seltera.xbullet.init;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.seltera.xbullet.physics.test.objmodeltest.SimpleObjEntity;
import net.seltera.xbullet.physics.test.objmodeltest.SimpleObjEntityRenderer;

@Mod.EventBusSubscriber(modid = "xbullet", bus = Mod.EventBusSubscriber.Bus.MOD)
public class entitydreck {
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "xbullet");

    /**
     * The supplier runs only when the register fires, so the EntityType is built at that point, in
     * category MISC, from SimpleObjEntity's constructor.
     */
    public static final RegistryObject<EntityType<SimpleObjEntity>> SIMPLE_OBJ_ENTITY =
            ENTITIES.register("simple_obj_entity",
                    () -> EntityType.Builder.m_20704_(SimpleObjEntity::new, MobCategory.MISC)
                            .m_20699_(1.0f, 1.0f)
                            .m_20712_("xbullet:simple_obj_entity"));

    static {
        // Without this step the deferred entries are never added, and SIMPLE_OBJ_ENTITY.get() has
        // nothing to return.
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        ENTITIES.register(bus);
    }

    @SubscribeEvent
    public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // get() is called inside the event rather than when the class loads, because the entity
        // type exists only after registration has run.
        event.registerEntityRenderer(SIMPLE_OBJ_ENTITY.get(), SimpleObjEntityRenderer::new);

    }

}
