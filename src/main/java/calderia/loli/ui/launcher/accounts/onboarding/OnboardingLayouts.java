/*
 * Static helpers that build the centred rows, bodies, labels and hidden progress bar used by the
 * onboarding dialogs.
 */
package calderia.loli.ui.launcher.accounts.onboarding;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

import calderia.loli.ui.theme.LauncherTheme;

public final class OnboardingLayouts {
    private OnboardingLayouts() {
    }

    /**
     * The bar starts hidden and unmanaged so it takes no space until an action starts.
     */
    public static ProgressBar indeterminateProgressBar(double width) {
        ProgressBar progressBar = new ProgressBar(ProgressBar.INDETERMINATE_PROGRESS);
        progressBar.setManaged(false);
        progressBar.setVisible(false);
        progressBar.setPrefWidth(width);
        // The bar's accent colour is set to the theme's gold through an inline style.
        progressBar.setStyle("-fx-accent: " + LauncherTheme.rgb(LauncherTheme.GOLD) + ";");
        return progressBar;
    }

    public static HBox centeredRow(Node... children) {
        HBox row = new HBox(children);
        row.setAlignment(Pos.CENTER);
        return row;
    }

    /**
     * Caps the paragraph at the body width so it wraps inside the body's column.
     */
    public static void configureCenteredParagraph(Label label, double maxWidth) {
        label.setTextAlignment(TextAlignment.CENTER);
        label.setAlignment(Pos.CENTER);
        label.setMaxWidth(maxWidth);
    }

    /**
     * Unlike a paragraph, a message label may grow to any width so the body decides how wide it
     * is.
     */
    public static void configureCenteredMessage(Label label) {
        label.setAlignment(Pos.CENTER);
        label.setTextAlignment(TextAlignment.CENTER);
        label.setMaxWidth(Double.MAX_VALUE);
    }

    /**
     * The max width keeps every child inside the body's fixed column, even when the dialog surface
     * is wider.
     */
    public static VBox centeredBody(double maxWidth, double spacing, Node... children) {
        VBox body = new VBox(spacing, children);
        body.setAlignment(Pos.TOP_CENTER);
        body.setMaxWidth(maxWidth);
        return body;
    }
}
