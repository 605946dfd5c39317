/*
 * Tests LauncherBackendClient against a fresh TestBackend in each test. Covered are URL building
 * from the backend setting, the Discord exchange and the account it becomes, calls made with the
 * web token, and the local refusal for unlinked accounts. Also covered are account refresh, file
 * download with fallback and rejection of short bodies, launch-access reasons, the mapping of
 * errors into BackendException, manifest parsing, and the skin calls including the multipart
 * upload layout. Most tests first sign in through a canned exchange reply so later calls carry the
 * web token.
 */
package calderia.loli.launcher.backend;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calderia.loli.TestBackend;
import calderia.loli.launcher.backend.auth.LaunchAccessDecision;
import calderia.loli.launcher.backend.auth.LauncherExchange;
import calderia.loli.launcher.backend.auth.LauncherUser;
import calderia.loli.launcher.backend.auth.YggdrasilProfile;
import calderia.loli.launcher.backend.auth.YggdrasilSession;
import calderia.loli.launcher.backend.modpack.ModpackFile;
import calderia.loli.launcher.backend.modpack.ModpackManifest;
import calderia.loli.launcher.backend.release.LauncherRelease;
import calderia.loli.launcher.backend.runtime.RuntimeManifest;
import calderia.loli.launcher.backend.skin.RemoteSkin;
import calderia.loli.minecraft.auth.Account;

class LauncherBackendClientTest {
    /**
     * Three holes: the username, discordGlobalName as raw JSON (quoted text or null), and extra
     * fields, each starting with a comma, added before the closing brace.
     */
    private static final String USER = "{\"id\":\"u1\",\"email\":\"a@b.c\",\"username\":\"%s\",\"canChangeUsernameOnce\":true,"
            + "\"discordUsername\":\"disc\",\"discordGlobalName\":%s,\"discordHasRequiredRole\":true%s}";
    /**
     * The only hole is the active flag.
     */
    private static final String SKIN = "{\"id\":\"s1\",\"name\":\"Cape\",\"slim\":true,\"url\":\"/files/skins/s1.png\",\"active\":%s}";

    @TempDir
    Path folder;
    private TestBackend backend;

    /**
     * A new backend for each test resets routes and recorded requests and points
     * launcher.backend.url at the new port.
     */
    @BeforeEach
    void startBackend() throws IOException {
        backend = new TestBackend();
    }

    @AfterEach
    void stopBackend() {
        backend.close();
    }

    private static String user(String username, String globalName, String extra) {
        return String.format(USER, username, globalName, extra);
    }

    private static String exchange(String user) {
        // Each exchange reply carries web token web-1, Yggdrasil token ygg-1, client token
        // client-1 and profile 0123abcd named Steve, which the assertions below expect.
        return "{\"accessToken\":\"web-1\",\"tokenType\":\"Bearer\",\"user\":" + user
                + ",\"yggdrasil\":{\"accessToken\":\"ygg-1\",\"clientToken\":\"client-1\",\"selectedProfile\":{\"id\":\"0123abcd\",\"name\":\"Steve\"}}}";
    }

    private Account signIn() throws IOException {
        backend.reply("POST /auth/discord/launcher/exchange", 200, exchange(user("Steve", "\"Global\"", "")));
        // Identifier u1 is the user id in the template, matching what the authenticator passes.
        return LauncherBackendClient.exchangeDiscordLauncher("code-1").toAccount("u1");
    }

    @Test
    void urlsFollowTheBackendSetting() {
        // The trailing slash is dropped from the base URL; this overrides the address the
        // TestBackend just set, for this test's calls.
        System.setProperty("launcher.backend.url", "http://backend.test:9000/");
        assertEquals("http://backend.test:9000", LauncherBackendClient.backendBaseUrl());
        assertEquals("http://backend.test:9000/yggdrasil", LauncherBackendClient.yggdrasilRootUrl());
        assertEquals("http://backend.test:9000/files/authlib-injector.jar", LauncherBackendClient.authlibInjectorUrl());
        // The redirect URI is percent-encoded as a single query value.
        assertEquals("http://backend.test:9000/auth/discord/authorize?intent=launcher&redirectUri=http%3A%2F%2F127.0.0.1%3A5%2Fcallback",
                LauncherBackendClient.launcherDiscordAuthorizeUrl("http://127.0.0.1:5/callback"));
    }

