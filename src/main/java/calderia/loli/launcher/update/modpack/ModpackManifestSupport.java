package calderia.loli.launcher.update.modpack;

import java.util.List;

import calderia.loli.launcher.backend.modpack.ModpackFile;

final class ModpackManifestSupport {
    private ModpackManifestSupport() {
    }

    /**
     * SYNC files are kept in step with the manifest; SEED_ONCE files are only put in place the
     * first time, so the player's edits survive.
     */
    enum SyncMode {
        SYNC,
        SEED_ONCE
    }

    /**
     * Files under a seed-once root are seeded; every other file is synced. autoSyncRoots decides
     * only what stale cleanup may delete.
     */
    static SyncMode syncModeOf(ModpackFile file, List<String> autoSyncRoots, List<String> seedOnceRoots) {
        return ModpackFileSupport.isWithinManagedRoots(file.relativePath(), seedOnceRoots) ? SyncMode.SEED_ONCE : SyncMode.SYNC;
    }
}
