package calderia.loli.utils;

/**
 * Runs work off the FX thread on threads that never keep the launcher alive after its window
 * closes.
 */
public final class BackgroundTaskSupport {
    private BackgroundTaskSupport() {
    }

    public static void startDaemon(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }
}
