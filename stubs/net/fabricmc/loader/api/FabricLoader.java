// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader: game and config directories.
// Directories come from the system properties corecompaion.gameDir (default "run") and
// corecompaion.configDir (default "run/config"); both are created if missing.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return Instance.INSTANCE;
    }

    Path getGameDir();

    Path getConfigDir();

    final class Instance implements FabricLoader {
        private static final Instance INSTANCE = new Instance();

        private Instance() {
        }

        @Override
        public Path getGameDir() {
            return dir("corecompaion.gameDir", "run");
        }

        @Override
        public Path getConfigDir() {
            return dir("corecompaion.configDir", "run/config");
        }

        private static Path dir(String property, String fallback) {
            Path path = Path.of(System.getProperty(property, fallback)).toAbsolutePath().normalize();
            try {
                return Files.createDirectories(path);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
