package calderia.loli.launcher.backend.modpack;

/**
 * One file of the modpack, its path relative to the game folder.
 */
public record ModpackFile(String relativePath, String downloadUrl, String sha256, long size) {
}
