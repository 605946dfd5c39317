/*
 * Runs one modpack sync. It fetches the manifest, loads the previous run's state from the launcher
 * home, and lets the sync executor update the game folder and then remove stale files. The new
 * state is written only after both of those steps succeed, so a failure leaves the previous state
 * file in place for the next run.
 */
package calderia.loli.launcher.update.modpack;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.backend.modpack.ModpackManifest;
import calderia.loli.launcher.settings.LauncherSettings;

/**
 * The launcher's entry to the modpack sync: brings the game folder in step with the backend's
 * manifest and keeps what it did in the launcher home for the next run.
 */
public final class ModpackSynchronizer {
    private static final Gson GSON = new Gson();

    private ModpackSynchronizer() {
    }

    public static Result synchronize(Consumer<ModpackProgress> progressConsumer) throws IOException {
        // Fetching first means a backend failure stops the sync before any state is read or any
        // file is touched.
        ModpackManifest manifest = LauncherBackendClient.getModpackManifest();
        SyncState state = loadState();
        // A null map, from no state file or a file without this entry, becomes an empty map.
        Map<String, TrackedFileState> trackedFiles = state.trackedFiles() == null ? Map.of() : state.trackedFiles();
        // The set is copied into a mutable HashSet, and this same set is saved afterwards, so any
        // entries added to it during the sync persist.
        Set<String> seededFiles = state.seededFiles() == null ? new HashSet<>() : new HashSet<>(state.seededFiles());

        ModpackSyncExecutor.SyncResult result = ModpackSyncExecutor.synchronizeManifestFiles(
                manifest.files(), trackedFiles, seededFiles, progressConsumer, manifest.autoSyncRoots(), manifest.seedOnceRoots());
        // Cleanup runs after the manifest files are handled and gets the old and new tracked maps
        // plus the auto-sync roots.
        int removed = ModpackSyncExecutor.removeStaleTrackedFiles(trackedFiles, result.nextTrackedFiles(), manifest.autoSyncRoots());
        saveState(new SyncState(result.nextTrackedFiles(), seededFiles));
        return new Result(result.downloaded(), result.skipped(), removed);
    }

    private static File stateFile() {
        return new File(LauncherSettings.launcherHome(), "modpack-state.json");
    }

    private static SyncState loadState() throws IOException {
        File file = stateFile();
        if (!file.isFile()) {
            // No file, as on the first run, means no tracked or seeded files.
            return new SyncState(null, null);
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            SyncState state = GSON.fromJson(reader, SyncState.class);
            // Gson returns null for an empty file, which is also read as empty state.
            return state == null ? new SyncState(null, null) : state;
        }
    }

    private static void saveState(SyncState state) throws IOException {
        // The launcher home may not exist yet on the first run.
        Files.createDirectories(LauncherSettings.launcherHome().toPath());
        Files.writeString(stateFile().toPath(), GSON.toJson(state), StandardCharsets.UTF_8);
    }

    /**
     * How many manifest files were downloaded or left as they were, and how many stale files were
     * deleted.
     */
    public record Result(int downloaded, int skipped, int removed) {
    }

    private record SyncState(Map<String, TrackedFileState> trackedFiles, Set<String> seededFiles) {
    }
}
