package calderia.loli.launcher.update.modpack;

import java.util.function.BooleanSupplier;

final class ModpackFileSyncPolicy {
    private ModpackFileSyncPolicy() {
    }

    /**
     * The checks are suppliers and are asked only when needed, so a file is hashed only when its
     * tracked state does not already match.
     */
    static FileSyncDecision decide(ModpackManifestSupport.SyncMode mode,
                                   boolean alreadySeeded,
                                   BooleanSupplier targetExists,
                                   BooleanSupplier trackedStateMatches,
                                   BooleanSupplier targetHashMatches) {
        if (mode == ModpackManifestSupport.SyncMode.SEED_ONCE) {
            return new FileSyncDecision(alreadySeeded || targetExists.getAsBoolean() ? FileSyncDecision.Action.SKIP : FileSyncDecision.Action.SEED);
        }
        if (trackedStateMatches.getAsBoolean() || targetHashMatches.getAsBoolean()) {
            return new FileSyncDecision(FileSyncDecision.Action.SKIP);
        }
        return new FileSyncDecision(FileSyncDecision.Action.DOWNLOAD);
    }
}
