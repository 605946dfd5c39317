/*
 * Holds the launcher's colour constants and the CSS strings set on the onboarding dialog panes;
 * the logo frame's border colour is built from GOLD by rgb.
 */
package calderia.loli.ui.theme;

import javafx.scene.paint.Color;

/**
 * The launcher's colours and the CSS of the onboarding dialogs.
 */
public final class LauncherTheme {
    public static final Color GOLD = Color.rgb(212, 175, 55);
    public static final Color BODY = Color.rgb(214, 208, 196);
    public static final Color ERROR = Color.rgb(232, 92, 80);

    /**
     * Uses GOLD, which is declared above this line; static initializers run in declaration order.
     */
    public static final String ONBOARDING_LOGO_FRAME = "-fx-background-color: rgba(20, 16, 12, 0.85); -fx-background-radius: 48;"
            + " -fx-border-color: " + rgb(GOLD) + "; -fx-border-radius: 48; -fx-border-width: 2;";
    public static final String ONBOARDING_BLEND = "-fx-background-color: linear-gradient(to bottom, rgba(18, 14, 10, 0.55), rgba(18, 14, 10, 0.92));"
            + " -fx-background-radius: 16;";
    public static final String ONBOARDING_VIGNETTE = "-fx-background-color: radial-gradient(center 50% 50%, radius 75%, transparent, rgba(0, 0, 0, 0.6));"
            + " -fx-background-radius: 16;";
    public static final String ONBOARDING_SURFACE = "-fx-background-color: rgb(24, 20, 16); -fx-background-radius: 16;"
            + " -fx-border-color: rgba(212, 175, 55, 0.45); -fx-border-radius: 16;";
    public static final String ONBOARDING_CONTAINER = "-fx-background-color: transparent;";

    private LauncherTheme() {
    }

    /**
     * The colour as CSS, for example rgb(212, 175, 55).
     */
    public static String rgb(Color color) {
        // Each channel is a double from 0 to 1, scaled by 255 and rounded, e.g. GOLD's red is
        // 212/255, about 0.831, which gives back 212.
        return "rgb(" + Math.round(color.getRed() * 255) + ", " + Math.round(color.getGreen() * 255) + ", " + Math.round(color.getBlue() * 255) + ")";
    }
}
