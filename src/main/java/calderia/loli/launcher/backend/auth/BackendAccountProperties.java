/*
 * Stores and reads the launcher's per-account data as string entries in an Account's properties
 * map. mergeLauncherProperties builds that map from a backend user and its tokens, and the readers
 * take values back out, returning null or false for a null account or a null map.
 * LaunchAccessPolicy and SkinApi read the same keys, so the key names here are shared with them.
 */
package calderia.loli.launcher.backend.auth;

import java.util.HashMap;
import java.util.Map;

import calderia.loli.launcher.backend.BackendException;
import calderia.loli.minecraft.auth.Account;

/**
 * The launcher's data lives in Account.properties() as strings; this class writes and reads it.
 */
public final class BackendAccountProperties {
    /**
     * Only the exact string "true" marks an account as managed; any other value, or no entry,
     * counts as not managed.
     */
    private static final String LAUNCHER_MANAGED = "launcherManaged";
    private static final String USER_ID = "launcherUserId";

    private BackendAccountProperties() {
    }

    /**
     * Returns a new map: the existing entries with the launcher's written over them. Null values
     * are left out.
     */
    public static Map<String, String> mergeLauncherProperties(Map<String, String> existing,
                                                              LauncherUser user,
                                                              String webToken,
                                                              String tokenType,
                                                              String yggdrasilClientToken) {
        // Copying first leaves the caller's map unchanged. Because put skips nulls, a key whose
        // new value is null keeps its old entry: an existing discordAvatar survives when the user
        // has none.
        Map<String, String> properties = new HashMap<>(existing);
        put(properties, LAUNCHER_MANAGED, "true");
        put(properties, USER_ID, user.id());
        put(properties, "webToken", webToken);
        put(properties, "tokenType", tokenType);
        put(properties, "yggdrasilClientToken", yggdrasilClientToken);
        put(properties, "email", user.email());
        put(properties, "username", user.username());
        // The primitive booleans are always written, as "true" or "false".
        put(properties, "canChangeUsernameOnce", String.valueOf(user.canChangeUsernameOnce()));
        put(properties, "discordId", user.discordId());
        put(properties, "discordUsername", user.discordUsername());
        put(properties, "discordGlobalName", user.discordGlobalName());
        put(properties, "discordAvatar", user.discordAvatar());
        put(properties, "role", user.role());
        put(properties, "status", user.status());
        put(properties, "discordHasRequiredRole", String.valueOf(user.discordHasRequiredRole()));
        put(properties, "canJoin", String.valueOf(user.canJoin()));
        return properties;
    }

    public static String accountProperty(Account account, String key) {
        // A null account or a null map gives null, the same as an absent key.
        return account == null || account.properties() == null ? null : account.properties().get(key);
    }

    public static boolean isLauncherManaged(Account account) {
        return "true".equals(accountProperty(account, LAUNCHER_MANAGED));
    }

    public static String managedUserId(Account account) {
        return accountProperty(account, USER_ID);
    }

    public static String discordDisplayName(Account account) {
        String globalName = accountProperty(account, "discordGlobalName");
        // A null or blank global name falls back to the Discord username, which may itself be
        // null.
        return globalName == null || globalName.isBlank() ? accountProperty(account, "discordUsername") : globalName;
    }

    public static boolean canChangeUsernameOnce(Account account) {
        // Boolean.parseBoolean returns false for null, so an account without this entry reads as
        // false.
        return Boolean.parseBoolean(accountProperty(account, "canChangeUsernameOnce"));
    }

    public static String requireWebToken(Account account) {
        String webToken = accountProperty(account, "webToken");
        // A blank token counts as missing. The exception carries status code 0 because no reply is
        // involved.
        if (webToken == null || webToken.isBlank()) {
            throw new BackendException("The account is not linked to the launcher backend.");
        }
        return webToken;
    }

    private static void put(Map<String, String> properties, String key, String value) {
        if (value != null) {
            properties.put(key, value);
        }
    }
}
