package calderia.loli.utils.files;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Writes go to a temporary file beside the target and replace it in one move, so a reader never
 * sees half a file.
 */
public final class AtomicFileSupport {
    private AtomicFileSupport() {
    }

    /**
     * Creates a new empty file in the target's folder, which must exist.
     */
    public static Path createSiblingTempFile(Path target, String suffix) throws IOException {
        Path absoluteTarget = target.toAbsolutePath();
        return Files.createTempFile(absoluteTarget.getParent(), absoluteTarget.getFileName() + ".", suffix);
    }

    /**
     * Moves source over target atomically, or with a plain move where the file system can't.
     */
    public static void replace(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
