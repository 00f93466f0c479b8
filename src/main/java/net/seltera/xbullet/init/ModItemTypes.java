/*
 * Declares the item register for the "xbullet" namespace with one entry, physics_creator_stick,
 * built by the PhysicsCreatorItem constructor when registration runs; ITEMS still has to be
 * attached to the mod event bus.
 */
package net.seltera.xbullet.init;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.seltera.xbullet.item.PhysicsCreatorItem;

public class ModItemTypes {

    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "xbullet");

    public static final RegistryObject<Item> PHYSICS_CREATOR_STICK = ITEMS.register("physics_creator_stick",
            PhysicsCreatorItem::new);

}
