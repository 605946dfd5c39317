package calderia.loli.ui.launcher.components;

import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Font;

import calderia.loli.launcher.settings.UISettings;

/**
 * The styled panes the launcher uses as buttons.
 */
public final class LauncherButtons {
    private LauncherButtons() {
    }

    public static AnchorPane textButton(UISettings.ButtonStyle style, double width, double height, String text, Font font, EventHandler<MouseEvent> onClick) {
        AnchorPane button = style.render(width, height).text(text, font).cursor(Cursor.HAND).build();
        bindStyledButtonClick(button, onClick);
        return button;
    }

    /**
     * A disabled pane takes no mouse events, so a button made non-interactive ignores clicks.
     */
    public static void bindStyledButtonClick(AnchorPane button, EventHandler<MouseEvent> onClick) {
        button.setOnMouseClicked(onClick);
    }
}
