/*
 * Wraps the backend's authentication endpoints: it builds the Discord authorize URL, posts
 * exchange codes, renames the user, fetches the current user and refreshes the launcher session,
 * then turns each JSON reply into a LauncherExchange or LauncherUser. Every authenticated request
 * takes its bearer token from BackendAccountProperties.requireWebToken(account). refreshAccount
 * chains getCurrentUser with a property merge to rebuild the Account. The parsers throw
 * BackendException when a required nested object is absent, so callers never receive a half-built
 * exchange.
 */
package calderia.loli.launcher.backend.auth;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import calderia.loli.launcher.backend.BackendConfig;
import calderia.loli.launcher.backend.BackendException;
import calderia.loli.launcher.backend.http.BackendHttpClient;
import calderia.loli.launcher.backend.http.JsonFieldReader;
import calderia.loli.minecraft.auth.Account;

public final class AuthApi {
    private AuthApi() {
    }

    public static String launcherDiscordAuthorizeUrl(String redirectUri) {
        return BackendConfig.backendBaseUrl()
            + "/auth/discord/authorize?intent=launcher&redirectUri="
            + URLEncoder.encode(redirectUri, StandardCharsets.UTF_8);
    }

    public static LauncherExchange exchangeDiscordLauncher(String exchangeCode) throws IOException {
        // Building the body with Gson escapes quotes and backslashes in the code. The bearer token
        // is null, so this is the only request here that works before any web token is stored.
        JsonObject payload = new JsonObject();
        payload.addProperty("exchangeCode", exchangeCode);
        return parseLauncherExchange(BackendHttpClient.requestJson("/auth/discord/launcher/exchange", "POST", null, payload.toString().getBytes(StandardCharsets.UTF_8), "application/json"));
    }

    public static LauncherExchange updateLauncherUsername(Account account, String preferredUsername) throws IOException {
        JsonObject payload = new JsonObject();
        payload.addProperty("username", preferredUsername);
        // The rename reply is parsed as a full exchange, so the caller gets a fresh web token and
        // Yggdrasil session along with the updated user.
        return parseLauncherExchange(BackendHttpClient.requestJson("/auth/launcher/username", "PATCH", BackendAccountProperties.requireWebToken(account), payload.toString().getBytes(StandardCharsets.UTF_8), "application/json"));
    }

    public static LauncherUser getCurrentUser(Account account) throws IOException {
        return parseLauncherUser(BackendHttpClient.requestJson("/auth/me", "GET", BackendAccountProperties.requireWebToken(account), null, null));
    }

    /**
     * The request has no body and no content type; request() then sends an empty body and leaves
     * out the Content-Type header.
     */
    public static LauncherExchange refreshLauncherSession(Account account) throws IOException {
        return parseLauncherExchange(BackendHttpClient.requestJson("/auth/launcher/refresh", "POST", BackendAccountProperties.requireWebToken(account), null, null));
    }

    public static Account refreshAccount(Account account) throws IOException {
        // Fails with a readable BackendException before any request is made, rather than on the
        // later account.properties() dereference.
        if (account == null) {
            throw new BackendException("Launcher account is missing.");
        }

        // The network call comes first; if it throws, nothing is built and the caller still has
        // its original Account.
        LauncherUser user = getCurrentUser(account);
        // A null property map is treated as empty. The account's current webToken, tokenType and
        // yggdrasilClientToken are read back and passed to the merge along with the fresh user.
        Map<String, String> properties = BackendAccountProperties.mergeLauncherProperties(
            account.properties() == null ? Map.of() : account.properties(),
            user,
            BackendAccountProperties.accountProperty(account, "webToken"),
            BackendAccountProperties.accountProperty(account, "tokenType"),
            BackendAccountProperties.accountProperty(account, "yggdrasilClientToken")
        );

        // Only the username is taken from the backend here; the game token, uuid, user type, Xbox
        // id and identifier are carried over unchanged.
        return new Account(
            user.username(),
            account.token(),
            account.uuid(),
            properties,
            account.userType(),
            account.xboxUserId(),
            account.identifier()
        );
    }

    /**
     * The user is parsed first, so a reply without "user" fails with "Missing backend field: user"
     * before the Yggdrasil checks run. The top-level accessToken/tokenType pair and the nested
     * yggdrasil accessToken are read from different objects and stored separately.
     */
    private static LauncherExchange parseLauncherExchange(JsonObject json) {
        LauncherUser user = parseLauncherUser(json.getAsJsonObject("user"));
        // Gson's getAsJsonObject returns null when the member is absent, which the check below
        // turns into a BackendException; a member that is present but not an object makes the cast
        // inside Gson fail instead.
        JsonObject yggdrasilObject = json.getAsJsonObject("yggdrasil");
        if (yggdrasilObject == null) {
            throw new BackendException("Launcher exchange did not return a Yggdrasil session.");
        }

        JsonObject selectedProfile = yggdrasilObject.getAsJsonObject("selectedProfile");
        if (selectedProfile == null) {
            throw new BackendException("Launcher exchange did not return a selected profile.");
        }

        return new LauncherExchange(
            JsonFieldReader.stringValue(json, "accessToken"),
            JsonFieldReader.stringValue(json, "tokenType"),
            user,
            new YggdrasilSession(
                JsonFieldReader.stringValue(yggdrasilObject, "accessToken"),
                JsonFieldReader.stringValue(yggdrasilObject, "clientToken"),
                new YggdrasilProfile(
                    JsonFieldReader.stringValue(selectedProfile, "id"),
                    JsonFieldReader.stringValue(selectedProfile, "name")
                )
            )
        );
    }

    /**
     * The null check covers a reply whose "user" member is missing, because the caller passes the
     * result of getAsJsonObject straight in.
     */
    private static LauncherUser parseLauncherUser(JsonObject json) {
        if (json == null) {
            throw new BackendException("Missing backend field: user");
        }

        // canJoin defaults to allowed: the last constructor argument is true when playerProfile is
        // absent, when canJoin is absent or null, or when it is true, and false only for an
        // explicit false. Example: {"playerProfile":{}} gives true,
        // {"playerProfile":{"canJoin":false}} gives false.
        JsonObject playerProfile = json.getAsJsonObject("playerProfile");
        return new LauncherUser(
            JsonFieldReader.stringValue(json, "id"),
            JsonFieldReader.stringValue(json, "email"),
            JsonFieldReader.stringValue(json, "username"),
            JsonFieldReader.booleanValue(json, "canChangeUsernameOnce"),
            JsonFieldReader.nullableStringValue(json, "discordId"),
            JsonFieldReader.nullableStringValue(json, "discordUsername"),
            JsonFieldReader.nullableStringValue(json, "discordGlobalName"),
            JsonFieldReader.nullableStringValue(json, "discordAvatar"),
            JsonFieldReader.nullableStringValue(json, "role"),
            JsonFieldReader.nullableStringValue(json, "status"),
            JsonFieldReader.booleanValue(json, "discordHasRequiredRole"),
            playerProfile == null || JsonFieldReader.nullableBooleanValue(playerProfile, "canJoin") == null || Boolean.TRUE.equals(JsonFieldReader.nullableBooleanValue(playerProfile, "canJoin"))
        );
    }
}
