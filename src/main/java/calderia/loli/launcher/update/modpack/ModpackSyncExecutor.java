/*
 * Brings a manifest's file list onto disk and then deletes files that were tracked before but are
 * missing from the new tracking map. synchronizeManifestFiles walks the files in order and asks
 * ModpackFileSyncPolicy for one action per file. It downloads through a hash-checked sibling temp
 * file and builds a fresh tracked-state map, while adding to the caller's seededFiles set in
 * place. removeStaleTrackedFiles takes the old map together with the nextTrackedFiles from the
 * returned SyncResult. Progress is reported as cumulative bytes against the summed manifest sizes.
 */
package calderia.loli.launcher.update.modpack;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.backend.modpack.ModpackFile;
import calderia.loli.utils.files.AtomicFileSupport;

public final class ModpackSyncExecutor {
    private ModpackSyncExecutor() {
    }

    /**
     * Returns a new tracking map holding the SKIP entries of non-seed-once files and every
     * DOWNLOAD entry, plus counts of downloads (SEED and DOWNLOAD) and skips. A failed download
     * throws and ends the whole pass.
     */
    static SyncResult synchronizeManifestFiles(List<ModpackFile> files,
                                               Map<String, TrackedFileState> trackedFiles,
                                               Set<String> seededFiles,
                                               Consumer<ModpackProgress> progressConsumer,
                                               List<String> autoSyncRoots,
                                               List<String> seedOnceRoots) throws IOException {
        Map<String, TrackedFileState> nextTrackedFiles = new HashMap<>();
        int downloadedFiles = 0;
        int skippedFiles = 0;
        int totalFiles = files.size();
        int index = 0;

        // Negative declared sizes count as zero, so sizes 100, -1 and 50 give a total of 150.
        long totalBytes = files.stream().mapToLong(file -> Math.max(0L, file.size())).sum();
        long completedBytes = 0L;

        for (ModpackFile file : files) {
            index++;
            String relativePath = ModpackFileSupport.normalizeRelativePath(file.relativePath());
            File targetFile = ModpackFileSupport.resolveManagedFile(relativePath);
            ModpackManifestSupport.SyncMode syncMode = ModpackManifestSupport.syncModeOf(file, autoSyncRoots, seedOnceRoots);
            // Effectively final copies for the progress lambdas
            long bytesBeforeThis = completedBytes;
            int fileNumber = index;
            if (syncMode == ModpackManifestSupport.SyncMode.SYNC) {
                // Only SYNC-mode files announce themselves before the decision. Seed-once files
                // report progress only if they are actually downloaded.
                progressConsumer.accept(ModpackProgress.of("Syncing mods " + index + "/" + totalFiles + ": " + targetFile.getName(), bytesBeforeThis, totalBytes));
            }
            TrackedFileState previous = trackedFiles.get(relativePath);
            // The last three checks are passed as suppliers, so they run only if the policy calls
            // them. Their file hashing is skipped when the policy never asks.
            FileSyncDecision decision = ModpackFileSyncPolicy.decide(
                    syncMode,
                    seededFiles.contains(relativePath),
                    targetFile::isFile,
                    () -> hasMatchingTrackedState(previous, file, targetFile),
                    () -> targetHasExpectedHash(file, targetFile)
            );

            switch (decision.action()) {
                case SKIP -> {
                    // Skipped seed-once files are recorded only in seededFiles and are never added
                    // to nextTrackedFiles.
                    if (syncMode == ModpackManifestSupport.SyncMode.SEED_ONCE) {
                        seededFiles.add(relativePath);
                    } else {
                        // Tracked state is rebuilt from the file as it exists on disk now, paired
                        // with the manifest hash.
                        nextTrackedFiles.put(relativePath, TrackedFileStateSupport.trackedFileState(relativePath, file.sha256(), targetFile));
                    }
                    skippedFiles++;
                }
                case SEED -> {
                    downloadManagedFile(file, targetFile, transferred -> progressConsumer.accept(ModpackProgress.of("Downloading initial files " + fileNumber + "/" + totalFiles + ": " + targetFile.getName(), bytesBeforeThis + transferred, totalBytes)));
                    seededFiles.add(relativePath);
                    downloadedFiles++;
                }
                case DOWNLOAD -> {
                    downloadManagedFile(file, targetFile, transferred -> progressConsumer.accept(ModpackProgress.of("Syncing mods " + fileNumber + "/" + totalFiles + ": " + targetFile.getName(), bytesBeforeThis + transferred, totalBytes)));
                    nextTrackedFiles.put(relativePath, TrackedFileStateSupport.trackedFileState(relativePath, file.sha256(), targetFile));
                    downloadedFiles++;
                }
                // Any other action neither touches the file nor changes either counter.
                default -> {
                }
            }
            // The byte counter moves forward by the declared size, whatever was actually
            // transferred. For example, after files of 100 and 50 bytes the next file's progress
            // starts at 150.
            completedBytes += Math.max(0L, file.size());
        }

        return new SyncResult(nextTrackedFiles, downloadedFiles, skippedFiles);
    }

