/*
 * Fetches the modpack manifest from the backend and turns its JSON into a ModpackManifest. Arrays
 * that are missing, or not arrays, read as empty. Each file entry must carry all four fields, or
 * the whole call fails with a BackendException naming the missing field.
 */
package calderia.loli.launcher.backend.modpack;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import calderia.loli.launcher.backend.http.BackendHttpClient;
import calderia.loli.launcher.backend.http.JsonFieldReader;

public final class ModpackApi {
    private ModpackApi() {
    }

    public static ModpackManifest getModpackManifest() throws IOException {
        JsonObject json = BackendHttpClient.requestJson("/modpack/manifest", "GET", null, null, null);
        List<ModpackFile> files = new ArrayList<>();
        for (JsonElement element : arrayValue(json, "files")) {
            JsonObject file = element.getAsJsonObject();
            // size is read as a string and then parsed, so both 1024 and "1024" give 1024L; a
            // non-numeric value throws NumberFormatException.
            files.add(new ModpackFile(
                JsonFieldReader.stringValue(file, "relativePath"),
                JsonFieldReader.stringValue(file, "downloadUrl"),
                JsonFieldReader.stringValue(file, "sha256"),
                Long.parseLong(JsonFieldReader.stringValue(file, "size"))
            ));
        }
        // version is the only top-level field that may be null.
        return new ModpackManifest(JsonFieldReader.nullableStringValue(json, "version"), files, roots(json, "autoSyncRoots"), roots(json, "seedOnceRoots"));
    }

    /**
     * A missing root list means no roots of that kind.
     */
    private static List<String> roots(JsonObject json, String name) {
        List<String> roots = new ArrayList<>();
        for (JsonElement element : arrayValue(json, name)) {
            roots.add(element.getAsString());
        }
        return roots;
    }

    private static JsonArray arrayValue(JsonObject json, String name) {
        JsonElement element = json.get(name);
        // A field that is present but of another type, such as an object, also gives an empty
        // array rather than an error.
        return element == null || !element.isJsonArray() ? new JsonArray() : element.getAsJsonArray();
    }
}
