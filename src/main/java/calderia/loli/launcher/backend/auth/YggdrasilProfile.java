package calderia.loli.launcher.backend.auth;

/**
 * The game profile the Yggdrasil session plays as: id is the uuid, name the in-game name.
 */
public record YggdrasilProfile(String id, String name) {
}
