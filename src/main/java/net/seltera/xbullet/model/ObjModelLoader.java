/*
 * Parses Wavefront OBJ text from the resource manager into triangles, bakes each triangle into a
 * BakedQuad textured from a block-atlas sprite, and wraps the quads in an ObjBakedModel. Baked
 * models are memoised in a cache keyed by model and texture location, so getBakedModel parses a
 * file only on a miss, and clearCache drops both this cache and the material cache.
 * ObjRendererBuilder is the drawing entry point: prepareRender returns a builder, setters adjust
 * colour, light, overlay and the caller's PoseStack, and render fetches the cached model and hands
 * it to the block renderer. Any failure along the way yields the model returned by m_119409_(),
 * and render skips drawing when it gets that model.
 */
package net.seltera.xbullet.model;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.math.Axis;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static state (the two caches and the logger), so every caller in the process shares
 * the same baked models.
 */
public class ObjModelLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(ObjModelLoader.class);

    /**
     * Cache key: the same OBJ baked with two different texture locations gives two separate cache
     * entries, because equality and hashing use both locations.
     */
    private record ModelTexturePair(ResourceLocation modelLocation, ResourceLocation textureLocation) {
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ModelTexturePair that = (ModelTexturePair) o;
            return modelLocation.equals(that.modelLocation) && textureLocation.equals(that.textureLocation);
        }

        @Override
        public int hashCode() {
            return Objects.hash(modelLocation, textureLocation);
        }
    }

    /**
     * Keeps at most 200 baked models and evicts any entry unused for 20 minutes. Because the
     * loader converts failures into the fallback model instead of throwing, a broken model is
     * cached like a good one and stays so until it expires, is evicted or clearCache runs.
     */
    private static final LoadingCache<ModelTexturePair, BakedModel> BAKED_MODEL_CACHE = CacheBuilder.newBuilder()
            .maximumSize(200)
            .expireAfterAccess(20, TimeUnit.MINUTES)
            .build(new CacheLoader<>() {
                @Override
                public @NotNull BakedModel load(@NotNull ModelTexturePair key) throws Exception {
                    try {
                        // Baking time is measured with nanoTime and divided by 1,000,000 for
                        // milliseconds, e.g. 2,500,000 ns is logged as 2.5 ms.
                        LOGGER.debug("Baking OBJ model {} with texture {}", key.modelLocation(), key.textureLocation());
                        long startTime = System.nanoTime();
                        BakedModel bakedModel = loadAndBakeModel(key.modelLocation(), key.textureLocation());
                        long endTime = System.nanoTime();
                        LOGGER.debug("Finished baking {} with {} in {} ms", key.modelLocation(), key.textureLocation(), (endTime - startTime) / 1_000_000.0);
                        return bakedModel;
                    } catch (Exception e) {
                        // Catching here means the cache's get almost never throws
                        // ExecutionException for a bad file; the caller just receives the fallback
                        // model.
                        LOGGER.error("Failed to load/bake OBJ model {} with texture {} during cache load", key.modelLocation(), key.textureLocation(), e);
                        return Minecraft.m_91087_().m_91304_().m_119409_();
                    }
                }
            });

    /**
     * Looks the missing-texture location up on the atlas at InventoryMenu.f_39692_ each time it is
     * called rather than storing the sprite.
     */
    private static TextureAtlasSprite getMissingSpriteInstance() {
        TextureAtlas blockAtlas = Minecraft.m_91087_().m_91304_().m_119428_(InventoryMenu.f_39692_);
        return blockAtlas.m_118316_(MissingTextureAtlasSprite.m_118071_());
    }

    private static TextureAtlasSprite getSprite(ResourceLocation textureLocation) {
        TextureAtlas blockAtlas = Minecraft.m_91087_().m_91304_().m_119428_(InventoryMenu.f_39692_);
        TextureAtlasSprite sprite = blockAtlas.m_118316_(textureLocation);
        // A sprite counts as absent when the lookup gives null or when its m_245424_() is the same
        // object as that of the missing sprite; either way the missing sprite is returned so quads
        // always get a non-null sprite.
        if (sprite == null || sprite.m_245424_() == getMissingSpriteInstance().m_245424_()) {
            LOGGER.warn("Could not find texture sprite {} on block atlas or it is the missing texture. Using missing texture instance as placeholder.", textureLocation);
            return getMissingSpriteInstance();
        }
        return sprite;
    }

    /**
     * Public lookup used by the render builder; on a cache miss the loader runs loadAndBakeModel
     * on the calling thread.
     */
    public static BakedModel getBakedModel(ResourceLocation objLocation, ResourceLocation textureLocation) {
        try {
            ModelTexturePair key = new ModelTexturePair(objLocation, textureLocation);
            return BAKED_MODEL_CACHE.get(key);
        } catch (ExecutionException e) {
            // The underlying cause is logged when present, since ExecutionException only wraps
            // what went wrong inside the loader.
            LOGGER.error("Failed to retrieve OBJ model {} with texture {} from cache", objLocation, textureLocation, e.getCause() != null ? e.getCause() : e);
            return Minecraft.m_91087_().m_91304_().m_119409_();
        }
    }

    /**
     * Runs in three stages: parse the OBJ lines into position, UV, normal and face lists; choose a
     * texture from the material file or fall back to the given one; then turn each triangle into a
     * quad and wrap them in an ObjBakedModel. Throws IOException only when the resource is missing
     * or reading fails; empty results return the fallback model instead.
     */
    private static BakedModel loadAndBakeModel(ResourceLocation objLocation, ResourceLocation defaultTextureLocation) throws IOException {
        ResourceManager resourceManager = Minecraft.m_91087_().m_91098_();
        Optional<Resource> resourceOptional = resourceManager.m_213713_(objLocation);
        if (resourceOptional.isEmpty()) {
            throw new IOException("OBJ Resource not found: " + objLocation);
        }

        // OBJ indices are 1-based and refer to these lists in file order, so entries are appended
        // exactly as read and never reordered.
        List<org.joml.Vector3f> positions = new ArrayList<>();
        List<org.joml.Vector2f> texCoords = new ArrayList<>();
        List<org.joml.Vector3f> normals = new ArrayList<>();
        List<Face> faces = new ArrayList<>();
        String mtlLibPath = null;
        // Only the last usemtl seen in the whole file is used for texture choice; the value each
        // face stores is the one active when that face was read.
        String lastUseMtl = null;

        // Both the stream and the reader are closed by try-with-resources even when parsing
        // throws.
        try (InputStream inputStream = resourceOptional.get().m_215507_();
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {

            String line;
            int lineNumber = 0;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                line = line.trim();
                // Blank lines and lines starting with # are skipped before splitting; leading and
                // trailing whitespace is trimmed first so indented keywords still match.
                if (line.isEmpty() || line.startsWith("#")) continue;
                // Splitting on runs of whitespace means "v  1 2 3" with doubled spaces still
                // yields four parts.
                String[] parts = line.split("\\s+");

                try {
                    // Unknown keywords such as o, g or s fall to the default case and are ignored;
                    // any exception thrown inside a case (usually a bad number) is caught per line
                    // so one broken line does not abort the file.
                    switch (parts[0]) {
                        case "v":
                            if (parts.length >= 4) {
                                positions.add(new org.joml.Vector3f(Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3])));
                            } else {
                                LOGGER.warn("Invalid vertex line {} in OBJ {}: '{}'. Skipping.", lineNumber, objLocation, line);
                            }
                            break;
                        case "vt":
                            if (parts.length >= 3) {
                                // The V coordinate is flipped with 1 - v, so "vt 0.25 0.75" is
                                // stored as (0.25, 0.25); with only one value, V is set to 0.
                                texCoords.add(new org.joml.Vector2f(Float.parseFloat(parts[1]), 1.0f - Float.parseFloat(parts[2])));
                            } else if (parts.length == 2) {
                                texCoords.add(new org.joml.Vector2f(Float.parseFloat(parts[1]), 0.0f));
                            } else {
                                LOGGER.warn("Invalid texture coordinate line {} in OBJ {}: '{}'. Skipping.", lineNumber, objLocation, line);
                            }
                            break;
                        case "vn":
                            if (parts.length >= 4) {
                                // Normals are normalised as they are read, so "vn 0 2 0" is stored
                                // as (0, 1, 0).
                                normals.add(new org.joml.Vector3f(Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3])).normalize());
                            } else {
                                LOGGER.warn("Invalid normal line {} in OBJ {}: '{}'. Skipping.", lineNumber, objLocation, line);
                            }
                            break;
                        case "f":
                            List<VertexIndex> faceIndices = new ArrayList<>();
                            for (int i = 1; i < parts.length; i++) {
                                // The current list sizes are passed so negative indices resolve
                                // against what has been read so far; "-1" means the most recently
                                // read vertex at this point in the file.
                                VertexIndex vi = parseFaceIndex(parts[i], positions.size(), texCoords.size(), normals.size());
                                if (vi != null) {
                                    faceIndices.add(vi);
                                } else {
                                    LOGGER.warn("Invalid index part '{}' on line {} in OBJ {}. Skipping part.", parts[i], lineNumber, objLocation);
                                }
                            }
                            // Parts that fail to parse are dropped rather than failing the face,
                            // so a four-corner face with one bad part still becomes a triangle
                            // from the other three.
                            if (faceIndices.size() < 3) {
                                LOGGER.warn("Face on line {} in OBJ {} has less than 3 valid vertices ({}), skipping.", lineNumber, objLocation, faceIndices.size());
                                continue;
                            }
                            // Simple triangulation
                            for (int i = 1; i < faceIndices.size() - 1; i++) {
                                // Fan triangulation around the first corner: a face with corners a
                                // b c d gives triangles (a,b,c) and (a,c,d), so an n-corner face
                                // gives n-2 triangles; it matches the source shape only for convex
                                // faces.
                                faces.add(new Face(faceIndices.get(0), faceIndices.get(i), faceIndices.get(i + 1), lastUseMtl));
                            }
                            break;
                        case "mtllib":
                            if (parts.length > 1) {
                                // A later mtllib line replaces an earlier one, and one with no
                                // path clears the value, which then sends texture choice to the
                                // default.
                                mtlLibPath = parts[1];
                            } else {
                                LOGGER.warn("mtllib command on line {} in OBJ {} has no path. Skipping.", lineNumber, objLocation);
                                mtlLibPath = null;
                            }
                            break;
                        case "usemtl":
                            if (parts.length > 1) {
                                lastUseMtl = parts[1];
                            } else {
                                LOGGER.warn("usemtl command on line {} in OBJ {} has no material name. Skipping.", lineNumber, objLocation);
                                lastUseMtl = null;
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // The offending line is logged with its 1-based number and skipped, leaving
                    // the lists as they were before it.
                    LOGGER.warn("Failed to parse line {} in OBJ {}: '{}'. Error: {}", lineNumber, objLocation, line, e.getMessage());
                }
            }
        } catch (IOException e) {
            // IOExceptions are rethrown unchanged; any other exception escaping the per-line
            // handler is wrapped in an IOException so callers deal with one checked type.
            LOGGER.error("IOException while reading OBJ file: {}", objLocation, e);
            throw e;
        } catch (Exception e) {
            LOGGER.error("Unexpected error while parsing OBJ file: {}", objLocation, e);
            throw new IOException("Parsing failed for " + objLocation, e);
        }

        // A file with vertices but no usable faces, or faces but no vertices, gets the fallback
        // model rather than an empty ObjBakedModel.
        if (positions.isEmpty() || faces.isEmpty()) {
            LOGGER.warn("OBJ model {} resulted in zero vertices or faces after parsing.", objLocation);
            return Minecraft.m_91087_().m_91304_().m_119409_();
        }

        ResourceLocation finalTextureLocation = defaultTextureLocation;
        // Material lookup is tried only when both mtllib and usemtl are present; any exception
        // from resolving or loading the material file is logged and the default texture kept.
        if (mtlLibPath != null && lastUseMtl != null) {
            try {
                ResourceLocation mtlLocation = resolveMtlLocation(objLocation, mtlLibPath);
                Map<String, ResourceLocation> materials = MtlLoader.getMaterials(mtlLocation);
                // A missing entry for the material name leaves finalTextureLocation at the default
                // texture.
                ResourceLocation mtlTexture = materials.get(lastUseMtl);
                if (mtlTexture != null) {
                    finalTextureLocation = mtlTexture;
                    LOGGER.debug("Using texture from MTL ({}) for material '{}': {}", mtlLocation, lastUseMtl, finalTextureLocation);
                } else {
                    LOGGER.warn("MTL file {} found and material '{}' referenced by OBJ, but material not found or has no map_Kd. Using default texture {}.", mtlLocation, lastUseMtl, defaultTextureLocation);
                }
            } catch (Exception e) {
                LOGGER.error("Failed to load/process MTL file referenced by {}. Using default texture {}.", objLocation, defaultTextureLocation, e);
            }
        } else if (mtlLibPath != null) {
            LOGGER.warn("MTL file {} referenced by OBJ {} but no 'usemtl' found or 'usemtl' was invalid. Using default texture {}.", mtlLibPath, objLocation, defaultTextureLocation);
        } else {
            LOGGER.debug("No MTL file referenced by OBJ {}. Using default texture {}.", objLocation, defaultTextureLocation);
        }

        // One sprite is resolved for the whole model, so every quad is textured from the same
        // atlas entry.
        TextureAtlasSprite modelSprite = getSprite(finalTextureLocation);
        ImmutableList.Builder<BakedQuad> generalQuadsBuilder = ImmutableList.builder();

        // When the file has no vn lines at all, every vertex goes through the computed face
        // normal.
        boolean hasNormals = !normals.isEmpty();

        // Each stored face is a triangle; a face with any out-of-range position index is skipped
        // whole, without producing a partial quad.
        for (Face face : faces) {
            VertexData[] faceVertices = new VertexData[3];
            org.joml.Vector3f calculatedNormal = null;
            boolean faceValid = true;

            for (int i = 0; i < 3; i++) {
                VertexIndex index = face.getIndices()[i];
                // Indices are checked again here against the final position count, since
                // parseFaceIndex validated against the count at the time the face was read.
                if (index == null || index.vertexIndex < 0 || index.vertexIndex >= positions.size()) {
                    LOGGER.warn("Invalid vertex index found in face, skipping face.");
                    faceValid = false;
                    break;
                }
                org.joml.Vector3f pos = positions.get(index.vertexIndex);

                // A missing or out-of-range UV index gives (0.5, 0.5), the centre of the texture
                // range.
                org.joml.Vector2f uv = (index.texCoordIndex >= 0 && index.texCoordIndex < texCoords.size())
                        ? texCoords.get(index.texCoordIndex) : new org.joml.Vector2f(0.5f, 0.5f);

                org.joml.Vector3f norm = null;
                // Per-vertex normals from the file win; otherwise the face normal is computed once
                // per face on first need and reused for the remaining corners.
                if (hasNormals && index.normalIndex >= 0 && index.normalIndex < normals.size()) {
                    norm = normals.get(index.normalIndex);
                } else {
                    if (calculatedNormal == null) {
                        calculatedNormal = calculateFaceNormal(
                                positions.get(face.getIndices()[0].vertexIndex),
                                positions.get(face.getIndices()[1].vertexIndex),
                                positions.get(face.getIndices()[2].vertexIndex)
                        );
                    }
                    norm = calculatedNormal;
                }

                // Validate normal, provide default if NaN/Inf or zero
                if (norm == null || !Float.isFinite(norm.x()) || !Float.isFinite(norm.y()) || !Float.isFinite(norm.z()) || norm.lengthSquared() < 1e-6f) {
                    // Null, non-finite or near-zero normals (squared length under 1e-6) are
                    // replaced by (0, 1, 0); valid ones are copied before normalising so the
                    // shared entries in the normals list are not changed in place.
                    norm = new org.joml.Vector3f(0, 1, 0); // Default safe normal
                } else {
                    norm = new org.joml.Vector3f(norm).normalize(); // Normalize if valid
                }

                Vector4f defaultColor = new Vector4f(1.0f, 1.0f, 1.0f, 1.0f);
                faceVertices[i] = new VertexData(pos, uv, norm, defaultColor);
            }
            if (!faceValid) continue;

            // Only the first corner's normal decides the quad's Direction, so faces with differing
            // corner normals are classified by corner one alone.
            org.joml.Vector3f representativeNormal = faceVertices[0].normal();
            if (!Float.isFinite(representativeNormal.x()) || !Float.isFinite(representativeNormal.y()) || !Float.isFinite(representativeNormal.z()) || representativeNormal.lengthSquared() < 1e-6f) {
                representativeNormal = new org.joml.Vector3f(0, 1, 0);
            } else if (representativeNormal.lengthSquared() > 1e-6f) {
                representativeNormal = new org.joml.Vector3f(representativeNormal).normalize();
            }

            Direction direction = Direction.m_122372_(representativeNormal.x(), representativeNormal.y(), representativeNormal.z());
            // A triangle is stored in the four-vertex quad layout by repeating the third vertex as
            // the fourth; tint index -1 and shade true are passed for every quad.
            BakedQuad quad = createQuad(faceVertices[0], faceVertices[1], faceVertices[2], faceVertices[2], modelSprite, -1, direction, true);
            generalQuadsBuilder.add(quad);
        }

        ImmutableList<BakedQuad> finalGeneralQuads = generalQuadsBuilder.build();

        if (finalGeneralQuads.isEmpty()) {
            LOGGER.warn("OBJ model {} resulted in zero valid quads after baking.", objLocation);
            return Minecraft.m_91087_().m_91304_().m_119409_();
        }

        // Display transforms are borrowed from the model the block renderer returns for
        // Blocks.f_50069_ in its m_49966_ state, so this model is positioned in item contexts the
        // same way as that block.
        ItemTransforms transforms = Minecraft.m_91087_().m_91289_().m_110907_().m_110893_(Blocks.f_50069_.m_49966_()).m_7442_();

        // All quads go into the general list and the per-direction map is left empty, so no quad
        // is ever returned for a specific side.
        return new ObjBakedModel(
                Maps.newEnumMap(Direction.class),
                finalGeneralQuads,
                modelSprite,
                false,
                true,
                true,
                transforms,
                ItemOverrides.f_111734_
        );
    }

    /**
     * Resolves the material path relative to the OBJ's folder in the same namespace; e.g. OBJ path
     * "models/obj/gun.obj" and mtllib "gun.mtl" give "models/obj/gun.mtl".
     */
    private static ResourceLocation resolveMtlLocation(ResourceLocation objLocation, String mtlPath) {
        String objPath = objLocation.m_135815_();
        int lastSlash = objPath.lastIndexOf('/');
        // With no slash in the OBJ path the folder is empty, and a material path written as
        // "/x.mtl" then has its leading slash removed to give "x.mtl".
        String objDir = lastSlash >= 0 ? objPath.substring(0, lastSlash + 1) : "";
        String fullPath = objDir + mtlPath;
        if (fullPath.startsWith("/")) {
            fullPath = fullPath.substring(1);
        }
        return new ResourceLocation(objLocation.m_135827_(), fullPath);
    }

    /**
     * Zero-based indices after conversion from OBJ's 1-based form; -1 for texture or normal means
     * "absent", and the vertex index is never -1 once parseFaceIndex has returned a non-null
     * value.
     */
    private record VertexIndex(int vertexIndex, int texCoordIndex, int normalIndex) {}
    /**
     * One triangle of a triangulated OBJ face, together with the usemtl name active when its face
     * line was read.
     */
    private record Face(VertexIndex v1, VertexIndex v2, VertexIndex v3, @Nullable String materialName) {
        /**
         * Returns a new array on each call, in the order v1, v2, v3.
         */
        public VertexIndex[] getIndices() {
            return new VertexIndex[]{v1, v2, v3};
        }
        @Nullable
        public String materialName() {
            return materialName;
        }
    }
    /**
     * Everything one corner needs for packing; the colour is always opaque white in this loader.
     */
    private record VertexData(org.joml.Vector3f pos, org.joml.Vector2f uv, org.joml.Vector3f normal, Vector4f color) {}

    /**
     * Parses one "v", "v/vt", "v//vn" or "v/vt/vn" token; returns null when the position is
     * missing, unparseable or out of range, while a bad UV or normal index only falls back to -1.
     */
    private static VertexIndex parseFaceIndex(String facePart, int maxVertex, int maxTexCoord, int maxNormal) {
        String[] indices = facePart.split("/");
        int vIdx = -1, vtIdx = -1, vnIdx = -1;
        try {
            vIdx = Integer.parseInt(indices[0]);
            // Positive indices are shifted down by one, negative ones count back from the end;
            // with 5 positions read, "3" gives 2 and "-1" gives 4, while "0" gives -1 and is
            // rejected below.
            vIdx = (vIdx < 0) ? (maxVertex + vIdx) : (vIdx - 1);

            if (indices.length > 1 && !indices[1].isEmpty()) {
                vtIdx = Integer.parseInt(indices[1]);
                vtIdx = (vtIdx < 0) ? (maxTexCoord + vtIdx) : (vtIdx - 1);
            }

            if (indices.length > 2 && !indices[2].isEmpty()) {
                vnIdx = Integer.parseInt(indices[2]);
                vnIdx = (vnIdx < 0) ? (maxNormal + vnIdx) : (vnIdx - 1);
            }

            // The log shows the index converted back to OBJ's 1-based form so it matches the file.
            if (vIdx < 0 || vIdx >= maxVertex) {
                LOGGER.warn("Invalid vertex index {} in part '{}' (max {}). This face might be skipped or use default vertex 0.", (vIdx + 1), facePart, maxVertex);
                return null;
            }
            // An out-of-range UV or normal reference does not drop the corner; it is reset to -1
            // so baking uses the default UV or a computed normal.
            if (vtIdx != -1 && (vtIdx < 0 || vtIdx >= maxTexCoord)) {
                LOGGER.warn("Invalid texture coordinate index {} in part '{}' (max {}). Using default UV.", (vtIdx + 1), facePart, maxTexCoord);
                vtIdx = -1;
            }
            if (vnIdx != -1 && (vnIdx < 0 || vnIdx >= maxNormal)) {
                LOGGER.warn("Invalid normal index {} in part '{}' (max {}). Using calculated normal.", (vnIdx + 1), facePart, maxNormal);
                vnIdx = -1;
            }
        } catch (NumberFormatException e) {
            LOGGER.warn("Invalid face index format: '{}'. Cannot parse. Skipping part.", facePart, e);
            return null;
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        // For "3//2" the middle part is empty, so the UV stays -1 and only the position and normal
        // are set.
        return new VertexIndex(vIdx, vtIdx, vnIdx);
    }

    /**
     * Returns the unit normal of the triangle from the cross product (p2 - p1) × (p3 - p1), or (0,
     * 1, 0) when that is near zero or not finite; e.g. p1 (0,0,0), p2 (1,0,0), p3 (0,1,0) give
     * (0,0,1), so counter-clockwise corners point along +z.
     */
    private static org.joml.Vector3f calculateFaceNormal(org.joml.Vector3f p1, org.joml.Vector3f p2, org.joml.Vector3f p3) {
        try {
            org.joml.Vector3f u = new org.joml.Vector3f(), v = new org.joml.Vector3f();
            // sub with a destination writes into u and v and leaves the input positions untouched,
            // which matters because they are shared entries of the positions list.
            p2.sub(p1, u);
            p3.sub(p1, v);
            org.joml.Vector3f normal = new org.joml.Vector3f();
            u.cross(v, normal);

            // Check for valid normal before normalizing
            if (normal.lengthSquared() > 1e-8f) {
                // Normalising happens only after the squared-length check (over 1e-8) so collinear
                // or repeated points never divide by zero.
                normal.normalize();
                if (Float.isFinite(normal.x()) && Float.isFinite(normal.y()) && Float.isFinite(normal.z())) {
                    return normal;
                } else {
                    LOGGER.warn("Calculated normal resulted in non-finite values after normalization, falling back to (0, 1, 0)");
                    return new org.joml.Vector3f(0, 1, 0);
                }
            } else {
                LOGGER.warn("Could not calculate valid face normal (collinear points?), falling back to (0, 1, 0)");
                return new org.joml.Vector3f(0, 1, 0);
            }
        } catch (Exception e) {
            LOGGER.warn("Exception calculating face normal, falling back to (0, 1, 0)", e);
            return new org.joml.Vector3f(0, 1, 0);
        }
    }

    /**
     * Builds the packed int array for four vertices in DefaultVertexFormat.f_85811_ and wraps it
     * in a BakedQuad; direction and sprite must be non-null or a NullPointerException is thrown
     * before any packing.
     */
    private static BakedQuad createQuad(VertexData v1, VertexData v2, VertexData v3, VertexData v4,
                                        TextureAtlasSprite sprite, int tintIndex, Direction direction, boolean shade) {
        // Ensure direction is never null
        Objects.requireNonNull(direction, "Quad direction cannot be null");
        Objects.requireNonNull(sprite, "Quad sprite cannot be null");

        // The array holds four consecutive vertices, each m_86017_() ints long; vertex k starts at
        // k times that count.
        int[] vertexData = new int[DefaultVertexFormat.f_85811_.m_86017_() * 4];
        VertexFormat format = DefaultVertexFormat.f_85811_;

        packVertexData(vertexData, 0 * format.m_86017_(), format, v1, sprite);
        packVertexData(vertexData, 1 * format.m_86017_(), format, v2, sprite);
        packVertexData(vertexData, 2 * format.m_86017_(), format, v3, sprite);
        packVertexData(vertexData, 3 * format.m_86017_(), format, v4, sprite);

        return new BakedQuad(vertexData, tintIndex, direction, sprite, shade);
    }

    /**
     * Writes one vertex by walking the format's elements in order and filling a byte buffer of the
     * vertex's byte size, then copying the bytes as ints into target at vertexStartIndex.
     */
    private static void packVertexData(int[] target, int vertexStartIndex, VertexFormat format, VertexData data, TextureAtlasSprite sprite) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(format.m_86020_());
        // The int view created later keeps this byte order, so floats and bytes written here come
        // back in the same layout when read as ints.
        byteBuffer.order(ByteOrder.nativeOrder());

        // Ensure the normal vector is valid (not NaN/Infinity)
        org.joml.Vector3f normal = data.normal();
        // The same validation as during baking is repeated so a vertex reaching this method with a
        // bad normal still packs as (0, 1, 0).
        if (normal == null || !Float.isFinite(normal.x()) || !Float.isFinite(normal.y()) || !Float.isFinite(normal.z()) || normal.lengthSquared() < 1e-6f) {
            // Default safe normal if the provided one is invalid
            normal = new org.joml.Vector3f(0, 1, 0);
        } else if (normal.lengthSquared() > 1e-6f) {
            // Normalize only if it's a valid, non-zero vector
            normal = new org.joml.Vector3f(normal).normalize();
        }

        // Iterate through format elements and write each element's data
        for (VertexFormatElement element : format.m_86023_()) {
            // Elements whose type or count differ from what a branch expects are skipped by
            // advancing the position by their byte size, which keeps every later element at its
            // correct offset.
            VertexFormatElement.Usage usage = element.m_86048_();
            VertexFormatElement.Type type = element.m_86041_();
            int count = element.m_166969_();
            int byteSize = element.m_86050_();

            switch (usage) {
                case POSITION:
                    if (type == VertexFormatElement.Type.FLOAT && count == 3) {
                        byteBuffer.putFloat(data.pos().x());
                        byteBuffer.putFloat(data.pos().y());
                        byteBuffer.putFloat(data.pos().z());
                    } else {
                        byteBuffer.position(byteBuffer.position() + byteSize); // Skip
                    }
                    break;
                case COLOR:
                    // Each colour channel is scaled to 0..255 and cast to a byte, so 1.0 becomes
                    // 255, stored as the byte -1 whose bits read as 255 unsigned.
                    if (type == VertexFormatElement.Type.UBYTE && count == 4) {
                        byteBuffer.put((byte) (data.color().x() * 255));
                        byteBuffer.put((byte) (data.color().y() * 255));
                        byteBuffer.put((byte) (data.color().z() * 255));
                        byteBuffer.put((byte) (data.color().w() * 255));
                    } else {
                        byteBuffer.position(byteBuffer.position() + byteSize); // Skip
                    }
                    break;
                case UV:
                    // UV elements are told apart by m_86049_(): index 0 gets texture coordinates,
                    // index 2 gets zero light values, and any other index is skipped.
                    if (element.m_86049_() == 0) { // Main UV
                        if (type == VertexFormatElement.Type.FLOAT && count == 2) {
                            // The model UV in 0..1 is multiplied by 16 before the sprite maps it,
                            // so a UV of 0.5 is passed as 8.
                            float u = sprite.m_118367_(data.uv().x() * 16.0f);
                            float v = sprite.m_118393_(data.uv().y() * 16.0f);
                            byteBuffer.putFloat(u);
                            byteBuffer.putFloat(v);
                        } else {
                            LOGGER.warn("Unexpected UV format for index 0: type={}, count={}. Skipping UV.", type, count);
                            byteBuffer.position(byteBuffer.position() + byteSize); // Skip gracefully
                        }
                    } else if (element.m_86049_() == 2) { // Light UV
                        // Both light values are written as zero, so any lighting comes from the
                        // packed light given at render time.
                        if ((type == VertexFormatElement.Type.SHORT || type == VertexFormatElement.Type.USHORT) && count == 2) {
                            // Block light (0) and Sky light (0 for baked quads)
                            byteBuffer.putShort((short) 0);
                            byteBuffer.putShort((short) 0);
                        } else if (type == VertexFormatElement.Type.BYTE && count == 2) {
                            // Alternative: Use BYTE if that's expected
                            byteBuffer.put((byte) 0); // Block light (maps to 0.0)
                            byteBuffer.put((byte) 0); // Sky light (maps to 0.0)
                        } else {
                            // Fallback: Skip if format is unexpected
                            byteBuffer.position(byteBuffer.position() + byteSize);
                        }
                    } else {
                        byteBuffer.position(byteBuffer.position() + byteSize); // Skip unknown UV index
                    }
                    break;
                case NORMAL:
                    // Normals are stored as signed bytes scaled by 127 and truncated, so 1.0 gives
                    // 127, -1.0 gives -127 and 0.5 gives 63; the clamp keeps values inside
                    // -128..127.
                    if (type == VertexFormatElement.Type.BYTE && count == 3) {
                        // Convert the valid float normal [-1, 1] to signed byte [-128, 127]
                        // Clamp values to avoid overflow if normal somehow exceeds [-1, 1] after normalization
                        byteBuffer.put((byte) Math.max(-128, Math.min(127, (int) (normal.x() * 127.0f))));
                        byteBuffer.put((byte) Math.max(-128, Math.min(127, (int) (normal.y() * 127.0f))));
                        byteBuffer.put((byte) Math.max(-128, Math.min(127, (int) (normal.z() * 127.0f))));
                    } else {
                        byteBuffer.position(byteBuffer.position() + byteSize); // Skip if format is wrong
                    }
                    break;
                case PADDING:
                    // Padding bytes are written as zeros so the next vertex's bytes line up.
                    for (int p = 0; p < byteSize; p++) {
                        byteBuffer.put((byte) 0);
                    }
                    break;
                default:
                    byteBuffer.position(byteBuffer.position() + byteSize); // Skip unknown usage
                    break;
            }
        }

        // Copy the packed data to the target integer array
        byteBuffer.rewind();
        if (byteBuffer.limit() == format.m_86020_()) {
            // Copies exactly one vertex's worth of ints starting at vertexStartIndex, leaving the
            // other vertices in target untouched.
            byteBuffer.asIntBuffer().get(target, vertexStartIndex, format.m_86017_());
        } else {
            LOGGER.error("ByteBuffer size mismatch! Expected {}, got {}. Cannot copy vertex data for a vertex.", format.m_86020_(), byteBuffer.limit());
            Arrays.fill(target, vertexStartIndex, vertexStartIndex + format.m_86017_(), 0); // Fill with 0 if buffer size is wrong
        }
    }

    /**
     * Drops every baked model and every cached material map, so the next getBakedModel re-reads
     * the OBJ from the current resources.
     */
    public static void clearCache() {
        LOGGER.info("Clearing OBJ BakedModel Cache (Size before: {})...", BAKED_MODEL_CACHE.size());
        BAKED_MODEL_CACHE.invalidateAll();
        MtlLoader.clearCache();
        LOGGER.info("OBJ and MTL Caches cleared.");
    }

    // --- Placeholder MtlLoader ---
    private static class MtlLoader {
        /**
         * Keeps at most 50 material maps and evicts any unused for 20 minutes; each map goes from
         * material name to texture location, and as loaded here every lookup returns an empty map.
         */
        private static final LoadingCache<ResourceLocation, Map<String, ResourceLocation>> MTL_CACHE = CacheBuilder.newBuilder()
                .maximumSize(50)
                .expireAfterAccess(20, TimeUnit.MINUTES)
                .build(new CacheLoader<>() {
                    @Override
                    public @NotNull Map<String, ResourceLocation> load(@NotNull ResourceLocation key) throws Exception {
                        LOGGER.warn("Dummy MtlLoader: Loading {}, returning empty map.", key);
                        return Collections.emptyMap();
                    }
                });

        /**
         * Any failure inside the loader surfaces as ExecutionException, which loadAndBakeModel
         * catches and turns into the default texture.
         */
        public static Map<String, ResourceLocation> getMaterials(ResourceLocation mtlLocation) throws ExecutionException {
            return MTL_CACHE.get(mtlLocation);
        }

        public static void clearCache() {
            MTL_CACHE.invalidateAll();
        }
    }
    // --- End Placeholder MtlLoader ---

    // --- Renderer Builder ---
    public static ObjRendererBuilder prepareRender(PoseStack poseStack, MultiBufferSource buffer) {
        // The builder applies its translate, scale and rotate calls straight to this PoseStack, so
        // the caller's stack changes as soon as those methods run.
        return new ObjRendererBuilder(poseStack, buffer);
    }

    /**
     * Collects settings for one draw; modelLocation must be set before render, and everything else
     * has a default.
     */
    public static class ObjRendererBuilder {
        private final PoseStack poseStack;
        private final MultiBufferSource buffer;
        private ResourceLocation modelLocation;
        private ResourceLocation textureLocationForRenderType;
        /**
         * Defaults to LightTexture.m_109885_(15, 15) and OverlayTexture.f_118083_ when the caller
         * sets neither.
         */
        private int packedLight = LightTexture.m_109885_(15, 15);
        private int overlay = OverlayTexture.f_118083_;
        private float r = 1.0f, g = 1.0f, b = 1.0f, alpha = 1.0f;
        /**
         * Selects the render type in render; it can be set directly or switched on by color when
         * alpha is below 1.
         */
        private boolean transparency = false;

        private ObjRendererBuilder(PoseStack poseStack, MultiBufferSource buffer) {
            this.poseStack = Objects.requireNonNull(poseStack, "PoseStack cannot be null");
            this.buffer = Objects.requireNonNull(buffer, "MultiBufferSource cannot be null");
            this.textureLocationForRenderType = MissingTextureAtlasSprite.m_118071_();
        }

        public ObjRendererBuilder modelLocation(ResourceLocation location) {
            this.modelLocation = Objects.requireNonNull(location, "Model location cannot be null");
            return this;
        }

        /**
         * The location given here is the texture key for getBakedModel and the fallback texture
         * when the OBJ names no usable material; quads always draw from the atlas, not from this
         * texture directly.
         */
        public ObjRendererBuilder renderTypeTexture(ResourceLocation location) {
            this.textureLocationForRenderType = Objects.requireNonNull(location, "Texture location for RenderType cannot be null");
            return this;
        }

        public ObjRendererBuilder packedLight(int light) { this.packedLight = light; return this; }
        public ObjRendererBuilder overlay(int overlay) { this.overlay = overlay; return this; }
        /**
         * Call order matters: color with alpha below 1 turns transparency on, but a later
         * transparency(false) turns it off again; alpha itself is used only for that choice, since
         * render passes r, g and b alone.
         */
        public ObjRendererBuilder color(float r, float g, float b, float alpha) { this.r = r; this.g = g; this.b = b; this.alpha = alpha; if (alpha < 1.0f) this.transparency = true; return this; }
        public ObjRendererBuilder color(float r, float g, float b) { return color(r, g, b, 1.0f); }
        public ObjRendererBuilder transparency(boolean hasTransparency) { this.transparency = hasTransparency; return this; }
        /**
         * Pose changes are applied now, not queued, and render does not undo them, so the caller
         * must restore the stack itself if needed.
         */
        public ObjRendererBuilder translate(double x, double y, double z) { poseStack.m_85837_(x, y, z); return this; }
        public ObjRendererBuilder scale(float x, float y, float z) { poseStack.m_85841_(x, y, z); return this; }
        public ObjRendererBuilder rotate(org.joml.Quaternionf quaternion) { poseStack.m_252781_(quaternion); return this; }
        public ObjRendererBuilder rotate(Axis axis, float angleDegrees) { poseStack.m_252781_(axis.m_252977_(angleDegrees)); return this; }

        /**
         * Fetches or bakes the model, picks a render type from the transparency flag, and draws
         * the model with the current pose, colour, light and overlay.
         */
        public void render() {
            Objects.requireNonNull(this.modelLocation, "Model location must be set before rendering.");
            // Model and texture together form the cache key, so changing either gives a separate
            // baked model.
            BakedModel bakedModel = getBakedModel(this.modelLocation, this.textureLocationForRenderType);

            // Reference comparison against the fallback model means any failed or empty bake draws
            // nothing instead of the fallback geometry.
            if (bakedModel == null || bakedModel == Minecraft.m_91087_().m_91304_().m_119409_()) {
                LOGGER.warn("Failed to get BakedModel for {} with texture {}. Skipping render.", this.modelLocation, this.textureLocationForRenderType);
                return;
            }

            // The m_85836_/m_85849_ pair brackets only the draw call; transforms from the builder
            // happened before it and stay on the stack afterwards.
            poseStack.m_85836_();
            ResourceLocation atlasLocation = InventoryMenu.f_39692_;
            RenderType renderType;

            // Both render types use the same atlas location the sprites are taken from, because
            // the baked quads hold atlas UVs rather than UVs of a standalone texture.
            if (transparency) {
                renderType = RenderType.m_110473_(atlasLocation);
            } else {
                renderType = RenderType.m_110458_(atlasLocation);
            }

            VertexConsumer vertexConsumer = buffer.m_6299_(renderType);
            // The null argument is passed where a block state would go, so the draw does not
            // depend on any block state.
            Minecraft.m_91087_().m_91289_().m_110937_().m_111067_(poseStack.m_85850_(), vertexConsumer, null, bakedModel, r, g, b, packedLight, overlay);
            poseStack.m_85849_();
        }
    }

    /**
     * Immutable BakedModel over prebuilt quad lists; the loader always passes an empty direction
     * map, so all geometry is in generalQuads.
     */
    private static class ObjBakedModel implements BakedModel {
        protected final Map<Direction, List<BakedQuad>> faceQuads;
        protected final List<BakedQuad> generalQuads;
        protected final TextureAtlasSprite modelSprite;
        protected final boolean useAmbientOcclusion;
        protected final boolean isGui3d;
        protected final boolean usesBlockLight;
        protected final ItemTransforms transforms;
        protected final ItemOverrides overrides;

        /**
         * Defensive copies: each direction's list and the general list are copied into immutable
         * lists, and a null direction map becomes an empty list for every Direction; sprite,
         * transforms and overrides must be non-null.
         */
        public ObjBakedModel(Map<Direction, List<BakedQuad>> faceQuads, List<BakedQuad> generalQuads,
                             TextureAtlasSprite modelSprite, boolean useAmbientOcclusion, boolean isGui3d,
                             boolean usesBlockLight, ItemTransforms transforms, ItemOverrides overrides) {
            Map<Direction, List<BakedQuad>> immutableFaceQuads = Maps.newEnumMap(Direction.class);
            if (faceQuads != null) {
                faceQuads.forEach((dir, list) -> immutableFaceQuads.put(dir, ImmutableList.copyOf(list)));
            } else {
                for (Direction dir : Direction.values()) {
                    immutableFaceQuads.put(dir, ImmutableList.of());
                }
            }
            this.faceQuads = immutableFaceQuads;

            this.generalQuads = ImmutableList.copyOf(generalQuads);
            this.modelSprite = Objects.requireNonNull(modelSprite, "Model sprite cannot be null");
            this.useAmbientOcclusion = useAmbientOcclusion;
            this.isGui3d = isGui3d;
            this.usesBlockLight = usesBlockLight;
            this.transforms = Objects.requireNonNull(transforms, "ItemTransforms cannot be null");
            this.overrides = Objects.requireNonNull(overrides, "ItemOverrides cannot be null");
        }

        /**
         * A null side returns all general quads; a given side returns its own list, or an empty
         * list when the map has no entry for it.
         */
        @Override
        public @NotNull List<BakedQuad> m_213637_(@Nullable BlockState state, @Nullable Direction side, @NotNull RandomSource rand) {
            if (side == null) {
                return this.generalQuads;
            }
            return this.faceQuads.getOrDefault(side, ImmutableList.of());
        }

        /**
         * These getters return the flags fixed at construction; loadAndBakeModel passes false,
         * true and true for them in that order.
         */
        @Override public boolean m_7541_() { return this.useAmbientOcclusion; }
        @Override public boolean m_7539_() { return this.isGui3d; }
        @Override public boolean m_7547_() { return this.usesBlockLight; }
        /**
         * Always false, independent of the constructor arguments.
         */
        @Override public boolean m_7521_() { return false; }
        @Override public @NotNull TextureAtlasSprite m_6160_() { return this.modelSprite; }
        @Override public @NotNull ItemTransforms m_7442_() { return this.transforms; }
        @Override public @NotNull ItemOverrides m_7343_() { return this.overrides; }
    }
}
