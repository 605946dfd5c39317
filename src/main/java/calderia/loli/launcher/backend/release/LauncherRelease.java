package calderia.loli.launcher.backend.release;

/**
 * The launcher build the backend currently hands out.
 */
public record LauncherRelease(String version, String downloadUrl, String sha256, long size) {
}
