package calderia.loli.ui.launcher.callbacks;

import calderia.loli.ui.launcher.components.LauncherUiKit;

/**
 * Hands out the screen's shared widget factory.
 */
public interface UiKitProvider {
    LauncherUiKit uiKit();
}
