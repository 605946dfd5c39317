package calderia.loli.launcher.backend.auth;

/**
 * Whether an account may launch the game and, when it may not, why.
 */
public record LaunchAccessDecision(boolean allowed, Reason reason) {
    public enum Reason {
        NO_ACCOUNT,
        NOT_LINKED,
        DISCORD_ROLE_MISSING,
        JOIN_NOT_ALLOWED
    }
}
