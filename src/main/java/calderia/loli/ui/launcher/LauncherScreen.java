/*
 * JavaFX application that shows the stored accounts, the current account's launch access and
 * skins, and the modpack sync progress, and acts as host for the onboarding flow and its dialogs.
 * start loads the accounts file and builds the window. It then opens the Discord onboarding dialog
 * when no current account resolves, or otherwise fetches the skins in the background. Background
 * work runs on daemon threads and posts each label update back through Platform.runLater.
 * Onboarding hands a signed-in account to storeManagedAccount, which replaces storedAccounts with
 * a new value, rewrites the accounts file and makes that account current.
 */
package calderia.loli.ui.launcher;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.backend.auth.LaunchAccessDecision;
import calderia.loli.launcher.backend.skin.RemoteSkin;
import calderia.loli.launcher.settings.LauncherSettings;
import calderia.loli.launcher.settings.UISettings;
import calderia.loli.launcher.update.modpack.ModpackSynchronizer;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.ui.launcher.accounts.onboarding.AccountOnboarding;
import calderia.loli.ui.launcher.accounts.onboarding.OnboardingDialogFactory;
import calderia.loli.ui.launcher.components.LauncherButtons;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.launcher.launch.state.LaunchBackgroundPeriod;
import calderia.loli.utils.BackgroundTaskSupport;

/**
 * The launcher's main window and the owning screen of the onboarding dialogs: it stores the
 * accounts, shows their launch access and skins, and syncs the modpack on start.
 */
public final class LauncherScreen extends Application implements AccountOnboarding.Host, OnboardingDialogFactory.Host {
    /**
     * A single shared Gson reads and writes the accounts file as StoredAccounts JSON.
     */
    private static final Gson GSON = new Gson();

