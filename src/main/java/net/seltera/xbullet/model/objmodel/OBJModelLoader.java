/*
 * Reads a Wavefront OBJ resource line by line into flat, already-triangulated vertex data,
 * together with the material-to-texture map from any MTL files it names. Positions, texture
 * coordinates and normals are collected into separate lists as their lines appear. Each face line
 * looks these up by index through parseIntIndex, so a face can only refer to data declared above
 * it. Faces are fan-triangulated into one output list, and MTL parsing is handed to MTLLoader with
 * a path resolved next to the OBJ. A bad line is logged and skipped, while a failure outside
 * per-line handling, such as a missing file, yields null.
 */
package net.seltera.xbullet.model.objmodel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * Utility class to load an OBJ model file (.obj) and its associated MTL (.mtl)
 * into a list of {@link BakedVertex} objects and material texture mappings.
 */
public class OBJModelLoader {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Holds the data loaded from an OBJ and its MTL file.
     */
    public static class LoadedModelData {
        /**
         * Flat triangle list: entries are appended in threes, so each consecutive triple is one
         * triangle, and a corner shared by several triangles appears once per triangle.
         */
        public final List<BakedVertex> vertices;
        public final Map<String, ResourceLocation> materialTextures; // Material Name -> Texture Path

        /**
         * Keeps the given list and map references as they are; no defensive copies are made here.
         */
        public LoadedModelData(List<BakedVertex> vertices, Map<String, ResourceLocation> materialTextures) {
            this.vertices = vertices;
            this.materialTextures = materialTextures;
        }
    }

