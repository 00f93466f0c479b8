package net.seltera.xbullet.item;

import net.minecraft.world.item.Item;

/**
 * The physics creator stick, registered as xbullet:physics_creator_stick by ModItemTypes.
 */
public class PhysicsCreatorItem extends Item {

    public PhysicsCreatorItem() {
        super();
    }
}
