package calderia.loli.launcher.update.modpack;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

import calderia.loli.launcher.settings.LauncherSettings;

/**
 * Paths, roots and hashes of the files the modpack sync manages inside the game folder.
 */
final class ModpackFileSupport {
    private ModpackFileSupport() {
    }

    /**
     * Forward slashes, with no leading "/" or "./" and no trailing "/": "./mods\\a.jar" becomes
     * "mods/a.jar".
     */
    static String normalizeRelativePath(String relativePath) {
        String path = relativePath.replace('\\', '/');
        while (path.startsWith("/") || path.startsWith("./")) {
            path = path.startsWith("/") ? path.substring(1) : path.substring(2);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    static File resolveManagedFile(String relativePath) {
        return new File(LauncherSettings.gameDirectory(), normalizeRelativePath(relativePath));
    }

    /**
     * True when the path is one of the roots or lies below one.
     */
    static boolean isWithinManagedRoots(String relativePath, List<String> roots) {
        String path = normalizeRelativePath(relativePath);
        for (String root : roots) {
            String normalizedRoot = normalizeRelativePath(root);
            if (path.equals(normalizedRoot) || path.startsWith(normalizedRoot + "/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes the folder and then each parent while they are empty, stopping at the game folder,
     * which always stays.
     */
    static void pruneEmptyParents(File folder) {
        Path gameDirectory = LauncherSettings.gameDirectory().toPath().toAbsolutePath().normalize();
        File current = folder;
        while (current != null) {
            Path path = current.toPath().toAbsolutePath().normalize();
            String[] children = current.list();
            if (path.equals(gameDirectory) || !path.startsWith(gameDirectory) || children == null || children.length > 0) {
                return;
            }
            if (!current.delete()) {
                return;
            }
            current = current.getParentFile();
        }
    }

    /**
     * The file's SHA-256 as lower-case hex.
     */
    static String calculateSha256(Path file) throws IOException {
        try (InputStream input = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 is not available.", ex);
        }
    }
}
