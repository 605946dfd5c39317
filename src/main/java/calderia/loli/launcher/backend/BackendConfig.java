package calderia.loli.launcher.backend;

import calderia.loli.launcher.settings.LauncherSettings;

/**
 * Where the backend lives and how long to wait for it. The URL comes from the
 * launcher.backend.url property or the LAUNCHER_BACKEND_URL variable.
 */
public final class BackendConfig {
    private static final String DEFAULT_BACKEND_URL = "http://localhost:8787";

    private BackendConfig() {
    }

    public static String backendBaseUrl() {
        String url = LauncherSettings.setting("launcher.backend.url", "LAUNCHER_BACKEND_URL", DEFAULT_BACKEND_URL);
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public static String yggdrasilRootUrl() {
        return backendBaseUrl() + "/yggdrasil";
    }

    public static String authlibInjectorUrl() {
        return backendBaseUrl() + "/files/authlib-injector.jar";
    }

    /**
     * Manifests may give relative download URLs, so a path is joined to the backend URL while an
     * absolute http(s) URL stays as it is.
     */
    public static String resolveAbsoluteUrl(String pathOrUrl) {
        if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) {
            return pathOrUrl;
        }
        return backendBaseUrl() + (pathOrUrl.startsWith("/") ? "" : "/") + pathOrUrl;
    }

    public static long requestTimeoutMillis() {
        return 30_000L;
    }

    public static long connectTimeoutMillis() {
        return 10_000L;
    }
}