    @Test
    void exchangeCodeBecomesGameAccountWithLauncherProperties() throws IOException {
        Account account = signIn();

        TestBackend.Request request = backend.last("POST /auth/discord/launcher/exchange");
        assertEquals("{\"exchangeCode\":\"code-1\"}", request.text());
        // The exchange is the first, unauthenticated step, so no Authorization header is sent.
        assertEquals(null, request.authorization());
        assertEquals(List.of("Steve", "ygg-1", "0123abcd", "u1"), List.of(account.username(), account.token(), account.uuid(), account.identifier()));
        assertEquals("web-1", LauncherBackendClient.accountProperty(account, "webToken"));
        assertEquals("client-1", LauncherBackendClient.accountProperty(account, "yggdrasilClientToken"));
        assertTrue(LauncherBackendClient.isLauncherManaged(account));
        assertEquals("u1", LauncherBackendClient.managedUserId(account));
        // With a global name set, the display name is Global rather than disc.
        assertEquals("Global", LauncherBackendClient.discordDisplayName(account));
        assertTrue(LauncherBackendClient.canChangeUsernameOnce(account));
        // A null account yields null rather than throwing.
        assertEquals(null, LauncherBackendClient.accountProperty(null, "webToken"));
    }

    @Test
    void accountCallsSendTheWebTokenAndUnlinkedAccountsFailFirst() throws IOException {
        Account account = signIn();
        backend.reply("PATCH /auth/launcher/username", 200, exchange(user("Alex", "null", "")));
        backend.reply("GET /auth/me", 200, user("Steve", "null", ""));
        backend.reply("POST /auth/launcher/refresh", 200, exchange(user("Steve", "null", "")));

        assertEquals("Alex", LauncherBackendClient.updateLauncherUsername(account, "Alex").user().username());
        assertEquals("{\"username\":\"Alex\"}", backend.last("PATCH /auth/launcher/username").text());
        // Without playerProfile the user counts as able to join; the reply set next, with
        // playerProfile.canJoin false, turns that off.
        assertTrue(LauncherBackendClient.getCurrentUser(account).canJoin());
        backend.reply("GET /auth/me", 200, user("Steve", "null", ",\"playerProfile\":{\"canJoin\":false}"));
        assertFalse(LauncherBackendClient.getCurrentUser(account).canJoin());
        assertEquals("ygg-1", LauncherBackendClient.refreshLauncherSession(account).yggdrasil().accessToken());
        // Skips the first request, the sign-in exchange, and checks that each later call sent the
        // web token.
        backend.requests.stream().skip(1).forEach(request -> assertEquals("Bearer web-1", request.authorization()));

        int sent = backend.requests.size();
        // Empty properties make the account unlinked.
        Account unlinked = new Account("Steve", "t", "id", Map.of(), null, null, "x");
        BackendException error = assertThrows(BackendException.class, () -> LauncherBackendClient.getCurrentUser(unlinked));
        assertEquals("The account is not linked to the launcher backend.", error.getMessage());
        // The request count is unchanged, so the client refused before making any HTTP call.
        assertEquals(sent, backend.requests.size());
    }

    @Test
    void refreshAccountTakesNameAndPropertiesFromTheBackend() throws IOException {
        Account account = signIn();
        // The appended false follows the template's true, and the assertion below shows the later
        // value is the one kept.
        backend.reply("GET /auth/me", 200, user("Renamed", "null", ",\"canChangeUsernameOnce\":false"));

        Account refreshed = LauncherBackendClient.refreshAccount(account);

        // Token, uuid and identifier survive the refresh; only the name and the properties change.
        assertEquals(List.of("Renamed", "ygg-1", "0123abcd", "u1"), List.of(refreshed.username(), refreshed.token(), refreshed.uuid(), refreshed.identifier()));
        assertFalse(LauncherBackendClient.canChangeUsernameOnce(refreshed));
        assertEquals("Renamed", LauncherBackendClient.accountProperty(refreshed, "username"));
        assertEquals("web-1", LauncherBackendClient.accountProperty(refreshed, "webToken"));
    }

