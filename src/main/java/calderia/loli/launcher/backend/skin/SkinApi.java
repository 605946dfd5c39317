/*
 * Lists, uploads, activates and deletes the signed-in user's skins on the backend. Each call takes
 * the web token from the account's properties before making its request, so an unlinked account
 * fails with a BackendException. Every JSON reply is mapped by one shared parser.
 */
package calderia.loli.launcher.backend.skin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import calderia.loli.launcher.backend.auth.BackendAccountProperties;
import calderia.loli.launcher.backend.http.BackendHttpClient;
import calderia.loli.launcher.backend.http.JsonFieldReader;
import calderia.loli.minecraft.auth.Account;

/**
 * The user's skin wardrobe; every call carries the account's web token.
 */
public final class SkinApi {
    private SkinApi() {
    }

    public static List<RemoteSkin> getSkins(Account account) throws IOException {
        List<RemoteSkin> skins = new ArrayList<>();
        // The reply must be a JSON array of skin objects, and the list keeps the backend's order.
        for (JsonElement element : BackendHttpClient.requestJsonArray("/skins", "GET", BackendAccountProperties.requireWebToken(account), null, null)) {
            skins.add(parseSkin(element.getAsJsonObject()));
        }
        return skins;
    }

    /**
     * Reads the whole file first, so a missing file fails before anything is sent.
     */
    public static RemoteSkin uploadSkin(Account account, String name, boolean slim, File file) throws IOException {
        return uploadSkin(account, name, slim, Files.readAllBytes(file.toPath()), file.getName());
    }

    public static RemoteSkin uploadSkin(Account account, String name, boolean slim, byte[] fileBytes, String fileName) throws IOException {
        String webToken = BackendAccountProperties.requireWebToken(account);
        // A random UUID with its dashes removed makes it unlikely that the boundary occurs inside
        // the image bytes.
        String boundary = "LauncherBoundary" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        BackendHttpClient.writeFormField(body, boundary, "name", name);
        BackendHttpClient.writeFormField(body, boundary, "slim", String.valueOf(slim));
        // The file part is always labelled image/png, whatever the file's name.
        BackendHttpClient.writeFileField(body, boundary, "file", fileName, "image/png", fileBytes);
        // The closing delimiter, the boundary followed by "--", ends the multipart body and must
        // come after every part.
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // The Content-Type must name the same boundary that the body uses.
        return parseSkin(BackendHttpClient.requestJson("/skins", "POST", webToken, body.toByteArray(), "multipart/form-data; boundary=" + boundary));
    }

    public static RemoteSkin activateSkin(Account account, String skinId) throws IOException {
        return parseSkin(BackendHttpClient.requestJson(skinPath(skinId) + "/activate", "POST", BackendAccountProperties.requireWebToken(account), null, null));
    }

    public static void deleteSkin(Account account, String skinId) throws IOException {
        // Whatever request returns is not used.
        BackendHttpClient.request(skinPath(skinId), "DELETE", BackendAccountProperties.requireWebToken(account), null, null);
    }

    private static String skinPath(String skinId) {
        // Form-style encoding keeps an id with special characters inside one path segment: "a b/c"
        // becomes "a+b%2Fc".
        return "/skins/" + URLEncoder.encode(skinId, StandardCharsets.UTF_8);
    }

    private static RemoteSkin parseSkin(JsonObject json) {
        // id, name and url are required; a missing slim or active field reads as false.
        return new RemoteSkin(
            JsonFieldReader.stringValue(json, "id"),
            JsonFieldReader.stringValue(json, "name"),
            JsonFieldReader.booleanValue(json, "slim"),
            JsonFieldReader.stringValue(json, "url"),
            JsonFieldReader.booleanValue(json, "active")
        );
    }
}
