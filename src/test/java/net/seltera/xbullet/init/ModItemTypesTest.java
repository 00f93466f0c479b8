/*
 * Looks up the item registered as xbullet:physics_creator_stick, then checks that it is a
 * PhysicsCreatorItem and is the same object that ModItemTypes.PHYSICS_CREATOR_STICK hands out.
 */
package net.seltera.xbullet.init;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import net.seltera.xbullet.HostTest;
import net.seltera.xbullet.item.PhysicsCreatorItem;
import org.junit.jupiter.api.Test;

/** J15: the start registers the physics creator stick in the item registry. */
class ModItemTypesTest extends HostTest {

    @Test
    void physicsCreatorStickIsRegistered() {
        Object item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("xbullet", "physics_creator_stick"));
        assertInstanceOf(PhysicsCreatorItem.class, item);
        // assertSame checks identity, so a second item made separately under the same name would
        // fail here even though it passed the type check.
        assertSame(ModItemTypes.PHYSICS_CREATOR_STICK.get(), item);
    }
}
