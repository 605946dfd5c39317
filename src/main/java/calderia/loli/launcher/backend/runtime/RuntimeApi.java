/*
 * Fetches the Java runtime bundle the backend currently offers and maps its reply to a
 * RuntimeManifest.
 */
package calderia.loli.launcher.backend.runtime;

import com.google.gson.JsonObject;

import java.io.IOException;

import calderia.loli.launcher.backend.http.BackendHttpClient;
import calderia.loli.launcher.backend.http.JsonFieldReader;

public final class RuntimeApi {
    private RuntimeApi() {
    }

    public static RuntimeManifest getRuntimeManifest() throws IOException {
        JsonObject json = BackendHttpClient.requestJson("/runtime/manifest", "GET", null, null, null);
        // All four fields are required, and size is parsed from its string form, so a missing
        // field or a non-numeric size fails the call.
        return new RuntimeManifest(
            JsonFieldReader.stringValue(json, "version"),
            JsonFieldReader.stringValue(json, "downloadUrl"),
            JsonFieldReader.stringValue(json, "sha256"),
            Long.parseLong(JsonFieldReader.stringValue(json, "size"))
        );
    }
}
