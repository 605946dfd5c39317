/*
 * Builds a borderless, transparent modal stage for an onboarding dialog. It stacks a logo, a
 * title, a description and the caller's body over a faded launch background image with blend and
 * vignette overlays, and puts a close button in the top-right corner. The modality depends on the
 * Host's owner window, and once the stage is shown it is centred on that owner or on the screen.
 * The close button and Escape both call stage.close(), so the caller's hidden handler runs either
 * way.
 */
package calderia.loli.ui.launcher.accounts.onboarding;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.ui.launcher.callbacks.UiKitProvider;
import calderia.loli.ui.launcher.components.LauncherButtons;
import calderia.loli.ui.launcher.launch.state.LaunchBackgroundPeriod;
import calderia.loli.ui.theme.LauncherTheme;

public final class OnboardingDialogFactory {
    private final Host host;

    public OnboardingDialogFactory(Host host) {
        this.host = host;
    }

    /**
     * The width applies to the styled surface. The scene is 24 wider to fit the container's
     * 12-pixel padding on each side, so 460 gives a 484-wide scene, and a height of -1 lets the
     * scene size itself to the content.
     */
    public Stage create(String title, String description, VBox body, double width) {
        Stage stage = new Stage();
        Window ownerWindow = host.ownerWindow();
        // A showing Stage becomes the owner and the dialog is window-modal. A Stage that is not
        // showing is not attached, so the dialog blocks the whole application instead. Any other
        // non-null window is attached as owner, and null falls back to application-modal.
        if (ownerWindow instanceof Stage owner) {
            if (owner.isShowing()) {
                stage.initOwner(owner);
                stage.initModality(Modality.WINDOW_MODAL);
            } else {
                stage.initModality(Modality.APPLICATION_MODAL);
            }
        } else if (ownerWindow != null) {
            stage.initOwner(ownerWindow);
            stage.initModality(Modality.WINDOW_MODAL);
        } else {
            stage.initModality(Modality.APPLICATION_MODAL);
        }
        stage.setTitle("WLauncher");
        stage.setResizable(false);
        // Together with the transparent scene fill, this style drops the OS frame so the styled
        // surface and its drop shadow are the only visible shape. It must be set before the stage
        // is first shown.
        stage.initStyle(StageStyle.TRANSPARENT);
        // Centring waits for WINDOW_SHOWN because the stage's width and height are known only
        // after it is shown.
        stage.addEventHandler(WindowEvent.WINDOW_SHOWN, event -> centerOnOwner(stage, ownerWindow));

        // The logo is fitted to 82 pixels inside a 96-pixel frame, which leaves a 7-pixel margin
        // on each side.
        var logoView = new ImageView(host.uiKit().assetImage("assets/textures/warlords_icon.png"));
        logoView.setFitWidth(82);
        logoView.setFitHeight(82);
        logoView.setPreserveRatio(true);
        logoView.setSmooth(true);

        StackPane logoFrame = new StackPane(logoView);
        logoFrame.setPrefSize(96, 96);
        logoFrame.setMaxSize(96, 96);
        logoFrame.setStyle(LauncherTheme.ONBOARDING_LOGO_FRAME);

        Label titleLabel = host.uiKit().headerLabel(title);
        titleLabel.setFont(host.uiKit().ornamentalFont(26));
        titleLabel.setAlignment(Pos.CENTER);
        titleLabel.setMaxWidth(Double.MAX_VALUE);

        Label descriptionLabel = host.uiKit().paragraph(description);
        descriptionLabel.setTextFill(host.uiKit().bodyColor());
        descriptionLabel.setWrapText(true);
        descriptionLabel.setAlignment(Pos.CENTER);
        descriptionLabel.setTextAlignment(TextAlignment.CENTER);
        descriptionLabel.setMaxWidth(Double.MAX_VALUE);

        body.setFillWidth(true);
        body.setMaxWidth(Double.MAX_VALUE);
        body.setAlignment(Pos.TOP_CENTER);

        AnchorPane closeButton = LauncherButtons.textButton(UISettings.colorStyle.getSwitch().close, 32, 30, "X", UISettings.fontStyle.title, event -> stage.close());
        closeButton.setMinSize(32, 30);
        closeButton.setPrefSize(32, 30);
        // Capping the button at its preferred size stops the StackPane from stretching it over the
        // whole surface. Turning off pickOnBounds lets clicks on its transparent areas reach the
        // content below.
        closeButton.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        closeButton.setPickOnBounds(false);

        VBox content = new VBox(14, logoFrame, titleLabel, descriptionLabel, body);
        content.setAlignment(Pos.TOP_CENTER);
        content.setPadding(new Insets(30, 28, 24, 28));

        Region backgroundLayer = new Region();
        backgroundLayer.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        // At 0.22 opacity the background image only tints the surface behind the text.
        backgroundLayer.setOpacity(0.22);
        Image backgroundImage = host.uiKit().assetImage(host.resolveLaunchBackgroundPeriod().path());
        // The size values are percentages, and cover mode scales the image to fill the whole
        // region while keeping its proportions. It is centred, so any overflow is cropped evenly.
        BackgroundImage image = new BackgroundImage(
                backgroundImage,
                BackgroundRepeat.NO_REPEAT,
                BackgroundRepeat.NO_REPEAT,
                BackgroundPosition.CENTER,
                new BackgroundSize(100, 100, true, true, false, true)
        );
        backgroundLayer.setBackground(new Background(image));

        Region blendOverlay = new Region();
        // Both overlays ignore the mouse so that clicks pass through to the content and the close
        // button beneath them.
        blendOverlay.setMouseTransparent(true);
        blendOverlay.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        blendOverlay.setStyle(LauncherTheme.ONBOARDING_BLEND);

        Region vignetteOverlay = new Region();
        vignetteOverlay.setMouseTransparent(true);
        vignetteOverlay.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        vignetteOverlay.setStyle(LauncherTheme.ONBOARDING_VIGNETTE);

        // Children stack bottom to top, and the close button is added last so it draws and
        // receives clicks above the content.
        StackPane surface = new StackPane(backgroundLayer, blendOverlay, vignetteOverlay, content, closeButton);
        surface.setPrefWidth(width);
        surface.setMaxWidth(width);
        surface.setStyle(LauncherTheme.ONBOARDING_SURFACE);
        surface.setEffect(new DropShadow(32.0, Color.rgb(0, 0, 0, 0.48)));
        StackPane.setAlignment(closeButton, Pos.TOP_RIGHT);
        StackPane.setMargin(closeButton, new Insets(12, 12, 0, 0));

        StackPane container = new StackPane(surface);
        container.setPadding(new Insets(12));
        container.setStyle(LauncherTheme.ONBOARDING_CONTAINER);

        Scene scene = new Scene(container, width + 24, -1);
        scene.setFill(Color.TRANSPARENT);
        // Escape closes the stage the same way the close button does.
        scene.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                stage.close();
            }
        });
        stage.setScene(scene);
        return stage;
    }

    /**
     * Centres the stage over the owner window. For example, an owner at x=100 that is 1000 wide
     * and a stage 484 wide give x = 100 + (1000 − 484) / 2 = 358. With no owner, or an owner with
     * zero size, it centres on the screen instead.
     */
    private void centerOnOwner(Stage stage, Window ownerWindow) {
        if (stage == null) {
            return;
        }
        if (ownerWindow == null || ownerWindow.getWidth() <= 0.0 || ownerWindow.getHeight() <= 0.0) {
            stage.centerOnScreen();
            return;
        }
        stage.setX(ownerWindow.getX() + (ownerWindow.getWidth() - stage.getWidth()) / 2.0);
        stage.setY(ownerWindow.getY() + (ownerWindow.getHeight() - stage.getHeight()) / 2.0);
    }

    /**
     * The owner window decides modality and centring, and the background period supplies the image
     * path.
     */
    public interface Host extends UiKitProvider {
        Window ownerWindow();

        LaunchBackgroundPeriod resolveLaunchBackgroundPeriod();
    }
}