    /**
     * Loads an OBJ model from the given resource location.
     * This method also triggers the loading of the MTL file specified within the OBJ.
     *
     * @param objLocation The ResourceLocation pointing to the .obj file.
     * @return LoadedModelData containing the list of {@link BakedVertex} objects and the map of material textures,
     * or null if loading fails.
     */
    public static LoadedModelData loadModel(ResourceLocation objLocation) {
        // Pools filled in file order that face indices point into; one vertex line can feed many
        // output vertices.
        List<Vector3f> vertices = new ArrayList<>();
        List<Vector2f> texCoords = new ArrayList<>();
        List<Vector3f> normals = new ArrayList<>();
        List<BakedVertex> allBakedVertices = new ArrayList<>();
        Map<String, ResourceLocation> materialTextures = new HashMap<>();

        String currentMaterial = null;

        LOGGER.info("Loading OBJ model data: {}", objLocation);

        // The resource lookup yields an Optional, and an absent file throws here, which the outer
        // catch logs and turns into a null result. Both the stream and the reader are closed by
        // try-with-resources.
        try (InputStream is = Minecraft.m_91087_().m_91098_().m_213713_(objLocation)
                .orElseThrow(() -> new RuntimeException("OBJ File not found: " + objLocation)).m_215507_();
             BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {

            String line;
            int lineNumber = 0;

            while ((line = reader.readLine()) != null) {
                lineNumber++;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }

                String[] parts = line.split("\\s+");
                if (parts.length == 0) continue;

                // Lowercased so keywords match regardless of case; commands without a case below,
                // such as object or group lines, fall through the switch and are ignored.
                String command = parts[0].toLowerCase();

                try {
                    switch (command) {
                        case "mtllib":
                            if (parts.length >= 2) {
                                String mtlFileName = parts[1];
                                // Construct using fromNamespaceAndPath
                                String objPath = objLocation.m_135815_();
                                int lastSlash = objPath.lastIndexOf('/');
                                // The MTL file is resolved relative to the OBJ's directory in the
                                // same namespace: an OBJ at models/item/gun.obj with mtllib
                                // gun.mtl gives models/item/gun.mtl, and an OBJ path with no slash
                                // uses the name as is.
                                String baseDir = (lastSlash >= 0) ? objPath.substring(0, lastSlash + 1) : "";
                                ResourceLocation mtlLocation = ResourceLocation.fromNamespaceAndPath(objLocation.m_135827_(), baseDir + mtlFileName);

                                MTLLoader mtlLoader = new MTLLoader();
                                Map<String, ResourceLocation> loadedMaterials = mtlLoader.loadMTL(mtlLocation);
                                if (loadedMaterials != null) {
                                    // Several mtllib lines merge into one map, and a material name
                                    // repeated in a later file replaces the earlier texture.
                                    materialTextures.putAll(loadedMaterials);
                                }
                            } else {
                                LOGGER.warn("Line {}: mtllib command has no file name: {}", lineNumber, line);
                            }
                            break;
                        case "usemtl":
                            if (parts.length >= 2) {
                                currentMaterial = parts[1];
                            } else {
                                LOGGER.warn("Line {}: usemtl command has no material name: {}", lineNumber, line);
                                currentMaterial = null;
                            }
                            break;
                        case "v":
                            if (parts.length >= 4) {
                                vertices.add(new Vector3f(Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3])));
                            } else {
                                LOGGER.warn("Line {}: Invalid vertex format: {}", lineNumber, line);
                            }
                            break;
                        case "vt":
                            if (parts.length >= 3) {
                                // The second coordinate is stored as 1 - v, so 0.25 becomes 0.75.
                                texCoords.add(new Vector2f(Float.parseFloat(parts[1]), 1.0f - Float.parseFloat(parts[2])));
                            } else if (parts.length >= 2) {
                                texCoords.add(new Vector2f(Float.parseFloat(parts[1]), 1.0f)); // v = 0, flipped
                            } else {
                                LOGGER.warn("Line {}: Invalid texture coordinate format: {}", lineNumber, line);
                            }
                            break;
                        case "vn":
                            if (parts.length >= 4) {
                                // Normals are normalized as they are read, so face corners receive
                                // unit vectors even when the file stores scaled ones.
                                normals.add(new Vector3f(Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3])).normalize());
                            } else {
                                LOGGER.warn("Line {}: Invalid normal format: {}", lineNumber, line);
                            }
                            break;
                        case "f":
                            if (parts.length >= 4) {
                                List<BakedVertex> faceVertices = new ArrayList<>();
                                for (int i = 1; i < parts.length; i++) {
                                    // Each corner is v, v/vt, v//vn or v/vt/vn. An empty or
                                    // missing slot leaves its index at -1, and String.split drops
                                    // trailing empty pieces, so 5/2/ reads as v/vt.
                                    String[] indices = parts[i].split("/");
                                    int vIndex = -1, vtIndex = -1, vnIndex = -1;

                                    if (indices.length > 0 && !indices[0].isEmpty()) vIndex = parseIntIndex(indices[0], vertices.size());
                                    if (indices.length > 1 && !indices[1].isEmpty()) vtIndex = parseIntIndex(indices[1], texCoords.size());
                                    if (indices.length > 2 && !indices[2].isEmpty()) vnIndex = parseIntIndex(indices[2], normals.size());

                                    // Missing or out-of-range texture coordinates default to (0,0)
                                    // and missing normals to (0,1,0); only the position is
                                    // required.
                                    Vector3f pos = (vIndex != -1) ? vertices.get(vIndex) : new Vector3f(0,0,0);
                                    Vector2f uv = (vtIndex != -1) ? texCoords.get(vtIndex) : new Vector2f(0,0);
                                    Vector3f normal = (vnIndex != -1) ? normals.get(vnIndex) : new Vector3f(0,1,0);

                                    // A corner without a valid position, including an unparsable
                                    // one, invalidates the whole face: the list is emptied so
                                    // nothing from this face is emitted, and no further corners
                                    // are parsed.
                                    if (vIndex == -1) {
                                        LOGGER.warn("Line {}: Invalid vertex index in face part '{}'. Skipping face part.", lineNumber, parts[i]);
                                        faceVertices.clear();
                                        break;
                                    }
                                    faceVertices.add(new BakedVertex(pos, uv, normal));
                                }

                                // Fan triangulation around the first corner turns an n-corner face
                                // into n-2 triangles. For example, a quad 0,1,2,3 yields (0,1,2)
                                // and (0,2,3), six vertices in total.
                                if (faceVertices.size() >= 3) {
                                    BakedVertex v0 = faceVertices.get(0);
                                    for (int i = 1; i < faceVertices.size() - 1; i++) {
                                        BakedVertex v1 = faceVertices.get(i);
                                        BakedVertex v2 = faceVertices.get(i + 1);
                                        allBakedVertices.add(v0);
                                        allBakedVertices.add(v1);
                                        allBakedVertices.add(v2);
                                    }
                                } else if (!faceVertices.isEmpty()) {
                                    LOGGER.warn("Line {}: Face has less than 3 valid vertices after parsing: {}. Skipping face.", lineNumber, faceVertices.size());
                                }
                            } else {
                                LOGGER.warn("Line {}: Invalid face format (less than 3 vertex parts): {}", lineNumber, line);
                            }
                            break;
                    }
                } catch (NumberFormatException e) {
                    LOGGER.warn("Line {}: Number format error parsing line: '{}'. Error: {}", lineNumber, line, e.getMessage());
                } catch (Exception e) {
                    LOGGER.error("Line {}: Unexpected error processing line: '{}'. Error: {}", lineNumber, line, e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Failed to load or parse OBJ file: {}", objLocation, e);
            return null;
        }

        // A readable file with no usable faces still returns a non-null result with an empty list,
        // so callers can tell it apart from a failed load, which returns null.
        if (allBakedVertices.isEmpty()) {
            LOGGER.warn("OBJ file {} resulted in no baked vertices after parsing.", objLocation);
            return new LoadedModelData(new ArrayList<>(), materialTextures);
        }

        LOGGER.info("Finished parsing OBJ model: {}. Total Baked Vertices: {}", objLocation, allBakedVertices.size());
        return new LoadedModelData(allBakedVertices, materialTextures);
    }

    /**
     * Converts a 1-based (or negative, relative) OBJ index into a 0-based list index,
     * returning -1 if it is invalid or out of range.
     */
    private static int parseIntIndex(String indexStr, int listSize) {
        try {
            // With listSize 10: 3 maps to 2, -1 maps to 9, and 0 and 11 map to -1. Because
            // listSize is the count at the time the face is read, negative indices count back from
            // the data declared before this line.
            int index = Integer.parseInt(indexStr);
            // OBJ indices are 1-based, so 0 never names an element.
            if (index == 0) return -1;
            int zeroBasedIndex = (index > 0) ? (index - 1) : (listSize + index);
            if (zeroBasedIndex < 0 || zeroBasedIndex >= listSize) return -1;
            return zeroBasedIndex;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
