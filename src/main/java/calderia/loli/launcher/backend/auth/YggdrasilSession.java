package calderia.loli.launcher.backend.auth;

/**
 * The game session the backend's Yggdrasil server issued along with the launcher login.
 */
public record YggdrasilSession(String accessToken, String clientToken, YggdrasilProfile selectedProfile) {
}