    @Test
    void downloadReportsProgressRejectsShortBodiesAndFallsBackToTheNextUrl() throws IOException {
        // 20,000 bytes with a nonzero last byte, so a truncated or zero-filled copy fails the
        // array check.
        byte[] content = new byte[20_000];
        content[19_999] = 7;
        backend.reply("GET /files/whole.bin", 200, content);
        File destination = folder.resolve("sub/file.bin").toFile();
        List<Long> progress = new ArrayList<>();

        // The first URL points at port 1, where nothing listens, so the download falls back to the
        // relative path, which resolves against the backend.
        LauncherBackendClient.downloadFile(List.of("http://localhost:1/unreachable", "/files/whole.bin"), destination,
                (done, total) -> progress.add(done));

        assertArrayEquals(content, Files.readAllBytes(destination.toPath()));
        // The last progress report equals the full size.
        assertEquals(20_000L, progress.get(progress.size() - 1));
        // A backlog of 3 matches the three tries made against this server.
        try (ServerSocket shortServer = new ServerSocket(0, 3, InetAddress.getLoopbackAddress())) {
            // Each of the three tries gets 100 bytes of the 500 it is promised.
            new Thread(() -> {
                for (int attempt = 0; attempt < 3; attempt++) {
                    try (Socket socket = shortServer.accept()) {
                        // Reads and discards the request before replying.
                        socket.getInputStream().read(new byte[8192]);
                        // Promises 500 bytes, sends 100 and closes, so the client sees a short
                        // body.
                        socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 500\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                        socket.getOutputStream().write(new byte[100]);
                    } catch (IOException e) {
                        return;
                    }
                }
            }).start();
            // Uses the single-URL overload; the short body must surface as an IOException.
            assertThrows(IOException.class, () -> LauncherBackendClient.downloadFile("http://localhost:" + shortServer.getLocalPort() + "/short.bin", destination));
        }
        // A 100-byte destination would mean the partial body was kept.
        assertFalse(destination.exists() && Files.size(destination.toPath()) == 100);
        // No .part file may be left in the folder after the failures.
        assertEquals(List.of(), List.of(destination.getParentFile().list()).stream().filter(name -> name.endsWith(".part")).toList());
    }

    @Test
    void launchAccessIsDeniedWithItsReasonOrAllowed() {
        // Null gives NO_ACCOUNT, a plain account gives NOT_LINKED, a missing Discord role gives
        // DISCORD_ROLE_MISSING, and a user who cannot join gives JOIN_NOT_ALLOWED.
        assertEquals(LaunchAccessDecision.Reason.NO_ACCOUNT, LauncherBackendClient.launchAccessDecision(null).reason());
        assertEquals(LaunchAccessDecision.Reason.NOT_LINKED,
                LauncherBackendClient.launchAccessDecision(new Account("a", "t", "u", Map.of(), null, null, "i")).reason());
        assertEquals(LaunchAccessDecision.Reason.DISCORD_ROLE_MISSING, LauncherBackendClient.launchAccessDecision(managed(false, true)).reason());
        assertEquals(LaunchAccessDecision.Reason.JOIN_NOT_ALLOWED, LauncherBackendClient.launchAccessDecision(managed(true, false)).reason());
        assertTrue(LauncherBackendClient.launchAccessDecision(managed(true, true)).allowed());
    }

    private static Account managed(boolean hasRole, boolean canJoin) {
        // Builds a linked account straight from records, without the backend, varying only the
        // role and join flags.
        LauncherUser user = new LauncherUser("u1", "e", "Steve", false, null, null, null, null, null, null, hasRole, canJoin);
        return new LauncherExchange("web", "Bearer", user, new YggdrasilSession("y", "c", new YggdrasilProfile("id", "Steve"))).toAccount("u1");
    }

    @Test
    void errorRepliesAndIncompleteExchangesBecomeBackendExceptions() {
        // An array message reports its first element.
        backend.reply("POST /auth/discord/launcher/exchange", 400, "{\"message\":[\"too short\",\"other\"]}");
        assertBackendError("too short", 400);
        backend.reply("POST /auth/discord/launcher/exchange", 409, "{\"message\":\"taken\"}");
        assertBackendError("taken", 409);
        // With no message field, the error field is used.
        backend.reply("POST /auth/discord/launcher/exchange", 401, "{\"error\":\"used code\"}");
        assertBackendError("used code", 401);
        // A 200 reply without a Yggdrasil session still fails, with status 0 since the reply
        // itself succeeded.
        backend.reply("POST /auth/discord/launcher/exchange", 200, "{\"accessToken\":\"w\",\"tokenType\":\"Bearer\",\"user\":" + user("S", "null", "") + "}");
        assertBackendError("Launcher exchange did not return a Yggdrasil session.", 0);
        // The regex cuts selectedProfile out of an otherwise complete exchange.
        backend.reply("POST /auth/discord/launcher/exchange", 200, exchange(user("S", "null", "")).replaceAll(",\"selectedProfile\":\\{[^}]*}", ""));
        assertBackendError("Launcher exchange did not return a selected profile.", 0);
    }

