/*
 * Sends HTTP requests to the backend with java.net.http and turns the replies into Gson JSON or
 * files on disk. request builds a new HttpClient for each call, adds the optional bearer and
 * content-type headers, and passes the body to parseResponse, which maps a status of 400 or more
 * to a BackendException carrying a message taken from the body. downloadFile retries its URL list
 * for up to three rounds; each try streams into a sibling ".part" file that replaces the
 * destination only once the byte count checks out. The multipart helpers append parts to a buffer
 * the caller owns, and no mutable state is shared between calls.
 */
package calderia.loli.launcher.backend.http;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.BiConsumer;

import calderia.loli.launcher.backend.BackendConfig;
import calderia.loli.launcher.backend.BackendException;
import calderia.loli.utils.files.AtomicFileSupport;

public final class BackendHttpClient {
    /**
     * The minimum gap between progress callbacks; the callback for reaching Content-Length ignores
     * it so the final total is always reported.
     */
    private static final long PROGRESS_REPORT_INTERVAL_MS = 100L;

    private BackendHttpClient() {
    }

    /**
     * Blank or unparseable bodies of successful replies come back from request as JsonNull, so a
     * 2xx with an empty body fails here with "Unexpected backend response."
     */
    public static JsonObject requestJson(String path, String method, String bearerToken, byte[] body, String contentType) throws IOException {
        JsonElement result = request(path, method, bearerToken, body, contentType);
        if (result == null || result.isJsonNull() || !result.isJsonObject()) {
            throw new BackendException("Unexpected backend response.");
        }

        return result.getAsJsonObject();
    }

    /**
     * Works like requestJson but requires a top-level JSON array, such as a list reply.
     */
    public static JsonArray requestJsonArray(String path, String method, String bearerToken, byte[] body, String contentType) throws IOException {
        JsonElement result = request(path, method, bearerToken, body, contentType);
        if (result == null || result.isJsonNull() || !result.isJsonArray()) {
            throw new BackendException("Unexpected backend response.");
        }

        return result.getAsJsonArray();
    }

