package calderia.loli.launcher.update.modpack;

/**
 * A synced file as it was left by the last run, so an unchanged file needs no hashing next time.
 */
record TrackedFileState(String relativePath, String sha256, long size, long lastModified) {
}
