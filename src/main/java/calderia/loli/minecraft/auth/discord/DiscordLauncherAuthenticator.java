/*
 * Signs a player in by opening the backend's Discord authorize page in the browser and waiting for
 * the browser to be redirected to a temporary HTTP listener on the loopback address. auth starts
 * the listener on a free port and builds the redirect URI from that port. It then blocks on a
 * future that handleCallback completes with the exchange code, or fails with the error taken from
 * the query string. The code is traded with the backend for the launcher account, and the listener
 * is stopped whether sign-in succeeds, fails or times out.
 */
package calderia.loli.minecraft.auth.discord;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.backend.auth.LauncherExchange;
import calderia.loli.minecraft.auth.Account;

/**
 * Signs the player in through Discord in the browser: the backend sends the browser back to a
 * one-shot loopback listener with an exchange code, which is traded for the launcher account.
 */
public final class DiscordLauncherAuthenticator {
    /**
     * Caps how long auth waits for the browser; once five minutes pass, the wait ends in an
     * IOException about the timeout.
     */
    private static final long CALLBACK_TIMEOUT_MINUTES = 5L;

    /**
     * Blocks until the browser comes back or the wait runs out; call it off the FX thread.
     */
    public Account auth() throws IOException, InterruptedException {
        // Shared between the calling thread and the listener's handler; only the first complete or
        // completeExceptionally takes effect, so a second callback changes nothing.
        CompletableFuture<String> exchangeCode = new CompletableFuture<>();
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/callback", exchange -> handleCallback(exchange, exchangeCode));
        server.start();
        try {
            String redirectUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/callback";
            openBrowser(LauncherBackendClient.launcherDiscordAuthorizeUrl(redirectUri));
            // get rethrows a failure set by handleCallback wrapped in ExecutionException, which is
            // unwrapped below.
            LauncherExchange launcherExchange = LauncherBackendClient.exchangeDiscordLauncher(
                    exchangeCode.get(CALLBACK_TIMEOUT_MINUTES, TimeUnit.MINUTES));
            // The backend user's id is the identifier, so signing the same user in again replaces
            // the stored account.
            return launcherExchange.toAccount(launcherExchange.user().id());
        } catch (ExecutionException ex) {
            // Passes the cause's message on, so the error text from the callback query becomes the
            // IOException message.
            throw new IOException(ex.getCause().getMessage(), ex.getCause());
        } catch (TimeoutException ex) {
            throw new IOException("Discord sign-in timed out.", ex);
        } finally {
            // A delay of 0 closes the listener at once and frees the port, even after a timeout.
            server.stop(0);
        }
    }

    /**
     * Parses the raw query by hand: pairs without '=' or with an empty name are dropped, only
     * values are URL-decoded, and a repeated name keeps its last value; e.g. exchangeCode=ab%2Bc
     * yields the code ab+c.
     */
    private static void handleCallback(HttpExchange exchange, CompletableFuture<String> exchangeCode) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int separator = pair.indexOf('=');
            if (separator > 0) {
                query.put(pair.substring(0, separator), URLDecoder.decode(pair.substring(separator + 1), StandardCharsets.UTF_8));
            }
        }
        String code = query.get("exchangeCode");
        String error = query.get("error");
        // An error parameter means failure even when a code is also present, and a missing or
        // blank code also counts as failure.
        boolean signedIn = error == null && code != null && !code.isBlank();
        byte[] page = ("<html><body><p>" + (signedIn
                ? "Signed in. You can close this tab and return to the launcher."
                : "Sign-in failed. Return to the launcher.") + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        // The page is written before the future is completed, so the browser has its reply before
        // auth can go on to stop the listener.
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(page);
        }
        if (signedIn) {
            exchangeCode.complete(code);
        } else {
            exchangeCode.completeExceptionally(new IOException(error == null ? "Discord sign-in returned no code." : error));
        }
    }

    /**
     * Uses the desktop's browser where Java can reach it, else xdg-open.
     */
    private static void openBrowser(String url) throws IOException {
        // Prefers the AWT Desktop browse action; without it, falls back to starting xdg-open,
        // whose exit status is not checked.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI.create(url));
            return;
        }
        new ProcessBuilder("xdg-open", url).inheritIO().start();
    }
}