    private static void assertBackendError(String message, int status) {
        BackendException error = assertThrows(BackendException.class, () -> LauncherBackendClient.exchangeDiscordLauncher("c"));
        assertEquals(message, error.getMessage());
        assertEquals(status, error.statusCode());
    }

    @Test
    void releaseRuntimeAndModpackManifestsAreParsed() throws IOException {
        backend.reply("GET /launcher/release", 200, "{\"version\":\"1.2\",\"downloadUrl\":\"/files/l.jar\",\"sha256\":\"ab\",\"size\":12}");
        backend.reply("GET /runtime/manifest", 200, "{\"version\":\"17\",\"downloadUrl\":\"/files/r.zip\",\"sha256\":\"cd\",\"size\":34}");
        backend.reply("GET /modpack/manifest", 200, "{\"version\":\"v1\",\"autoSyncRoots\":[\"mods\"],\"seedOnceRoots\":[\"config\"],"
                + "\"files\":[{\"relativePath\":\"mods/a.jar\",\"downloadUrl\":\"/files/a\",\"sha256\":\"ef\",\"size\":5}]}");

        // Records compare by value, so each parsed manifest must match every expected field.
        assertEquals(new LauncherRelease("1.2", "/files/l.jar", "ab", 12), LauncherBackendClient.getCurrentLauncherRelease());
        assertEquals(new RuntimeManifest("17", "/files/r.zip", "cd", 34), LauncherBackendClient.getRuntimeManifest());
        assertEquals(new ModpackManifest("v1", List.of(new ModpackFile("mods/a.jar", "/files/a", "ef", 5)), List.of("mods"), List.of("config")),
                LauncherBackendClient.getModpackManifest());
    }

    @Test
    void skinsAreListedUploadedActivatedAndDeletedWithTheWebToken() throws IOException {
        Account account = signIn();
        backend.reply("GET /skins", 200, "[" + String.format(SKIN, false) + "]");
        backend.reply("POST /skins", 200, String.format(SKIN, false));
        backend.reply("POST /skins/s1/activate", 200, String.format(SKIN, true));
        backend.reply("DELETE /skins/s1", 204, "");
        // Four bytes beginning with 0x89 are enough, since the content only has to come through
        // the multipart body unchanged.
        Path png = Files.write(folder.resolve("cape.png"), new byte[] {(byte) 0x89, 'P', 'N', 'G'});

        assertEquals("Cape", LauncherBackendClient.getSkins(account).get(0).name());
        RemoteSkin uploaded = LauncherBackendClient.uploadSkin(account, "Cape", true, png.toFile());
        assertEquals("s1", uploaded.id());
        assertTrue(LauncherBackendClient.activateSkin(account, "s1").active());
        LauncherBackendClient.deleteSkin(account, "s1");

        TestBackend.Request upload = backend.last("POST /skins");
        String boundary = upload.contentType().substring("multipart/form-data; boundary=".length());
        String body = new String(upload.body(), StandardCharsets.ISO_8859_1);
        // Expected layout: the name part, the slim part, then the file part with its filename and
        // image/png, closed by the final boundary.
        assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nCape\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"slim\"\r\n\r\ntrue\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"cape.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n\u0089PNG\r\n--" + boundary + "--\r\n", body);
        backend.requests.stream().skip(1).forEach(request -> assertEquals("Bearer web-1", request.authorization()));
        // The last recorded request is the delete.
        assertEquals("DELETE /skins/s1", backend.requests.get(backend.requests.size() - 1).route());

        int sent = backend.requests.size();
        // A missing file fails locally before any request is sent.
        assertThrows(IOException.class, () -> LauncherBackendClient.uploadSkin(account, "Gone", false, folder.resolve("missing.png").toFile()));
        assertEquals(sent, backend.requests.size());
    }
}
