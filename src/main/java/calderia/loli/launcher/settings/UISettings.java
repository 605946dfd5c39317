/*
 * Holds the launcher's fixed button colours and title font as shared static objects, and builds
 * styled buttons from them. A caller picks a ButtonStyle and calls render with a size. It may then
 * set the text and cursor on the returned builder, and finally calls build to get an AnchorPane.
 */
package calderia.loli.launcher.settings;

import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import calderia.loli.ui.theme.LauncherTheme;

/**
 * The launcher's one built-in look: the button colours and the title font.
 */
public final class UISettings {
    /**
     * These are single shared instances, so every caller sees the same styles.
     */
    public static final ColorStyle colorStyle = new ColorStyle();
    public static final FontStyle fontStyle = new FontStyle();

    private UISettings() {
    }

    public static final class ColorStyle {
        private final SwitchStyles switchStyles = new SwitchStyles();

        /**
         * The styles of the clickable buttons.
         */
        public SwitchStyles getSwitch() {
            return switchStyles;
        }
    }

    public static final class SwitchStyles {
        public final ButtonStyle close = new ButtonStyle(Color.rgb(122, 42, 36), Color.WHITE);
        public final ButtonStyle account = new ButtonStyle(Color.rgb(88, 101, 242), Color.WHITE);
        public final ButtonStyle launch = new ButtonStyle(LauncherTheme.GOLD, Color.rgb(24, 20, 16));
    }

    public static final class FontStyle {
        public final Font title = Font.font("System", FontWeight.BOLD, 16);
    }

    public record ButtonStyle(Color background, Color textColor) {
        /**
         * Each call returns a new builder, so one style can render many buttons.
         */
        public ButtonBuilder render(double width, double height) {
            return new ButtonBuilder(this, width, height);
        }
    }

    /**
     * Builds a rounded pane of the style's colour with its text centred.
     */
    public static final class ButtonBuilder {
        private final ButtonStyle style;
        private final double width;
        private final double height;
        /**
         * The label is created with the builder, so each builder should produce one button,
         * because a JavaFX node can sit in only one parent.
         */
        private final Label label = new Label();
        /**
         * Without a call to cursor, the button shows the default pointer.
         */
        private Cursor cursor = Cursor.DEFAULT;

        private ButtonBuilder(ButtonStyle style, double width, double height) {
            this.style = style;
            this.width = width;
            this.height = height;
        }

        public ButtonBuilder text(String text, Font font) {
            label.setText(text);
            label.setFont(font);
            return this;
        }

        public ButtonBuilder cursor(Cursor cursor) {
            this.cursor = cursor;
            return this;
        }

        public AnchorPane build() {
            // Text colour and centring are applied at build time, so they hold whether or not text
            // was called.
            label.setTextFill(style.textColor());
            label.setAlignment(Pos.CENTER);
            // Zero anchors on all four sides stretch the label over the whole pane, so the centred
            // text sits in the pane's middle.
            AnchorPane.setTopAnchor(label, 0.0);
            AnchorPane.setBottomAnchor(label, 0.0);
            AnchorPane.setLeftAnchor(label, 0.0);
            AnchorPane.setRightAnchor(label, 0.0);
            AnchorPane button = new AnchorPane(label);
            button.setPrefSize(width, height);
            // Capping the maximum at the preferred size stops layouts from stretching the button
            // beyond width by height.
            button.setMaxSize(width, height);
            button.setCursor(cursor);
            // Inline CSS gives the background its colour and 8-pixel rounded corners.
            button.setStyle("-fx-background-color: " + LauncherTheme.rgb(style.background()) + "; -fx-background-radius: 8;");
            return button;
        }
    }
}
