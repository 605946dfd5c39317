/*
 * Reads named fields from a Gson JsonObject. The required variants reject a missing field, and the
 * nullable ones return null for it.
 */
package calderia.loli.launcher.backend.http;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import calderia.loli.launcher.backend.BackendException;

/**
 * Reads single fields of a backend reply, treating a missing field and a JSON null alike.
 */
public final class JsonFieldReader {
    private JsonFieldReader() {
    }

    public static String stringValue(JsonObject json, String name) {
        String value = nullableStringValue(json, name);
        // The BackendException names the field and has status code 0.
        if (value == null) {
            throw new BackendException("Missing backend field: " + name);
        }
        return value;
    }

    public static String nullableStringValue(JsonObject json, String name) {
        JsonElement element = json.get(name);
        // Gson's getAsString turns a number into its text, so 42 reads as "42".
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    public static boolean booleanValue(JsonObject json, String name) {
        // A missing or null field reads as false, not as an error.
        return Boolean.TRUE.equals(nullableBooleanValue(json, name));
    }

    public static Boolean nullableBooleanValue(JsonObject json, String name) {
        JsonElement element = json.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsBoolean();
    }
}
