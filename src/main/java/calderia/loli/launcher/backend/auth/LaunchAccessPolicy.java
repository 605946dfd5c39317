/*
 * Turns an account's stored launcher properties into a launch decision. The checks run in a fixed
 * order, and the reason reported is the first one that fails.
 */
package calderia.loli.launcher.backend.auth;

import calderia.loli.minecraft.auth.Account;

/**
 * Decides from an account's stored launcher properties whether it may launch.
 */
public final class LaunchAccessPolicy {
    private LaunchAccessPolicy() {
    }

    public static LaunchAccessDecision evaluate(Account account) {
        if (account == null) {
            return denied(LaunchAccessDecision.Reason.NO_ACCOUNT);
        }
        String webToken = BackendAccountProperties.accountProperty(account, "webToken");
        // To count as linked, an account must be marked managed and hold a non-blank web token.
        if (!BackendAccountProperties.isLauncherManaged(account) || webToken == null || webToken.isBlank()) {
            return denied(LaunchAccessDecision.Reason.NOT_LINKED);
        }
        // A missing role entry parses as false and denies.
        if (!Boolean.parseBoolean(BackendAccountProperties.accountProperty(account, "discordHasRequiredRole"))) {
            return denied(LaunchAccessDecision.Reason.DISCORD_ROLE_MISSING);
        }
        // Unlike the role check, only an explicit "false" denies here; an account with no canJoin
        // entry is allowed to launch.
        if ("false".equals(BackendAccountProperties.accountProperty(account, "canJoin"))) {
            return denied(LaunchAccessDecision.Reason.JOIN_NOT_ALLOWED);
        }
        return new LaunchAccessDecision(true, null);
    }

    private static LaunchAccessDecision denied(LaunchAccessDecision.Reason reason) {
        return new LaunchAccessDecision(false, reason);
    }
}
