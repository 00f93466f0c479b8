// Stand-in for Forge's NetworkDirection, written from the mod's calls.
package net.minecraftforge.network;

import net.minecraftforge.fml.LogicalSide;

/** Which way a message travels; the reception side is where its handler runs. */
public enum NetworkDirection {
    PLAY_TO_CLIENT(LogicalSide.CLIENT), PLAY_TO_SERVER(LogicalSide.SERVER);

    private final LogicalSide receptionSide;

    NetworkDirection(LogicalSide receptionSide) {
        this.receptionSide = receptionSide;
    }

    public LogicalSide getReceptionSide() {
        return receptionSide;
    }
}
