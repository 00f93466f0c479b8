// Stand-in for Minecraft's RandomSource, written from the mod's calls.
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers (the mod only receives one as a parameter). */
public interface RandomSource {
    int nextInt(int bound);

    static RandomSource create() {
        Random random = new Random();
        return random::nextInt;
    }
}
