package calderia.loli.launcher.backend.runtime;

/**
 * The Java runtime bundle the backend currently hands out.
 */
public record RuntimeManifest(String version, String downloadUrl, String sha256, long size) {
}
