// Stand-in for Minecraft's EntityDataSerializers, written from the mod's calls.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
    /** FLOAT */
    public static final Class<Float> f_135029_ = Float.class;
}
