package calderia.loli.launcher.update.modpack;

/**
 * One progress report of the modpack sync: what it is doing and how many bytes of the manifest
 * are done.
 */
public record ModpackProgress(String message, long completedBytes, long totalBytes) {
    public static ModpackProgress of(String message, long completedBytes, long totalBytes) {
        return new ModpackProgress(message, completedBytes, totalBytes);
    }
}
