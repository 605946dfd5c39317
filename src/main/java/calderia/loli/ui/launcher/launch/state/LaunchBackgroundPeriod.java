package calderia.loli.ui.launcher.launch.state;

/**
 * The part of the day whose background the launcher shows.
 */
public enum LaunchBackgroundPeriod {
    MORNING("assets/textures/backgrounds/morning.png"),
    DAY("assets/textures/backgrounds/day.png"),
    EVENING("assets/textures/backgrounds/evening.png"),
    NIGHT("assets/textures/backgrounds/night.png");

    private final String path;

    LaunchBackgroundPeriod(String path) {
        this.path = path;
    }

    /**
     * The background image's classpath resource.
     */
    public String path() {
        return path;
    }
}
