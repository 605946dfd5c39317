package calderia.loli.ui.launcher.callbacks;

import javafx.scene.layout.AnchorPane;

/**
 * Turns a styled button on or off while its action runs.
 */
public interface ActionButtonInteractivitySetter {
    void setActionButtonInteractive(AnchorPane button, boolean interactive, double opacity);
}
