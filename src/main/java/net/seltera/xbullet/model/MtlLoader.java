/*
 * Maps each material name in an MTL resource to a texture ResourceLocation, with one cached result
 * per MTL location. getMaterials asks a Guava LoadingCache, whose loader runs loadMtlFile; that
 * method reads the resource line by line, remembers the latest newmtl name and records each
 * following map_Kd path after resolveTextureLocation turns it into a location in the same
 * namespace. Load failures are logged and replaced by an empty map, which the cache keeps like any
 * real result until the entry expires or clearCache empties the cache.
 */
package net.seltera.xbullet.model;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MtlLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(MtlLoader.class);

    // Cache für geladene MTL-Dateien (Maximale Größe und Ablaufzeit sinnvoll setzen)
    private static final LoadingCache<ResourceLocation, Map<String, ResourceLocation>> MTL_CACHE = CacheBuilder.newBuilder()
            .maximumSize(100) // Maximale Anzahl von MTL-Dateien im Cache
            .expireAfterAccess(15, TimeUnit.MINUTES) // Entferne Einträge, die 15 Minuten lang nicht mehr verwendet wurden
            .build(new CacheLoader<>() {
                // Catches every Exception so the cache never sees a failed load; the empty map
                // returned instead is cached, so a missing or broken file keeps giving an empty
                // map without being read again.
                @Override
                public @NotNull Map<String, ResourceLocation> load(@NotNull ResourceLocation key) throws Exception {
                    try {
                        LOGGER.debug("Loading MTL file: {}", key);
                        long startTime = System.nanoTime();
                        Map<String, ResourceLocation> materials = loadMtlFile(key);
                        long endTime = System.nanoTime();
                        // Nanoseconds are divided by 1_000_000.0 to give fractional milliseconds,
                        // e.g. 2,500,000 ns is logged as 2.5.
                        LOGGER.debug("Finished loading {} in {} ms", key, (endTime - startTime) / 1_000_000.0);
                        return materials;
                    } catch (Exception e) {
                        LOGGER.error("Failed to load MTL file {} during cache load", key, e);
                        return new HashMap<>();
                    }
                }
            });

    /**
     * A null location throws NullPointerException before the cache is touched, and that exception
     * is not caught here; the empty map returned from the ExecutionException branch is not stored
     * in the cache.
     */
    public static Map<String, ResourceLocation> getMaterials(ResourceLocation mtlLocation) {
        try {
            return MTL_CACHE.get(Objects.requireNonNull(mtlLocation, "MTL location cannot be null"));
        } catch (ExecutionException e) {
            // Logs the wrapped cause when there is one, so the stack trace points at the original
            // failure.
            LOGGER.error("Failed to retrieve MTL file {} from cache", mtlLocation, e.getCause() != null ? e.getCause() : e);
            return new HashMap<>();
        }
    }

    private static Map<String, ResourceLocation> loadMtlFile(ResourceLocation mtlLocation) throws IOException {
        ResourceManager resourceManager = Minecraft.m_91087_().m_91098_();

        Optional<Resource> resourceOptional = resourceManager.m_213713_(mtlLocation);
        // Throws so the cache loader logs the failure and caches an empty map.
        if (resourceOptional.isEmpty()) {
            throw new IOException("MTL Resource not found: " + mtlLocation);
        }

        Map<String, ResourceLocation> materials = new HashMap<>();
        // Stays null until a newmtl line with a name is seen; map_Kd lines before that are
        // skipped.
        String currentMaterialName = null;

        try (InputStream inputStream = resourceOptional.get().m_215507_();
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {

            String line;
            int lineNumber = 0;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                line = line.trim();
                // Trimming first means indented blank lines and comments are skipped too.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }

                // After the trim the line is non-empty, so parts[0] always exists; only parts[1]
                // is used later and any further tokens are ignored.
                String[] parts = line.split("\\s+");
                try {
                    // Keywords other than newmtl and map_Kd fall through and are ignored.
                    switch (parts[0]) {
                        case "newmtl":
                            if (parts.length > 1) {
                                currentMaterialName = parts[1];
                            } else {
                                LOGGER.warn("newmtl command on line {} in MTL {} has no material name. Skipping.", lineNumber, mtlLocation);
                                // Resetting to null keeps later map_Kd lines from being attached
                                // to the previous material.
                                currentMaterialName = null;
                            }
                            break;
                        case "map_Kd":
                            if (currentMaterialName != null && parts.length > 1) {
                                String texturePath = parts[1];
                                ResourceLocation textureLocation = resolveTextureLocation(mtlLocation, texturePath);
                                // A repeated map_Kd for the same material, or a repeated material
                                // name, overwrites the earlier entry, so the last one wins.
                                materials.put(currentMaterialName, textureLocation);
                            } else if (currentMaterialName == null) {
                                LOGGER.warn("map_Kd command on line {} in MTL {} found without a preceding newmtl. Skipping.", lineNumber, mtlLocation);
                            } else {
                                LOGGER.warn("map_Kd command on line {} in MTL {} has no texture path. Skipping.", lineNumber, mtlLocation);
                            }
                            break;
                    }
                } catch (Exception e) {
                    // A failure on one line is logged and reading continues with the next line.
                    LOGGER.warn("Failed to parse line {} in MTL {}: '{}'. Error: {}", lineNumber, mtlLocation, line, e.getMessage());
                }
            }
        } catch (IOException e) {
            LOGGER.error("IOException while reading MTL file: {}", mtlLocation, e);
            throw e;
        } catch (Exception e) {
            LOGGER.error("Unexpected error while parsing MTL file: {}", mtlLocation, e);
            // Wraps any other failure so the caller only has to handle IOException.
            throw new IOException("Parsing failed for " + mtlLocation, e);
        }

        // An empty map is still returned and cached; only the warning marks it.
        if (materials.isEmpty()) {
            LOGGER.warn("MTL file {} resulted in zero texture definitions.", mtlLocation);
        }

        return materials;
    }

    /**
     * Example: MTL path "models/car/car.mtl" with texture "body" gives "models/car/body", then
     * "textures/models/car/body", then "textures/models/car/body.png"; "wheel.jpg" keeps its own
     * extension.
     */
    private static ResourceLocation resolveTextureLocation(ResourceLocation mtlLocation, String texturePath) {
        String mtlPath = mtlLocation.m_135815_();
        int lastSlash = mtlPath.lastIndexOf('/');
        // With no slash the MTL sits at the namespace root and the texture path is used unchanged.
        String mtlDir = (lastSlash >= 0) ? mtlPath.substring(0, lastSlash + 1) : "";

        String fullPath = mtlDir + texturePath;
        // A leading slash can only remain when the directory is empty and the texture path itself
        // starts with "/".
        if (fullPath.startsWith("/")) {
            fullPath = fullPath.substring(1);
        }

        if (!fullPath.startsWith("textures/")) {
            fullPath = "textures/" + fullPath;
        }

        // The dot test checks the whole path, so a dot in a directory name also prevents ".png"
        // from being appended.
        if (!fullPath.endsWith(".png") && !fullPath.contains(".")) {
            fullPath += ".png";
        }

        return new ResourceLocation(mtlLocation.m_135827_(), fullPath);
    }

    /**
     * After this call the next getMaterials for any location reads its file again.
     */
    public static void clearCache() {
        LOGGER.info("Clearing MTL Cache (Size before: {})...", MTL_CACHE.size());
        MTL_CACHE.invalidateAll();
        LOGGER.info("MTL Cache cleared.");
    }
}
