/*
 * Builds the launcher's styled widgets: wrapped paragraphs in the body colour, gold ornamental
 * headers, and smaller message labels whose text and colour setMessage swaps between body and
 * error. It also makes text fields with prompts and classpath images. Colours come from
 * LauncherTheme.
 */
package calderia.loli.ui.launcher.components;

import java.net.URL;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import calderia.loli.ui.theme.LauncherTheme;

/**
 * Makes the labels, fields and images of the launcher's screens in one look.
 */
public final class LauncherUiKit {
    public Label paragraph(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.setFont(Font.font(14));
        label.setTextFill(bodyColor());
        return label;
    }

    public Label headerLabel(String text) {
        Label label = new Label(text);
        label.setFont(ornamentalFont(20));
        label.setTextFill(LauncherTheme.GOLD);
        return label;
    }

    /**
     * An empty label for status and error messages, filled by setMessage.
     */
    public Label messageLabel() {
        // Starts from a paragraph to get wrapping and the body colour, then shrinks the font from
        // 14 to 13.
        Label label = paragraph("");
        label.setFont(Font.font(13));
        return label;
    }

    public TextField textField(String prompt) {
        TextField field = new TextField();
        field.setPromptText(prompt);
        return field;
    }

    public void setMessage(Label label, String message, boolean error) {
        label.setText(message);
        // Sets the colour on each call, so a normal message after an error goes back from the
        // error colour to the body colour.
        label.setTextFill(error ? LauncherTheme.ERROR : bodyColor());
    }

    /**
     * Loads an image from the classpath, for example assets/textures/warlords_icon.png.
     */
    public Image assetImage(String path) {
        URL resource = LauncherUiKit.class.getClassLoader().getResource(path);
        // A missing path fails at once instead of producing an empty Image.
        if (resource == null) {
            throw new IllegalArgumentException("Missing asset: " + path);
        }
        return new Image(resource.toExternalForm());
    }

    public Font ornamentalFont(double size) {
        return Font.font("Serif", FontWeight.BOLD, size);
    }

    public Color bodyColor() {
        return LauncherTheme.BODY;
    }
}