    /**
     * Deletes old tracked entries that are absent from nextTrackedFiles and lie under an auto-sync
     * root. Entries outside those roots stay on disk.
     */
    static int removeStaleTrackedFiles(Map<String, TrackedFileState> trackedFiles,
                                       Map<String, TrackedFileState> nextTrackedFiles,
                                       List<String> autoSyncRoots) throws IOException {
        int removed = 0;

        for (TrackedFileState tracked : trackedFiles.values()) {
            if (nextTrackedFiles.containsKey(tracked.relativePath())) {
                continue;
            }
            if (!ModpackFileSupport.isWithinManagedRoots(tracked.relativePath(), autoSyncRoots)) {
                continue;
            }

            File staleFile = ModpackFileSupport.resolveManagedFile(tracked.relativePath());
            // Only files that really existed are counted, and only then are their empty parent
            // directories pruned.
            if (Files.deleteIfExists(staleFile.toPath())) {
                removed++;
                ModpackFileSupport.pruneEmptyParents(staleFile.getParentFile());
            }
        }

        return removed;
    }

    /**
     * A null previous state means the file was never tracked. Both the recorded metadata and the
     * recorded hash must still match.
     */
    private static boolean hasMatchingTrackedState(TrackedFileState previous, ModpackFile file, File targetFile) {
        return previous != null
                && TrackedFileStateSupport.matchesTrackedMetadata(previous, targetFile)
                && previous.sha256().equalsIgnoreCase(file.sha256());
    }

    /**
     * Any exception while hashing counts as a mismatch rather than propagating.
     */
    private static boolean targetHasExpectedHash(ModpackFile file, File targetFile) {
        if (!targetFile.isFile()) {
            return false;
        }
        try {
            String actualSha256 = ModpackFileSupport.calculateSha256(targetFile.toPath());
            return file.sha256().equalsIgnoreCase(actualSha256);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Same download path, with progress updates discarded.
     */
    private static void downloadManagedFile(ModpackFile file, File targetFile) throws IOException {
        downloadManagedFile(file, targetFile, ignored -> {
        });
    }

    /**
     * Writes to a ".part" sibling, checks its SHA-256 against the manifest and only then replaces
     * the target. A mismatch throws before the target is touched.
     */
    private static void downloadManagedFile(ModpackFile file, File targetFile, LongConsumer progressConsumer) throws IOException {
        File parent = targetFile.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }

        File tempFile = AtomicFileSupport.createSiblingTempFile(targetFile.toPath(), ".part").toFile();
        try {
            // The total reported by the client is ignored. Only downloaded bytes are forwarded,
            // and the caller offsets them by the bytes of earlier files.
            LauncherBackendClient.downloadFile(List.of(file.downloadUrl()), tempFile, (downloaded, total) -> progressConsumer.accept(downloaded));
            String downloadedSha256 = ModpackFileSupport.calculateSha256(tempFile.toPath());
            if (!file.sha256().equalsIgnoreCase(downloadedSha256)) {
                throw new IOException("Downloaded file hash mismatch for " + file.relativePath());
            }

            AtomicFileSupport.replace(tempFile.toPath(), targetFile.toPath());
        } finally {
            // Runs on success and on every failure, so a failed download or hash check removes the
            // partial file.
            Files.deleteIfExists(tempFile.toPath());
        }
    }

    /**
     * Carries the new tracking map for removeStaleTrackedFiles together with the download and skip
     * counts.
     */
    record SyncResult(Map<String, TrackedFileState> nextTrackedFiles, int downloaded, int skipped) {
    }
}
