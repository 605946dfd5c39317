/*
 * Tests that ModpackSynchronizer makes the game folder follow a manifest served by a loopback
 * TestBackend. Each test points the launcher home at a temporary directory; the game folder is its
 * "game" subfolder. publish turns the published map into a manifest with a SHA-256 and size for
 * each entry and registers a reply for every file. sync republishes and then runs the
 * synchronizer, so changing published between calls models a new release. The last test drives the
 * sync policy and path helpers directly.
 */
package calderia.loli.launcher.update.modpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calderia.loli.TestBackend;

class ModpackSynchronizerTest {
    /**
     * Fresh per test and passed to the launcher through the launcher.home property, so state and
     * game files never leak between tests.
     */
    @TempDir
    Path home;
    private Path game;
    private TestBackend backend;
    /**
     * Relative path to file text; the TreeMap keeps manifest order sorted, which fixes the "n/5"
     * numbers in progress messages.
     */
    private final Map<String, String> published = new TreeMap<>();

    @BeforeEach
    void start() throws IOException {
        System.setProperty("launcher.home", home.toString());
        game = home.resolve("game");
        backend = new TestBackend();
    }

    @AfterEach
    void stop() {
        backend.close();
    }

    /**
     * Serves the files and a manifest of them, with mods as the auto-sync root and config as the
     * seed-once root.
     */
    private void publish() throws IOException {
        JsonArray files = new JsonArray();
        for (Map.Entry<String, String> file : published.entrySet()) {
            byte[] bytes = file.getValue().getBytes(StandardCharsets.UTF_8);
            // The hash comes from a real file so the manifest carries the same hash the
            // synchronizer will compute from the downloaded bytes.
            Path temp = Files.write(Files.createTempFile(home, "hash", ".tmp"), bytes);
            JsonObject entry = new JsonObject();
            entry.addProperty("relativePath", file.getKey());
            entry.addProperty("downloadUrl", "/files/" + file.getKey());
            entry.addProperty("sha256", ModpackFileSupport.calculateSha256(temp));
            entry.addProperty("size", bytes.length);
            files.add(entry);
            Files.delete(temp);
            backend.reply("GET /files/" + file.getKey(), 200, bytes);
        }
        backend.reply("GET /modpack/manifest", 200, "{\"version\":\"v\",\"autoSyncRoots\":[\"mods\"],\"seedOnceRoots\":[\"config\"],\"files\":" + files + "}");
    }

    private ModpackSynchronizer.Result sync(List<String> messages) throws IOException {
        publish();
        // Progress messages are collected so tests can check their wording and per-file numbering.
        return ModpackSynchronizer.synchronize(progress -> messages.add(progress.message()));
    }

    private String read(String relativePath) throws IOException {
        return Files.readString(game.resolve(relativePath));
    }

    private List<Integer> counts(ModpackSynchronizer.Result result) {
        return List.of(result.downloaded(), result.skipped(), result.removed());
    }

    @Test
    void gameFolderFollowsTheManifest() throws IOException {
        // Sorted order is c.cfg, mine.cfg, a.jar, b.jar, readme.txt, so a.jar is file 3/5 and
        // c.cfg is 1/5 in the messages below.
        published.putAll(Map.of("mods/a.jar", "A1", "mods/sub/b.jar", "B1", "config/c.cfg", "C1", "config/mine.cfg", "server", "readme.txt", "R1"));
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/mine.cfg"), "player");
        List<String> messages = new ArrayList<>();

        // mine.cfg already exists under the seed-once root, so the player's copy is kept: 4
        // downloaded, 1 skipped.
        assertEquals(List.of(4, 1, 0), counts(sync(messages)));
        assertEquals(List.of("A1", "B1", "C1", "player", "R1"), List.of(read("mods/a.jar"), read("mods/sub/b.jar"), read("config/c.cfg"), read("config/mine.cfg"), read("readme.txt")));
        assertTrue(messages.contains("Syncing mods 3/5: a.jar"));
        assertTrue(messages.contains("Downloading initial files 1/5: c.cfg"));

        assertEquals(List.of(0, 5, 0), counts(sync(new ArrayList<>())));
        // With the state file gone, all 5 are still skipped because the files on disk already
        // match the manifest.
        Files.delete(home.resolve("modpack-state.json"));
        assertEquals(List.of(0, 5, 0), counts(sync(new ArrayList<>())));

        Files.writeString(game.resolve("mods/a.jar"), "edited by hand");
        Files.writeString(game.resolve("config/c.cfg"), "player's settings");
        Files.delete(game.resolve("config/mine.cfg"));
        published.put("mods/sub/b.jar", "B2");
        // a.jar is under the auto-sync root and gets restored, and b.jar changed, giving 2
        // downloads; the edited c.cfg and the deleted mine.cfg are left alone as seed-once files.
        assertEquals(List.of(2, 3, 0), counts(sync(new ArrayList<>())));
        assertEquals(List.of("A1", "B2", "player's settings"), List.of(read("mods/a.jar"), read("mods/sub/b.jar"), read("config/c.cfg")));
        assertFalse(Files.exists(game.resolve("config/mine.cfg")));

        published.remove("mods/sub/b.jar");
        published.remove("readme.txt");
        // Only b.jar is removed, since readme.txt lies outside both managed roots; the emptied
        // mods/sub folder goes with it.
        assertEquals(List.of(0, 3, 1), counts(sync(new ArrayList<>())));
        assertFalse(Files.exists(game.resolve("mods/sub")));
        assertTrue(Files.exists(game.resolve("mods/a.jar")));
        assertEquals("R1", read("readme.txt"));
    }

    @Test
    void downloadWithTheWrongHashFailsAndKeepsTheOldFile() throws IOException {
        published.put("mods/a.jar", "A1");
        sync(new ArrayList<>());
        published.put("mods/a.jar", "A2");
        publish();
        // Registered after publish so the served bytes no longer match the A2 hash in the
        // manifest.
        backend.reply("GET /files/mods/a.jar", 200, "tampered".getBytes(StandardCharsets.UTF_8));

        IOException error = assertThrows(IOException.class, () -> ModpackSynchronizer.synchronize(progress -> { }));

        assertEquals("Downloaded file hash mismatch for mods/a.jar", error.getMessage());
        assertEquals("A1", read("mods/a.jar"));
        // No leftover temporary download sits beside the kept file.
        assertEquals(List.of("a.jar"), List.of(game.resolve("mods").toFile().list()));
    }

    @Test
    void syncPolicyHashesOnlyWhenTrackedStateDoesNotMatch() {
        // The third supplier throws if called, so a SKIP result proves no hash was computed when
        // the first two checks pass.
        assertEquals(FileSyncDecision.Action.SKIP, ModpackFileSyncPolicy.decide(ModpackManifestSupport.SyncMode.SYNC, false,
                () -> true, () -> true, () -> { throw new AssertionError("hashed"); }).action());
        assertEquals(FileSyncDecision.Action.DOWNLOAD, ModpackFileSyncPolicy.decide(ModpackManifestSupport.SyncMode.SYNC, false,
                () -> true, () -> false, () -> false).action());
        // Leading "./" is dropped and backslashes become slashes.
        assertEquals("mods/a.jar", ModpackFileSupport.normalizeRelativePath("./mods\\a.jar"));
        // A shared name prefix is not enough; "modsextra" is not inside "mods/".
        assertFalse(ModpackFileSupport.isWithinManagedRoots("modsextra/a.jar", List.of("mods/")));
    }
}
