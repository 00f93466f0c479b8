/*
 * Extracts the native Bullet physics library for the running platform from a classpath resource to
 * a directory on disk, then loads it through jme3's NativeLibraryLoader. unpackAndLoadNativeBullet
 * drives the whole path. It picks the library file name from the platform and asks the two private
 * mapping helpers for the OS and architecture folder names that form the resource path. It copies
 * the resource only when no file exists yet at the target, then hands the base directory, build
 * type and flavor to the loader. Each failure after the platform check is logged and returned as
 * false; an unlisted platform throws instead.
 */
package net.seltera.xbullet.natives;

import com.jme3.system.JmeSystem;
import com.jme3.system.NativeLibraryLoader;
import com.jme3.system.Platform;
import jme3utilities.MyString;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class NativeLibraryUnpacker {
    private static final Log logger = LogFactory.getLog(NativeLibraryUnpacker.class);

    /**
     * Holds only static members; the private constructor keeps the class from being instantiated.
     */
    private NativeLibraryUnpacker() {
    }

    /**
     * Maps a platform to the OS folder name inside the bulletjme_natives resource tree, with both
     * Android platforms sharing the Linux folder; any other platform is logged and yields null,
     * which the caller treats as failure.
     */
    private static String getOsSubDirInJar(Platform platform) {
        switch (platform) {
            case Windows32:
            case Windows64:
            case Windows_ARM32:
            case Windows_ARM64:
                return "Windows";
            case Linux32:
            case Linux64:
            case Linux_ARM32:
            case Linux_ARM64:
            case Android_ARM7:
            case Android_ARM8:
                return "Linux";
            case MacOSX32:
            case MacOSX64:
            case MacOSX_ARM64:
                return "MacOS";
            default:
                logger.warn("Unsupported JME platform for determining OS sub-directory in JAR: " + platform);
                return null;
        }
    }

    /**
     * Maps a platform to the architecture folder name: 32-bit x86 platforms share x86, 64-bit x86
     * share x64, and Android ARM7/ARM8 reuse arm32/arm64 alongside Linux ARM; unmapped platforms
     * return null.
     */
    private static String getArchSubDirInJar(Platform platform) {
        switch (platform) {
            case Windows32:
                return "x86";
            case Windows64:
                return "x64";

            case Linux32:
                return "x86";
            case Linux64:
                return "x64";
            case Linux_ARM32:
                return "arm32";
            case Linux_ARM64:
                return "arm64";
            case Android_ARM7:
                return "arm32";
            case Android_ARM8:
                return "arm64";

            case MacOSX32:
                return "x86";
            case MacOSX64:
                return "x64";
            case MacOSX_ARM64:
                return "arm64";
            default:
                logger.warn("Unsupported JME platform for determining Arch sub-directory in JAR, or mapping not defined: " + platform);
                return null;
        }
    }

    /**
     * Returns true only when the loader reports success; the file is extracted at most once per
     * target path, so later calls with the same arguments reuse what is already on disk.
     */
    public static boolean unpackAndLoadNativeBullet(Path baseUnpackDirectory, String buildType, String flavor) {
        // These checks run only when assertions are enabled with -ea; otherwise any buildType or
        // flavor passes through and shapes the target path as given.
        assert buildType != null && (buildType.equals("Debug") || buildType.equals("Release")) : "Invalid buildType: " + buildType;
        assert flavor != null && (flavor.equals("Sp") || flavor.equals("SpMt") || flavor.equals(" ") || flavor.equals("SpQuickprof") || flavor.equals("Dp") || flavor.equals("DpMt")) : "Invalid flavor: " + flavor;

        Platform platform = JmeSystem.getPlatform();

        String originalLibName;
        // Only these six platforms get a library name; any other platform throws a
        // RuntimeException rather than returning false, so callers must be ready for either
        // outcome.
        switch (platform) {
            case Windows64:
                originalLibName = "bulletjme.dll";
                break;
            case Linux64:
            case Linux_ARM64:
                originalLibName = "libbulletjme.so";
                break;
            case MacOSX64:
            case MacOSX_ARM64:
                originalLibName = "libbulletjme.dylib";
                break;
            default:
                logger.error("JmeSystem.getPlatform() returned an unexpected platform: " + platform);
                throw new RuntimeException("Unexpected platform from JmeSystem.getPlatform(): " + platform);
        }
        final String libFileNameInJar = originalLibName;

        String osJarSubDir = getOsSubDirInJar(platform);
        String archJarSubDir = getArchSubDirInJar(platform);

        // Guards against a null from either helper, which would otherwise put the text null into
        // the resource path.
        if (osJarSubDir == null || archJarSubDir == null) {
            logger.error(String.format("Could not determine JAR subdirectories for JME platform %s. Calculated OS-Dir: '%s', Arch-Dir: '%s'.", platform, osJarSubDir, archJarSubDir));
            return false;
        }

        // For Linux64 this yields /bulletjme_natives/Linux/x64/libbulletjme.so; the leading slash
        // makes getResourceAsStream resolve from the classpath root instead of this class's
        // package.
        final String resourcePathInJar = "/bulletjme_natives/" + osJarSubDir + "/" + archJarSubDir + "/" + libFileNameInJar;

        // Each folder name has only its first character lowered: with Linux64, Release and Sp the
        // target becomes base/linux64/release/sp/libbulletjme.so, built from the same platform,
        // build type and flavor values that the loader call later receives.
        String platformSubDir = MyString.firstToLower(platform.toString());
        String buildTypeSubDir = MyString.firstToLower(buildType);
        String flavorSubDir = MyString.firstToLower(flavor);

        Path targetDirectoryForUnpack = baseUnpackDirectory.resolve(platformSubDir).resolve(buildTypeSubDir).resolve(flavorSubDir);
        final Path targetFile = targetDirectoryForUnpack.resolve(originalLibName);

        logger.debug("Target native library path (for unpacking and JME Loader): " + targetFile.toAbsolutePath());
        logger.debug("JAR resource path to find: " + resourcePathInJar);
        logger.debug("Filename inside JAR: " + libFileNameInJar);

        // Records whether this call extracted the file, used only so the load-failure message can
        // say which case occurred.
        boolean unpackedNow = false;
        // An existing file is reused as is; extraction happens only when nothing is at the target
        // path.
        if (!Files.exists(targetFile)) {
            logger.debug("Native library " + targetFile.getFileName() + " does not exist. Attempting to unpack from JAR.");
            logger.debug("JAR resource path: " + resourcePathInJar);

            // Try-with-resources closes the stream on every exit, including the early return when
            // the resource is missing.
            try (InputStream is = NativeLibraryUnpacker.class.getResourceAsStream(resourcePathInJar)) {
                if (is == null) {
                    logger.error(String.format("Native library %s not found in JAR at path %s. Cannot unpack.", libFileNameInJar, resourcePathInJar));
                    logger.warn(String.format("Ensure the JAR contains the native library at the expected path for platform %s (OS: %s, Arch: %s, Filename: %s).",
                        platform, osJarSubDir, archJarSubDir, libFileNameInJar));
                    return false;
                }

                // createDirectories makes any missing parents and succeeds if the directory
                // already exists; REPLACE_EXISTING lets the copy succeed even if a file appeared
                // at the target after the existence check.
                Files.createDirectories(targetDirectoryForUnpack);
                Files.copy(is, targetFile, StandardCopyOption.REPLACE_EXISTING);
                logger.debug("Successfully unpacked native library to " + targetFile.toAbsolutePath());
                unpackedNow = true;

            } catch (IOException e) {
                logger.error("Failed to unpack native library " + libFileNameInJar + " from " + resourcePathInJar + " to " + targetFile.toAbsolutePath(), e);
                return false;
            } catch (SecurityException e) {
                logger.error("Security manager prevents creating directories or writing file for " + targetFile.toAbsolutePath(), e);
                return false;
            }
        } else {
            logger.debug("Native library " + targetFile.getFileName() + " already exists at " + targetFile.toAbsolutePath() + ". Skipping unpack.");
        }

        logger.debug(String.format("Attempting to load native library using JME's NativeLibraryLoader with: dist=false, directory=%s, buildType=%s, flavor=%s",
                                  baseUnpackDirectory.toAbsolutePath(), buildType, flavor));
        try {
            // The loader receives the base directory rather than targetFile, plus dist=false,
            // buildType and flavor; both a false result and a thrown error end up as a false
            // return here.
            boolean jmeLoadSuccess = NativeLibraryLoader.loadLibbulletjme(false, baseUnpackDirectory.toFile(), buildType, flavor);

            if (jmeLoadSuccess) {
                logger.debug("JME's NativeLibraryLoader reported SUCCESS for: " + originalLibName);
                return true;
            } else {
                logger.error("JME's NativeLibraryLoader FAILED to load: " + originalLibName + (unpackedNow ? " (after unpacking it)" : " (it was pre-existing or unpacking was skipped)"));
                logger.warn("Check previous SEVERE logs from com.jme3.system.NativeLibraryLoader for details.");
                return false;
            }
        } catch (UnsatisfiedLinkError e) {
            // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch; the
            // JVM raises it when a native file cannot be linked.
            logger.error("UnsatisfiedLinkError when calling JME's NativeLibraryLoader for " + targetFile.toAbsolutePath(), e);
            logger.warn("java.library.path = " + System.getProperty("java.library.path"));
            logger.warn("Ensure the library at " + targetFile.toAbsolutePath() + " is compatible with the current JVM and its dependencies are met.");
            return false;
        }
        catch (Exception e) {
            // Any other exception from the loader is logged and reported as false instead of
            // propagating to the caller.
            logger.error("Unexpected exception when calling JME's NativeLibraryLoader for " + targetFile.toAbsolutePath(), e);
            return false;
        }
    }
}