    /**
     * The path goes through BackendConfig.resolveAbsoluteUrl before URI.create, with the connect
     * timeout set on the client and the overall timeout set on the request. The reply body is
     * decoded as UTF-8.
     */
    public static JsonElement request(String path, String method, String bearerToken, byte[] body, String contentType) throws IOException {
        try {
            HttpClient httpClient = buildHttpClient();
            HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(BackendConfig.resolveAbsoluteUrl(path)))
                .timeout(Duration.ofMillis(BackendConfig.requestTimeoutMillis()))
                .header("Accept", "application/json");

            // A null or blank token leaves out the Authorization header, which is how
            // unauthenticated calls such as the Discord exchange are sent.
            if (bearerToken != null && !bearerToken.isBlank()) {
                builder.header("Authorization", "Bearer " + bearerToken);
            }

            if (contentType != null && !contentType.isBlank()) {
                builder.header("Content-Type", contentType);
            }

            // The method string is passed through as given, so verbs like PATCH work; a null body
            // becomes noBody().
            HttpRequest request = builder
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body))
                .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            return parseResponse(response.body(), response.statusCode());
        } catch (InterruptedException ex) {
            // The interrupt flag is restored before wrapping, so the calling thread still sees the
            // interrupt while callers only have to handle IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Backend request interrupted.", ex);
        }
    }

    /**
     * Example with urls [a, b] that both fail: round one tries a and b with 200 ms pauses after
     * each, round two pauses 400 ms after each, round three does not pause, so there are six tries
     * and 1200 ms of sleep in total. Blank or null entries are skipped without a pause; if every
     * entry is blank, the generic "Backend download failed." is thrown.
     */
    public static void downloadFile(List<String> urls, File destination, BiConsumer<Long, Long> progressListener) throws IOException {
        if (urls == null || urls.isEmpty()) {
            throw new IOException("Download URL is missing.");
        }

        // Only the most recent failure is kept and rethrown at the end; earlier ones are dropped.
        IOException lastException = null;
        for (int attempt = 1; attempt <= 3; attempt++) {
            for (String url : urls) {
                if (url == null || url.isBlank()) {
                    continue;
                }

                try {
                    downloadFileOnce(url, destination, progressListener);
                    return;
                } catch (IOException ex) {
                    lastException = ex;
                    try {
                        // Errors from this cleanup are swallowed so that the download error, not a
                        // delete error, is the one reported.
                        Files.deleteIfExists(destination.toPath());
                    } catch (IOException ignored) {
                    }

                    // Back off after each failed URL, except in the last attempt
                    if (attempt < 3) {
                        try {
                            // Sleeps 200 ms times the round number: 200 ms in round one, 400 ms in
                            // round two.
                            Thread.sleep(200L * attempt);
                        } catch (InterruptedException interruptedException) {
                            Thread.currentThread().interrupt();
                            throw new IOException("Backend download interrupted.", interruptedException);
                        }
                    }
                }
            }
        }

        throw lastException == null ? new IOException("Backend download failed.") : lastException;
    }

    /**
     * Writes one multipart text part: the boundary line, the Content-Disposition header, a blank
     * line, the value and a closing CRLF. Example: boundary "X", name "slim", value "true" gives
     * "--X\r\nContent-Disposition: form-data; name=\"slim\"\r\n\r\ntrue\r\n". The caller must
     * write the final "--X--" terminator, and a null value throws NullPointerException.
     */
    public static void writeFormField(ByteArrayOutputStream output, String boundary, String name, String value) throws IOException {
        output.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        output.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        output.write(value.getBytes(StandardCharsets.UTF_8));
        output.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Same layout as writeFormField, plus a filename in the disposition and a Content-Type line
     * before the raw bytes.
     */
    public static void writeFileField(ByteArrayOutputStream output, String boundary, String name, String filename, String mimeType, byte[] fileBytes) throws IOException {
        output.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        output.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"\r\n").getBytes(StandardCharsets.UTF_8));
        output.write(("Content-Type: " + mimeType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        output.write(fileBytes);
        output.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    private static void downloadFileOnce(String url, File destination, BiConsumer<Long, Long> progressListener) throws IOException {
        File parent = destination.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }

        // The partial file is created beside the destination so the final replace stays within one
        // directory.
        Path partialFile = AtomicFileSupport.createSiblingTempFile(destination.toPath(), ".part");
        HttpClient httpClient = buildHttpClient();

        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(BackendConfig.resolveAbsoluteUrl(url)))
            .timeout(Duration.ofMillis(BackendConfig.requestTimeoutMillis()))
            .header("Accept", "*/*")
            .GET()
            .build();

        try {
            // The body is read as a stream, so large files are never held in memory in full.
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            if (response.statusCode() >= 400) {
                // The unread body is closed before throwing to release the connection; the thrown
                // BackendException still carries the status code.
                response.body().close();
                throw BackendException.ofStatus("Download failed with HTTP " + response.statusCode() + ".", response.statusCode());
            }

            try (InputStream inputStream = response.body()) {
                // Content-Length is -1 when the header is missing.
                long totalBytes = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
                byte[] buffer = new byte[8192];
                long bytesReadTotal = 0L;
                long lastProgressReportMs = 0L;

                try (OutputStream outputStream = Files.newOutputStream(partialFile)) {
                    // With a known length, reads are capped at the bytes still expected, so
                    // nothing past Content-Length is consumed. Example: 20000 bytes are read as
                    // 8192, 8192, 3616, after which remaining is 0 and the loop ends. With an
                    // unknown or zero length, remaining stays at Long.MAX_VALUE and reading runs
                    // until end of stream.
                    long remaining = totalBytes > 0L ? totalBytes : Long.MAX_VALUE;
                    while (remaining > 0L) {
                        // The cast is lossless because the minimum is at most 8192.
                        int maxRead = (int) Math.min(buffer.length, remaining);
                        int bytesRead = inputStream.read(buffer, 0, maxRead);
                        if (bytesRead < 0) {
                            break;
                        }
                        // A zero-byte read just loops again without writing or reporting progress.
                        if (bytesRead == 0) {
                            continue;
                        }

                        outputStream.write(buffer, 0, bytesRead);
                        bytesReadTotal += bytesRead;
                        if (totalBytes > 0L) {
                            remaining -= bytesRead;
                        }

                        if (progressListener != null) {
                            long now = System.currentTimeMillis();
                            // With an unknown length, completed is never true, so the listener
                            // gets (n, -1) at most every 100 ms and no forced final call.
                            boolean completed = totalBytes > 0L && bytesReadTotal >= totalBytes;
                            if (completed || now - lastProgressReportMs >= PROGRESS_REPORT_INTERVAL_MS) {
                                lastProgressReportMs = now;
                                progressListener.accept(bytesReadTotal, totalBytes);
                            }
                        }
                    }
                }

                // A stream that ends early against a known length fails here; the finally block
                // deletes the .part file, and downloadFile moves on to the next URL or round.
                if (totalBytes > 0L && bytesReadTotal != totalBytes) {
                    throw new IOException("Incomplete download for " + destination.getAbsolutePath() + ": expected " + totalBytes + " bytes, got " + bytesReadTotal + " bytes.");
                }
            }

            // The destination is replaced only after both streams are closed and the size check
            // has passed.
            AtomicFileSupport.replace(partialFile, destination.toPath());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException("Backend download interrupted.", ex);
        } finally {
            // Runs on success and on failure; deleteIfExists does not throw when the file is
            // already gone.
            Files.deleteIfExists(partialFile);
        }
    }

    /**
     * Each request builds its own client with the configured connect timeout, so no connection
     * pool is shared between calls.
     */
    private static HttpClient buildHttpClient() {
        return HttpClient.newBuilder().connectTimeout(Duration.ofMillis(BackendConfig.connectTimeoutMillis())).build();
    }

    /**
     * Package-private. Invalid JSON is turned into JsonNull instead of an exception, so an error
     * reply with a non-JSON body still gets a message from the raw text. Statuses below 400,
     * including 3xx, are returned as parsed, since the default HttpClient does not follow
     * redirects.
     */
    static JsonElement parseResponse(String body, int statusCode) {
        JsonElement parsed;
        try {
            parsed = body == null || body.isBlank() ? JsonNull.INSTANCE : JsonParser.parseString(body);
        } catch (Exception ignored) {
            parsed = JsonNull.INSTANCE;
        }

        if (statusCode >= 400) {
            throw BackendException.ofStatus(extractErrorMessage(parsed, body, statusCode), statusCode);
        }

        return parsed;
    }

    /**
     * Precedence: the first element of a non-empty "message" array, then a primitive "message",
     * then a primitive "error", then the raw body, then a generic text. Example: {"message":["name
     * too short","x"]} gives "name too short"; an empty 502 reply gives "Backend request failed
     * with HTTP 502."
     */
    private static String extractErrorMessage(JsonElement parsed, String body, int statusCode) {
        if (parsed != null && parsed.isJsonObject()) {
            JsonObject object = parsed.getAsJsonObject();
            JsonElement messageElement = object.get("message");
            if (messageElement != null) {
                if (messageElement.isJsonArray() && !messageElement.getAsJsonArray().isEmpty()) {
                    return messageElement.getAsJsonArray().get(0).getAsString();
                }

                if (messageElement.isJsonPrimitive()) {
                    return messageElement.getAsString();
                }
            }

            JsonElement errorElement = object.get("error");
            if (errorElement != null && errorElement.isJsonPrimitive()) {
                return errorElement.getAsString();
            }
        }

        return body == null || body.isBlank() ? "Backend request failed with HTTP " + statusCode + "." : body;
    }
}
