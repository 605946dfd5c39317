/*
 * A static facade over the launcher backend: each method hands its arguments to one backend helper
 * (configuration, auth, releases, modpack and runtime manifests, downloads, launch access policy,
 * skins or stored account properties) and returns that helper's result unchanged. The class keeps
 * no state of its own, so calls need no set-up and can be made in any order. Checked IOExceptions
 * from the network helpers reach the caller untouched.
 */
package calderia.loli.launcher.backend;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.BiConsumer;

import calderia.loli.launcher.backend.auth.AuthApi;
import calderia.loli.launcher.backend.auth.BackendAccountProperties;
import calderia.loli.launcher.backend.auth.LaunchAccessDecision;
import calderia.loli.launcher.backend.auth.LaunchAccessPolicy;
import calderia.loli.launcher.backend.auth.LauncherExchange;
import calderia.loli.launcher.backend.auth.LauncherUser;
import calderia.loli.launcher.backend.http.BackendHttpClient;
import calderia.loli.launcher.backend.modpack.ModpackApi;
import calderia.loli.launcher.backend.modpack.ModpackManifest;
import calderia.loli.launcher.backend.release.LauncherRelease;
import calderia.loli.launcher.backend.release.ReleaseApi;
import calderia.loli.launcher.backend.runtime.RuntimeApi;
import calderia.loli.launcher.backend.runtime.RuntimeManifest;
import calderia.loli.launcher.backend.skin.RemoteSkin;
import calderia.loli.launcher.backend.skin.SkinApi;
import calderia.loli.minecraft.auth.Account;

public final class LauncherBackendClient {
    /**
     * The private constructor blocks instantiation, so the class is used only through its static
     * methods.
     */
    private LauncherBackendClient() {
    }

    public static String backendBaseUrl() {
        return BackendConfig.backendBaseUrl();
    }

    public static String yggdrasilRootUrl() {
        return BackendConfig.yggdrasilRootUrl();
    }

    public static String authlibInjectorUrl() {
        return BackendConfig.authlibInjectorUrl();
    }

    /**
     * Builds the browser URL locally and makes no request; AuthApi URL-encodes redirectUri before
     * adding it as a query parameter.
     */
    public static String launcherDiscordAuthorizeUrl(String redirectUri) {
        return AuthApi.launcherDiscordAuthorizeUrl(redirectUri);
    }

    /**
     * Sends the one-time code received after the Discord redirect and gets back a LauncherExchange
     * holding the web token, the user and a Yggdrasil session.
     */
    public static LauncherExchange exchangeDiscordLauncher(String exchangeCode) throws IOException {
        return AuthApi.exchangeDiscordLauncher(exchangeCode);
    }

    public static LauncherExchange updateLauncherUsername(Account account, String preferredUsername) throws IOException {
        return AuthApi.updateLauncherUsername(account, preferredUsername);
    }

    public static LauncherUser getCurrentUser(Account account) throws IOException {
        return AuthApi.getCurrentUser(account);
    }

    public static LauncherExchange refreshLauncherSession(Account account) throws IOException {
        return AuthApi.refreshLauncherSession(account);
    }

    /**
     * Returns a new Account whose username and properties come from the backend's current-user
     * data, while the token, uuid and ids are copied from the given account.
     */
    public static Account refreshAccount(Account account) throws IOException {
        return AuthApi.refreshAccount(account);
    }

    public static LauncherRelease getCurrentLauncherRelease() throws IOException {
        return ReleaseApi.getCurrentLauncherRelease();
    }

    public static ModpackManifest getModpackManifest() throws IOException {
        return ModpackApi.getModpackManifest();
    }

    public static RuntimeManifest getRuntimeManifest() throws IOException {
        return RuntimeApi.getRuntimeManifest();
    }

    /**
     * The single-URL overloads wrap the URL with List.of, which throws NullPointerException on a
     * null url; null or blank entries in a caller-built list are skipped instead.
     */
    public static void downloadFile(String url, File destination) throws IOException {
        downloadFile(List.of(url), destination, null);
    }

    public static void downloadFile(String url, File destination, BiConsumer<Long, Long> progressListener) throws IOException {
        downloadFile(List.of(url), destination, progressListener);
    }

    public static void downloadFile(List<String> urls, File destination) throws IOException {
        downloadFile(urls, destination, null);
    }

    /**
     * Every downloadFile overload ends here, with a null progressListener when none is given; URLs
     * are tried in list order for up to three rounds before the last failure is thrown.
     */
    public static void downloadFile(List<String> urls, File destination, BiConsumer<Long, Long> progressListener) throws IOException {
        BackendHttpClient.downloadFile(urls, destination, progressListener);
    }

    /**
     * Declares no IOException, unlike the request-making methods around it, so callers can use it
     * without handling network failures.
     */
    public static LaunchAccessDecision launchAccessDecision(Account account) {
        return LaunchAccessPolicy.evaluate(account);
    }

    public static List<RemoteSkin> getSkins(Account account) throws IOException {
        return SkinApi.getSkins(account);
    }

    public static RemoteSkin uploadSkin(Account account, String name, boolean slim, File file) throws IOException {
        return SkinApi.uploadSkin(account, name, slim, file);
    }

    /**
     * Use this variant for skin data already held in memory; fileName is passed alongside the
     * bytes because there is no File to take it from.
     */
    public static RemoteSkin uploadSkin(Account account, String name, boolean slim, byte[] fileBytes, String fileName) throws IOException {
        return SkinApi.uploadSkin(account, name, slim, fileBytes, fileName);
    }

    public static RemoteSkin activateSkin(Account account, String skinId) throws IOException {
        return SkinApi.activateSkin(account, skinId);
    }

    public static void deleteSkin(Account account, String skinId) throws IOException {
        SkinApi.deleteSkin(account, skinId);
    }

    /**
     * The remaining helpers read values stored on the Account through BackendAccountProperties and
     * declare no IOException.
     */
    public static boolean isLauncherManaged(Account account) {
        return BackendAccountProperties.isLauncherManaged(account);
    }

    public static String managedUserId(Account account) {
        return BackendAccountProperties.managedUserId(account);
    }

    public static String discordDisplayName(Account account) {
        return BackendAccountProperties.discordDisplayName(account);
    }

    public static boolean canChangeUsernameOnce(Account account) {
        return BackendAccountProperties.canChangeUsernameOnce(account);
    }

    public static String accountProperty(Account account, String key) {
        return BackendAccountProperties.accountProperty(account, key);
    }
}
