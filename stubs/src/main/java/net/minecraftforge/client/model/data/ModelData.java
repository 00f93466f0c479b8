// Stand-in for Forge's ModelData, written from the mod's calls.
package net.minecraftforge.client.model.data;

/** Extra per-block data for models; the stand-in only has "none". */
public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {}

    @Override
    public String toString() {
        return "ModelData.EMPTY";
    }
}
