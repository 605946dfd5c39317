package calderia.loli.launcher.backend.auth;

/**
 * The backend's user as /auth/me and the exchanges describe it.
 */
public record LauncherUser(String id,
                           String email,
                           String username,
                           boolean canChangeUsernameOnce,
                           String discordId,
                           String discordUsername,
                           String discordGlobalName,
                           String discordAvatar,
                           String role,
                           String status,
                           boolean discordHasRequiredRole,
                           boolean canJoin) {
}
