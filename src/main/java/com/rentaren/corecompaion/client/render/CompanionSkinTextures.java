/*
 * Resolves the texture identifier for a companion skin named in the config. The requested name is
 * cut to its last path segment and looked up in the Fabric config directory, first exactly and
 * then ignoring case. A file found there is read into a dynamic texture and registered with the
 * client texture manager under an id derived from its name. That texture is cached by
 * last-modified time and size, so it is reloaded only when the file changes. When no file exists
 * or loading fails, the name is looked up among the bundled textures, and unknown names fall back
 * to the default texture.
 */
package com.rentaren.corecompaion.client.render;

import com.rentaren.corecompaion.CoreCompaionMod;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public final class CompanionSkinTextures {
    /**
     * Returned when the config is unavailable, the name is blank, or a name matches neither a file
     * nor a bundled entry.
     */
    private static final class_2960 DEFAULT_TEXTURE = class_2960.method_60655("core_compaion", "textures/entity/companion.png");
    /**
     * Keys are lowercase file names; skinf.png and skinm.png point at the same resources as
     * skin_f.png and skin_m.png.
     */
    private static final Map<String, class_2960> BUNDLED_TEXTURES = Map.ofEntries(
            Map.entry("skin_f.png", class_2960.method_60655("core_compaion", "textures/entity/skin_f.png")),
            Map.entry("skin_f2.png", class_2960.method_60655("core_compaion", "textures/entity/skin_f2.png")),
            Map.entry("skin_f3.png", class_2960.method_60655("core_compaion", "textures/entity/skin_f3.png")),
            Map.entry("skin_f4.png", class_2960.method_60655("core_compaion", "textures/entity/skin_f4.png")),
            Map.entry("skin_f5.png", class_2960.method_60655("core_compaion", "textures/entity/skin_f5.png")),
            Map.entry("skin_f6.png", class_2960.method_60655("core_compaion", "textures/entity/skin_f6.png")),
            Map.entry("skin_f7.png", class_2960.method_60655("core_compaion", "textures/entity/skin_f7.png")),
            Map.entry("skin_f8.png", class_2960.method_60655("core_compaion", "textures/entity/skin_f8.png")),
            Map.entry("skin_f9.png", class_2960.method_60655("core_compaion", "textures/entity/skin_f9.png")),
            Map.entry("skin_f10.png", class_2960.method_60655("core_compaion", "textures/entity/skin_f10.png")),
            Map.entry("skin_m.png", class_2960.method_60655("core_compaion", "textures/entity/skin_m.png")),
            Map.entry("skin_m2.png", class_2960.method_60655("core_compaion", "textures/entity/skin_m2.png")),
            Map.entry("skin_m3.png", class_2960.method_60655("core_compaion", "textures/entity/skin_m3.png")),
            Map.entry("skin_m4.png", class_2960.method_60655("core_compaion", "textures/entity/skin_m4.png")),
            Map.entry("skin_m5.png", class_2960.method_60655("core_compaion", "textures/entity/skin_m5.png")),
            Map.entry("skin_m6.png", class_2960.method_60655("core_compaion", "textures/entity/skin_m6.png")),
            Map.entry("skin_m7.png", class_2960.method_60655("core_compaion", "textures/entity/skin_m7.png")),
            Map.entry("skin_m8.png", class_2960.method_60655("core_compaion", "textures/entity/skin_m8.png")),
            Map.entry("skin_m9.png", class_2960.method_60655("core_compaion", "textures/entity/skin_m9.png")),
            Map.entry("skin_m10.png", class_2960.method_60655("core_compaion", "textures/entity/skin_m10.png")),
            Map.entry("skinf.png", class_2960.method_60655("core_compaion", "textures/entity/skin_f.png")),
            Map.entry("skinm.png", class_2960.method_60655("core_compaion", "textures/entity/skin_m.png")));
    /**
     * Keyed by the lowercased file name, so requests differing only in case share one entry.
     */
    private static final Map<String, CachedSkin> CACHED_TEXTURES = new ConcurrentHashMap<>();
    /**
     * Holds only the most recent failing name, so a file that keeps failing logs once, while two
     * files failing in turn log on every attempt.
     */
    private static String lastWarnedFile = "";

    private CompanionSkinTextures() {
    }

    public static class_2960 currentTexture() {
        // Before the config is loaded there is no name to look up.
        if (CoreCompaionMod.config() == null) {
            return DEFAULT_TEXTURE;
        }

        return textureFor(CoreCompaionMod.config().companionSkinFileName());
    }

    public static class_2960 textureFor(String requestedFileName) {
        String fileName = normalizeFileName(requestedFileName);

        if (fileName == null || fileName.isBlank()) {
            return DEFAULT_TEXTURE;
        }

        Path path = skinPath(fileName);

        // A name with no file in the config directory, such as "skin_m3.png", resolves straight to
        // the bundled map.
        if (!Files.isRegularFile(path)) {
            return bundledTexture(fileName);
        }

        try {
            long lastModified = Files.getLastModifiedTime(path).toMillis();
            long size = Files.size(path);
            CachedSkin cached = CACHED_TEXTURES.get(fileName.toLowerCase(Locale.ROOT));

            // Both modification time and size must match; a change to either reloads the image.
            if (cached != null && lastModified == cached.lastModified() && size == cached.size()) {
                return cached.texture();
            }

            // The id depends only on the name, so a reload of a changed file reuses the same id.
            class_2960 textureId = textureId(fileName);

            try (InputStream stream = Files.newInputStream(path)) {
                class_1011 image = class_1011.method_4309(stream);
                class_1043 texture = new class_1043(() -> "CoreCompanion " + fileName, image);
                // The texture already registered under this id is released before the new one is
                // registered, so a reload replaces the earlier texture.
                class_310.method_1551().method_1531().method_4615(textureId);
                class_310.method_1551().method_1531().method_4616(textureId, texture);
            }

            // The cache is updated only after the texture was registered, so a failed load leaves
            // no entry and is retried on the next call.
            CACHED_TEXTURES.put(fileName.toLowerCase(Locale.ROOT), new CachedSkin(lastModified, size, textureId));
            return textureId;
        } catch (Exception error) {
            if (!fileName.equals(lastWarnedFile)) {
                lastWarnedFile = fileName;
                CoreCompaionMod.LOGGER.warn("Could not load companion skin {}.", path, error);
            }

            return bundledTexture(fileName);
        }
    }

    private static Path skinPath(String fileName) {
        Path configDir = FabricLoader.getInstance().getConfigDir();
        Path exactPath = configDir.resolve(fileName).normalize();
        if (Files.isRegularFile(exactPath)) {
            return exactPath;
        }

        // Fall back to a case-insensitive match in the config directory.
        try (Stream<Path> entries = Files.list(configDir)) {
            // Takes the first match in directory-listing order; if the listing fails or nothing
            // matches, the exact path is returned and the caller then finds it is not a regular
            // file.
            return entries
                    .filter(path -> path.getFileName().toString().equalsIgnoreCase(fileName))
                    .findFirst()
                    .map(Path::normalize)
                    .orElse(exactPath);
        } catch (Exception ignored) {
            return exactPath;
        }
    }

    private static class_2960 bundledTexture(String fileName) {
        return BUNDLED_TEXTURES.getOrDefault(fileName.toLowerCase(Locale.ROOT), DEFAULT_TEXTURE);
    }

    private static class_2960 textureId(String fileName) {
        // "My Skin.PNG" becomes "my_skin.png", then "my_skin", giving
        // core_compaion:dynamic/my_skin.
        String safe = fileName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        int dot = safe.lastIndexOf('.');
        // A dot at index 0 is kept, so a name like ".png" keeps its whole text.
        if (dot > 0) {
            safe = safe.substring(0, dot);
        }

        return class_2960.method_60655("core_compaion", "dynamic/" + safe);
    }

    /**
     * Never returns null; blank input gives "", which textureFor maps to the default texture.
     */
    private static String normalizeFileName(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return "";
        }

        // Backslashes become slashes so both separator styles are stripped: "skins\skin_f.png"
        // becomes "skin_f.png", while "skins/" becomes "" and so the default texture.
        String normalized = fileName.trim().replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        if (slash >= 0) {
            normalized = normalized.substring(slash + 1);
        }

        return normalized;
    }

    private record CachedSkin(long lastModified, long size, class_2960 texture) {
    }
}
