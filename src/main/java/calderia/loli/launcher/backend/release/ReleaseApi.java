/*
 * Fetches the launcher release the backend currently offers and maps its reply to a
 * LauncherRelease.
 */
package calderia.loli.launcher.backend.release;

import com.google.gson.JsonObject;

import java.io.IOException;

import calderia.loli.launcher.backend.http.BackendHttpClient;
import calderia.loli.launcher.backend.http.JsonFieldReader;

public final class ReleaseApi {
    private ReleaseApi() {
    }

    public static LauncherRelease getCurrentLauncherRelease() throws IOException {
        JsonObject json = BackendHttpClient.requestJson("/launcher/release", "GET", null, null, null);
        // All four fields are required. size may come as a JSON number or a string; a non-numeric
        // one throws NumberFormatException.
        return new LauncherRelease(
            JsonFieldReader.stringValue(json, "version"),
            JsonFieldReader.stringValue(json, "downloadUrl"),
            JsonFieldReader.stringValue(json, "sha256"),
            Long.parseLong(JsonFieldReader.stringValue(json, "size"))
        );
    }
}
