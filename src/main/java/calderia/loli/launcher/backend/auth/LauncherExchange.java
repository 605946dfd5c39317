package calderia.loli.launcher.backend.auth;

import java.util.Map;

import calderia.loli.minecraft.auth.Account;

/**
 * A launcher login: the web token for the backend's own API, the user, and the game session.
 */
public record LauncherExchange(String accessToken, String tokenType, LauncherUser user, YggdrasilSession yggdrasil) {
    /**
     * The game account plays as the selected profile with the Yggdrasil token; the web token and
     * the user travel in its properties.
     */
    public Account toAccount(String identifier) {
        return new Account(
            yggdrasil.selectedProfile().name(),
            yggdrasil.accessToken(),
            yggdrasil.selectedProfile().id(),
            BackendAccountProperties.mergeLauncherProperties(Map.of(), user, accessToken, tokenType, yggdrasil.clientToken()),
            null,
            null,
            identifier
        );
    }
}
