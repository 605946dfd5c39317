package calderia.loli.launcher.backend.skin;

/**
 * A skin stored on the backend for the signed-in user; at most one is active.
 */
public record RemoteSkin(String id, String name, boolean slim, String url, boolean active) {
}
