package calderia.loli.launcher.update.modpack;

/**
 * What the sync does with one manifest file.
 */
record FileSyncDecision(Action action) {
    enum Action {
        SKIP,
        SEED,
        DOWNLOAD
    }
}
