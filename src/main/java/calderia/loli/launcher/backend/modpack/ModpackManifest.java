package calderia.loli.launcher.backend.modpack;

import java.util.List;

/**
 * The modpack's files, and the roots that decide how each is synced: files under an auto-sync
 * root are kept in step, files under a seed-once root are only put there the first time.
 */
public record ModpackManifest(String version, List<ModpackFile> files, List<String> autoSyncRoots, List<String> seedOnceRoots) {
}