    private final LauncherUiKit uiKit = new LauncherUiKit();
    /**
     * Loaded at construction from lang/messages for the default locale, so a missing bundle fails
     * before start runs.
     */
    private final ResourceBundle translations = ResourceBundle.getBundle("lang/messages");
    /**
     * Both receive this screen as their host while it is still being constructed, when stage and
     * storedAccounts are still null.
     */
    private final OnboardingDialogFactory dialogFactory = new OnboardingDialogFactory(this);
    private final AccountOnboarding onboarding = new AccountOnboarding(this);
    private final ListView<String> accountList = new ListView<>();
    /**
     * Uses uiKit, which is declared above, so it is already set when these field initializers run.
     */
    private final Label launchSummaryLabel = uiKit.paragraph("");
    private final Label skinsLabel = uiKit.messageLabel();
    private final Label feedbackLabel = uiKit.messageLabel();
    private final Label modpackLabel = uiKit.messageLabel();
    private Stage stage;
    /**
     * Null until start loads it; resolveAccount and the other host methods read it, so they must
     * run after start.
     */
    private StoredAccounts storedAccounts;

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) {
        stage = primaryStage;
        // Read on the FX thread before any widget is built; an unreadable file throws
        // UncheckedIOException out of start.
        storedAccounts = loadAccounts();
        AnchorPane signInButton = LauncherButtons.textButton(UISettings.colorStyle.getSwitch().account, 260, 42,
                tr("ui.launcher.sign_in"), UISettings.fontStyle.title, event -> onboarding.startDiscordAccountLogin());
        accountList.setPrefHeight(120);
        VBox root = new VBox(10,
                uiKit.headerLabel(tr("ui.launcher.title")),
                uiKit.paragraph(tr("ui.launcher.accounts")), accountList,
                launchSummaryLabel, skinsLabel, feedbackLabel, modpackLabel, signInButton);
        root.setPadding(new Insets(20));
        root.setStyle("-fx-background-color: rgb(24, 20, 16);");
        stage.setTitle(tr("ui.launcher.title"));
        stage.setScene(new Scene(root, 720, 520));
        stage.show();

        // These run only after the window is shown, and each reads the storedAccounts loaded
        // above.
        populateAccounts();
        refreshLaunchSummary();
        startModpackSync();
        // When no stored account matches the current identifier, runLater opens the onboarding
        // dialog after start has returned and the window is up; otherwise the skins list is
        // fetched with no leading message.
        if (resolveAccount() == null) {
            Platform.runLater(() -> onboarding.openDiscordOnboardingDialog(true));
        } else {
            refreshRemoteWardrobeSkins("", false);
        }
    }

    private void startModpackSync() {
        BackgroundTaskSupport.startDaemon("modpack-sync", () -> {
            try {
                // Progress callbacks arrive on the sync thread, so each message is posted to the
                // FX thread.
                ModpackSynchronizer.Result result = ModpackSynchronizer.synchronize(
                        progress -> Platform.runLater(() -> uiKit.setMessage(modpackLabel, progress.message(), false)));
                Platform.runLater(() -> uiKit.setMessage(modpackLabel,
                        tr("ui.modpack.done", result.downloaded(), result.skipped(), result.removed()), false));
            } catch (Exception e) {
                // Any exception, not only IO, ends as a message in the error colour; the sync is
                // not retried.
                Platform.runLater(() -> uiKit.setMessage(modpackLabel, tr("ui.modpack.failed", summarizeException(e)), true));
            }
        });
    }

    @Override
    public Stage createOnboardingStage(String title, String description, VBox body, double width) {
        return dialogFactory.create(title, description, body, width);
    }

    @Override
    public Window ownerWindow() {
        return stage;
    }

    @Override
    public LaunchBackgroundPeriod resolveLaunchBackgroundPeriod() {
        // Hour bands: 5 to 10 is morning, 11 to 16 is day, 17 to 20 is evening, and 21 to 4 is
        // night; e.g. hour 4 fails every check and falls through to NIGHT.
        int hour = LocalTime.now().getHour();
        if (hour >= 5 && hour < 11) {
            return LaunchBackgroundPeriod.MORNING;
        }
        if (hour >= 11 && hour < 17) {
            return LaunchBackgroundPeriod.DAY;
        }
        return hour >= 17 && hour < 21 ? LaunchBackgroundPeriod.EVENING : LaunchBackgroundPeriod.NIGHT;
    }

    @Override
    public LauncherUiKit uiKit() {
        return uiKit;
    }

    @Override
    public String tr(String key, Object... args) {
        // Arguments fill MessageFormat placeholders such as {0}; a missing key throws
        // MissingResourceException.
        return MessageFormat.format(translations.getString(key), args);
    }

    @Override
    public String summarizeException(Throwable error) {
        String message = error.getMessage();
        // Falls back to the simple class name, e.g. a NullPointerException with no message becomes
        // "NullPointerException".
        return message == null || message.isBlank() ? error.getClass().getSimpleName() : message;
    }

    @Override
    public void setActionButtonInteractive(AnchorPane button, boolean interactive, double opacity) {
        // Disabling blocks clicks, because a disabled node receives no mouse events; the opacity
        // is set separately to show that state.
        button.setDisable(!interactive);
        button.setOpacity(opacity);
    }

    @Override
    public Account resolveAccount() {
        // Linear scan; a null currentIdentifier matches no account, so a freshly created state
        // resolves to null.
        for (Account account : storedAccounts.accounts()) {
            if (account.identifier().equals(storedAccounts.currentIdentifier())) {
                return account;
            }
        }
        return null;
    }

    @Override
    public void refreshLaunchSummary() {
        // Called with null when no account is current; the decision then carries a denial reason.
        LaunchAccessDecision decision = LauncherBackendClient.launchAccessDecision(resolveAccount());
        // The denial key is built from the enum name, e.g. reason NOT_LINKED reads
        // ui.launch.denied.not_linked, so each reason needs a matching bundle key.
        launchSummaryLabel.setText(decision.allowed()
                ? tr("ui.launch.allowed")
                : tr("ui.launch.denied." + decision.reason().name().toLowerCase(Locale.ROOT)));
    }

    @Override
    public void populateAccounts() {
        Account current = resolveAccount();
        // A comparison by identity is enough because current was taken from this same list; the
        // current entry uses its own translation key.
        accountList.getItems().setAll(storedAccounts.accounts().stream()
                .map(account -> tr(account == current ? "ui.accounts.entry.current" : "ui.accounts.entry",
                        account.username(), LauncherBackendClient.discordDisplayName(account)))
                .collect(Collectors.toList()));
    }

    @Override
    public void setAccountsFeedback(String message, boolean error) {
        uiKit.setMessage(feedbackLabel, message, error);
    }

    @Override
    public void refreshRemoteWardrobeSkins(String message, boolean error) {
        // Resolved on the calling thread, so the background task uses the account that was current
        // at call time even if storedAccounts changes meanwhile.
        Account account = resolveAccount();
        BackgroundTaskSupport.startDaemon("wardrobe-skins", () -> {
            try {
                List<RemoteSkin> skins = LauncherBackendClient.getSkins(account);
                String names = skins.stream().map(RemoteSkin::name).collect(Collectors.joining(", "));
                // The caller's message leads the list and trim removes the gap when it is empty,
                // e.g. message "" leaves only the skins text; the error flag keeps the caller's
                // colour.
                Platform.runLater(() -> uiKit.setMessage(skinsLabel,
                        (message + " " + tr("ui.skins.list", names.isEmpty() ? tr("ui.skins.none") : names)).trim(), error));
            } catch (Exception e) {
                Platform.runLater(() -> uiKit.setMessage(skinsLabel, tr("ui.skins.failed", summarizeException(e)), true));
            }
        });
    }

    /**
     * Replaces the stored account with the same identifier and makes the stored one current.
     */
    @Override
    public void storeManagedAccount(Account account) {
        // Copied because the loaded list may be unmodifiable, as List.of is.
        List<Account> accounts = new ArrayList<>(storedAccounts.accounts());
        // Removing by identifier keeps at most one entry per identifier, so signing in again
        // replaces the account instead of duplicating it; the new account goes last.
        accounts.removeIf(stored -> stored.identifier().equals(account.identifier()));
        accounts.add(account);
        // storedAccounts is swapped in before the write, so the new account is current in memory
        // even if the write below throws.
        storedAccounts = new StoredAccounts(account.identifier(), accounts);
        try {
            // Creates the launcher home on the first save, since loadAccounts never creates it.
            Files.createDirectories(LauncherSettings.launcherHome().toPath());
            // Rewrites the whole file with every stored account and the current identifier.
            Files.writeString(accountsFile().toPath(), GSON.toJson(storedAccounts), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static File accountsFile() {
        return new File(LauncherSettings.launcherHome(), "accounts.json");
    }

    private static StoredAccounts loadAccounts() {
        File file = accountsFile();
        // No file means no accounts and no current one.
        if (!file.isFile()) {
            return new StoredAccounts(null, List.of());
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            StoredAccounts stored = GSON.fromJson(reader, StoredAccounts.class);
            // Gson returns null for an empty file; that case and a missing accounts array both
            // fall back to the empty state.
            return stored == null || stored.accounts() == null ? new StoredAccounts(null, List.of()) : stored;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The accounts file: every stored account and which one is current.
     */
    private record StoredAccounts(String currentIdentifier, List<Account> accounts) {
    }
}
