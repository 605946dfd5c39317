/*
 * Drives the real LauncherScreen on the JavaFX thread against a loopback TestBackend and checks
 * what the user sees in label texts. onFx runs a task on the FX thread and blocks the test thread
 * for its result, and await polls such tasks until the window reaches an expected state. The test
 * walks through startup, dismissing sign-in, nickname validation, saving the nickname through the
 * backend and a restart that reuses the stored account. Platform.startup must run before any onFx
 * call, since runLater needs a started toolkit.
 */
package calderia.loli.ui.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calderia.loli.TestBackend;
import calderia.loli.launcher.backend.auth.LauncherExchange;
import calderia.loli.launcher.backend.auth.LauncherUser;
import calderia.loli.launcher.backend.auth.YggdrasilProfile;
import calderia.loli.launcher.backend.auth.YggdrasilSession;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.ui.launcher.accounts.onboarding.AccountOnboarding;

/**
 * Runs the launcher window in a real display (Xvfb in CI) against a loopback backend.
 */
class LauncherScreenTest {
    /**
     * Becomes the launcher home, so accounts.json and other state start empty.
     */
    @TempDir
    Path home;

    /**
     * Scene-graph access must happen on the FX thread; failures from the task are rethrown through
     * the future, and a hung FX thread ends the wait after 10 seconds.
     */
    private static <T> T onFx(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    /**
     * Polls up to 100 times with 100 ms pauses, about 10 seconds, treating null and false as not
     * yet ready.
     */
    private static <T> T await(Callable<T> probe) throws Exception {
        for (int i = 0; i < 100; i++) {
            T value = onFx(probe);
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out waiting for the window.");
    }

    private static Stage dialog() {
        // The main window holds the account list view, so the first showing window without one is
        // taken to be a dialog; null means no dialog is open.
        return (Stage) Window.getWindows().stream().filter(window -> window.isShowing() && window.getScene().lookup(".list-view") == null).findFirst().orElse(null);
    }

    private static List<String> texts(Window window) {
        return window.getScene().getRoot().lookupAll(".label").stream().map(node -> ((Label) node).getText()).toList();
    }

    private static void click(Window window, String buttonText) {
        // The button text lives in a label, so the click event is fired on the label's parent;
        // orElseThrow fails the test if no label has that text.
        Node label = window.getScene().getRoot().lookupAll(".label").stream().filter(node -> buttonText.equals(((Label) node).getText())).findFirst().orElseThrow();
        // A synthesized primary-button single click, enough to reach mouse-clicked handlers
        // without a real pointer.
        Event.fireEvent(label.getParent(), new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
    }

    @Test
    void signInOpensAtStartAndTheNicknameIsValidatedSavedAndKept() throws Exception {
        System.setProperty("launcher.home", home.toString());
        try (TestBackend backend = new TestBackend()) {
            // The reply carries a new web token and the renamed profile; the later assertions
            // check that both are stored.
            backend.reply("PATCH /auth/launcher/username", 200, "{\"accessToken\":\"web-2\",\"tokenType\":\"Bearer\",\"user\":{\"id\":\"u1\",\"email\":\"e\","
                    + "\"username\":\"Steve_01\",\"discordUsername\":\"disc\",\"discordHasRequiredRole\":true},\"yggdrasil\":{\"accessToken\":\"y2\","
                    + "\"clientToken\":\"c\",\"selectedProfile\":{\"id\":\"p1\",\"name\":\"Steve_01\"}}}");
            backend.reply("GET /skins", 200, "[{\"id\":\"s1\",\"name\":\"Cape\",\"slim\":false,\"url\":\"/files/skins/s1.png\",\"active\":true}]");
            Platform.startup(() -> { });
            // Keeps the FX runtime alive when the last window closes, so later dialogs and the
            // restart can still open.
            Platform.setImplicitExit(false);
            Stage stage = onFx(Stage::new);
            LauncherScreen screen = onFx(() -> {
                LauncherScreen launcher = new LauncherScreen();
                launcher.start(stage);
                return launcher;
            });

            Stage signIn = await(LauncherScreenTest::dialog);
            assertTrue(onFx(() -> texts(signIn)).containsAll(List.of("Sign in", "Link your Discord account to start playing.")));
            Platform.runLater(() -> Event.fireEvent(signIn.getScene().getRoot(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false)));
            await(() -> !signIn.isShowing() && texts(stage).contains("Sign in to play."));
            // The backend has no manifest route, so the modpack sync fails and reports it on the
            // main window.
            await(() -> texts(stage).contains("Modpack sync failed: no route"));

            LauncherUser user = new LauncherUser("u1", "e", "player", true, null, "disc", null, null, null, null, true, true);
            Account account = new LauncherExchange("web-1", "Bearer", user, new YggdrasilSession("y", "c", new YggdrasilProfile("p1", "player"))).toAccount("u1");
            // As the sign-in dialog registers an account that still has its rename: stored first,
            // then replaced by the renamed one.
            Platform.runLater(() -> {
                screen.storeManagedAccount(account);
                new AccountOnboarding(screen).requestInitialMinecraftUsername(account, account.username());
            });
            Stage nickname = await(LauncherScreenTest::dialog);
            TextField field = (TextField) nickname.getScene().lookup(".text-field");
            // The current name starts selected, so typing replaces it.
            await(() -> "player".equals(field.getSelectedText()));
            // Each pair is an input and the error it must show: empty, too short, and a character
            // outside letters, digits and underscore.
            for (String[] invalid : new String[][] {{"", "Enter a nickname."}, {"ab", "Use 3 to 16 letters, digits or underscores."}, {"name-1", "Use 3 to 16 letters, digits or underscores."}}) {
                onFx(() -> {
                    field.setText(invalid[0]);
                    click(nickname, "Save nickname");
                    return null;
                });
                assertTrue(onFx(() -> texts(nickname)).contains(invalid[1]));
            }
            // Invalid nicknames are rejected locally without contacting the backend.
            assertTrue(backend.requests.stream().noneMatch(request -> request.route().startsWith("PATCH")));

            onFx(() -> {
                // Surrounding spaces are trimmed; the request body below carries plain "Steve_01".
                field.setText(" Steve_01 ");
                click(nickname, "Save nickname");
                return null;
            });
            await(() -> texts(stage).containsAll(List.of("Account Steve_01 is linked to the launcher.", "Connected as Steve_01. Skins: Cape", "Ready to play.")));
            assertEquals("{\"username\":\"Steve_01\"}", backend.last("PATCH /auth/launcher/username").text());
            // The rename is authorized with the token the account had before, while the stored
            // account takes the new one from the reply.
            assertEquals("Bearer web-1", backend.last("PATCH /auth/launcher/username").authorization());
            assertTrue(Files.readString(home.resolve("accounts.json")).contains("\"webToken\":\"web-2\""));

            Stage restarted = onFx(Stage::new);
            onFx(() -> {
                new LauncherScreen().start(restarted);
                return null;
            });
            assertEquals(List.of("Steve_01 (Discord: disc), current"), onFx(() -> ((ListView<?>) restarted.getScene().lookup(".list-view")).getItems()));
            // With a stored account, the restarted launcher opens no sign-in dialog and lists the
            // renamed account as current.
            assertEquals(null, onFx(LauncherScreenTest::dialog));
        }
    }
}
