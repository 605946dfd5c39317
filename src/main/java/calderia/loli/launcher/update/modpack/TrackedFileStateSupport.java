package calderia.loli.launcher.update.modpack;

import java.io.File;

final class TrackedFileStateSupport {
    private TrackedFileStateSupport() {
    }

    static TrackedFileState trackedFileState(String relativePath, String sha256, File file) {
        return new TrackedFileState(relativePath, sha256, file.length(), file.lastModified());
    }

    /**
     * True when the file is still there with the size and modified time it had when tracked.
     */
    static boolean matchesTrackedMetadata(TrackedFileState state, File file) {
        return file.isFile() && file.length() == state.size() && file.lastModified() == state.lastModified();
    }
}
