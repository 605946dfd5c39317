package calderia.loli.launcher.settings;

import java.io.File;

/**
 * The launcher's settings: each is a system property that wins over an environment variable, and
 * is read on every call so that a changed value takes effect at once.
 */
public final class LauncherSettings {
    private LauncherSettings() {
    }

    public static String setting(String property, String environmentVariable, String fallback) {
        String value = System.getProperty(property);
        if (value == null || value.isBlank()) {
            value = System.getenv(environmentVariable);
        }
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    /**
     * Holds the accounts file, the game folder and the modpack sync state.
     */
    public static File launcherHome() {
        return new File(setting("launcher.home", "LAUNCHER_HOME", new File(System.getProperty("user.home"), ".calderia-launcher").getPath()));
    }

    public static File gameDirectory() {
        return new File(launcherHome(), "game");
    }
}
