/*
 * Runs the two modal onboarding dialogs: linking an account through Discord sign-in and, when the
 * backend still allows a one-time rename, choosing a Minecraft username. Each dialog is built from
 * fresh progress widgets and shared layout helpers, then shown with showAndWait through the Host.
 * The continue button dims itself and runs the network call off the FX thread, and the result
 * comes back to the FX thread through Platform.runLater. On success the account is kept in an
 * AtomicReference and the stage is closed, so the hidden handler does the registration; if the
 * stage had already closed, registration runs directly instead.
 */
package calderia.loli.ui.launcher.accounts.onboarding;

import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.settings.UISettings;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.auth.discord.DiscordLauncherAuthenticator;
import calderia.loli.ui.launcher.callbacks.ActionButtonInteractivitySetter;
import calderia.loli.ui.launcher.callbacks.ExceptionSummaryProvider;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.callbacks.UiKitProvider;
import calderia.loli.ui.launcher.components.LauncherButtons;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.utils.BackgroundTaskSupport;

public final class AccountOnboarding {
    private static final double DIALOG_BODY_WIDTH = 340.0;
    private static final double PROGRESS_WIDTH = 320.0;

    private final Host host;
    private final LauncherUiKit uiKit;
    /**
     * Set when the sign-in dialog opens and cleared in its hidden handler, so a second call
     * returns at once instead of stacking another sign-in dialog.
     */
    private boolean onboardingFlowVisible;

    public AccountOnboarding(Host host) {
        this.host = host;
        // The UI kit is read from the host once and reused for every widget these dialogs build.
        this.uiKit = host.uiKit();
    }

    /**
     * Clears any earlier feedback and opens the dialog as user-started (startupTriggered false),
     * so closing it without signing in does not refresh the launch summary.
     */
    public void startDiscordAccountLogin() {
        host.setAccountsFeedback("", false);
        openDiscordOnboardingDialog(false);
    }

    /**
     * Blocks the caller in showAndWait until the dialog is hidden, and showAndWait requires the FX
     * thread. The flag check makes repeat calls no-ops while the dialog is showing.
     */
    public void openDiscordOnboardingDialog(boolean startupTriggered) {
        if (onboardingFlowVisible) {
            return;
        }
        onboardingFlowVisible = true;
        // Written and read on the FX thread, so the hidden handler sees it only if sign-in
        // succeeded before the dialog closed.
        AtomicReference<Account> authorizedAccount = new AtomicReference<>();
        ProgressWidgets progressWidgets = createProgressWidgets();
        Label statusLabel = progressWidgets.statusLabel();
        ProgressBar progressBar = progressWidgets.progressBar();
        HBox progressRow = progressWidgets.progressRow();

        // With no current account the initial-link text is shown; otherwise the relink text is
        // shown.
        String description = host.resolveAccount() == null
                ? host.tr("ui.onboarding.discord.description.initial")
                : host.tr("ui.onboarding.discord.description.relink");
        AnchorPane continueButton = UISettings.colorStyle.getSwitch().account.render(240, 42)
                .text(host.tr("ui.onboarding.discord.continue"), UISettings.fontStyle.title)
                .cursor(Cursor.HAND)
                .build();
        HBox continueRow = OnboardingLayouts.centeredRow(continueButton);

        Label introLabel = uiKit.paragraph(host.tr("ui.onboarding.discord.intro"));
        OnboardingLayouts.configureCenteredParagraph(introLabel, DIALOG_BODY_WIDTH);
        VBox body = OnboardingLayouts.centeredBody(DIALOG_BODY_WIDTH, 12.0,
                introLabel,
                progressRow,
                statusLabel,
                continueRow);
        OnboardingLayouts.configureCenteredMessage(statusLabel);
        Stage stage = host.createOnboardingStage(
                host.tr("ui.onboarding.discord.title"),
                description,
                body,
                460
        );

        LauncherButtons.bindStyledButtonClick(continueButton, event -> {
            setActionLoading(continueButton, progressBar, statusLabel, host.tr("ui.onboarding.discord.opening"));
            // Sign-in runs off the FX thread so the dialog keeps repainting while it waits.
            BackgroundTaskSupport.startDaemon("discord-onboarding", () -> {
                try {
                    Account account = new DiscordLauncherAuthenticator().auth();
                    // Closing fires the hidden handler below, which registers the account. If the
                    // user closed the dialog first, that handler already ran, so it is registered
                    // here.
                    Platform.runLater(() -> {
                        authorizedAccount.set(account);
                        if (stage.isShowing()) {
                            stage.close();
                        } else {
                            registerManagedAccount(account);
                        }
                    });
                } catch (Exception e) {
                    // On failure the bar is hidden, the button is enabled again and the error
                    // summary is shown. The dialog stays open so the user can retry.
                    Platform.runLater(() -> {
                        restoreActionButton(continueButton, progressBar);
                        uiKit.setMessage(statusLabel, host.tr("ui.onboarding.discord.failed", host.summarizeException(e)), true);
                    });
                }
            });
        });
        // Fires on every close, whether from a successful sign-in, the close button or Escape. The
        // flag is cleared first, because registration can open the nickname dialog from inside
        // this handler.
        stage.setOnHidden(event -> {
            onboardingFlowVisible = false;
            Account account = authorizedAccount.get();
            if (account != null) {
                registerManagedAccount(account);
                return;
            }
            // Only a startup-triggered flow refreshes the launch summary when the user leaves
            // without signing in.
            if (startupTriggered) {
                host.refreshLaunchSummary();
            }
        });
        stage.showAndWait();
    }

    /**
     * Registration has already stored the account before this dialog opens. If the user closes it
     * without saving, the stored account keeps its current name and a "finish required" error is
     * shown.
     */
    public void requestInitialMinecraftUsername(Account account, String suggestedUsername) {
        AtomicReference<Account> updatedAccount = new AtomicReference<>();
        ProgressWidgets progressWidgets = createProgressWidgets();
        Label statusLabel = progressWidgets.statusLabel();
        ProgressBar progressBar = progressWidgets.progressBar();
        HBox progressRow = progressWidgets.progressRow();

        TextField usernameField = uiKit.textField(host.tr("ui.onboarding.nickname.prompt"));
        usernameField.setText(suggestedUsername);
        usernameField.setMaxWidth(PROGRESS_WIDTH);
        HBox usernameRow = OnboardingLayouts.centeredRow(usernameField);
        AnchorPane continueButton = UISettings.colorStyle.getSwitch().launch.render(220, 42)
                .text(host.tr("ui.onboarding.nickname.save"), UISettings.fontStyle.title)
                .cursor(Cursor.HAND)
                .build();
        HBox continueRow = OnboardingLayouts.centeredRow(continueButton);

        Label introLabel = uiKit.paragraph(host.tr("ui.onboarding.nickname.intro"));
        OnboardingLayouts.configureCenteredParagraph(introLabel, DIALOG_BODY_WIDTH);
        VBox body = OnboardingLayouts.centeredBody(DIALOG_BODY_WIDTH, 12.0,
                introLabel,
                usernameRow,
                progressRow,
                statusLabel,
                continueRow
        );
        OnboardingLayouts.configureCenteredMessage(statusLabel);

        Stage stage = host.createOnboardingStage(
                host.tr("ui.onboarding.nickname.title"),
                host.tr("ui.onboarding.nickname.description"),
                body,
                470
        );

        LauncherButtons.bindStyledButtonClick(continueButton, event -> {
            // A null text counts as empty and surrounding spaces are trimmed, so "  Steve " is
            // checked and saved as "Steve".
            String username = usernameField.getText() == null ? "" : usernameField.getText().trim();
            String validationError = validateMinecraftUsername(username);
            // Invalid input only shows the message: no loading state is set and no request is
            // sent, so the button stays usable.
            if (validationError != null) {
                uiKit.setMessage(statusLabel, validationError, true);
                return;
            }

            setActionLoading(continueButton, progressBar, statusLabel, host.tr("ui.onboarding.nickname.saving"));
            BackgroundTaskSupport.startDaemon("discord-account-username", () -> {
                try {
                    // The backend reply is turned into an Account that keeps the original
                    // account's identifier.
                    Account refreshedAccount = LauncherBackendClient.updateLauncherUsername(account, username)
                            .toAccount(account.identifier());
                    // As in the sign-in dialog: a dialog already closed still records the saved name.
                    Platform.runLater(() -> {
                        updatedAccount.set(refreshedAccount);
                        if (stage.isShowing()) {
                            stage.close();
                        } else {
                            finishManagedAccountRegistration(refreshedAccount);
                        }
                    });
                } catch (Exception e) {
                    Platform.runLater(() -> {
                        restoreActionButton(continueButton, progressBar);
                        uiKit.setMessage(statusLabel, host.tr("ui.onboarding.nickname.failed", host.summarizeException(e)), true);
                    });
                }
            });
        });

        // Focusing the field and selecting all of it lets the first keystroke replace the
        // suggested name.
        stage.setOnShown(event -> {
            usernameField.requestFocus();
            usernameField.selectAll();
        });
        stage.setOnHidden(event -> {
            Account savedAccount = updatedAccount.get();
            if (savedAccount != null) {
                finishManagedAccountRegistration(savedAccount);
                return;
            }
            host.setAccountsFeedback(host.tr("ui.onboarding.nickname.finish_required"), true);
            host.refreshLaunchSummary();
        });
        stage.showAndWait();
    }

    /**
     * If the backend says the account still has its one-time rename, it is stored, listed and
     * summarised at once, then the nickname dialog opens with the current name as the suggestion.
     * Saving there stores the renamed account again through finishManagedAccountRegistration. Any
     * other account goes straight to that method.
     */
    private void registerManagedAccount(Account account) {
        // Accounts that still have their one-time rename are stored first, then asked for a nickname
        if (LauncherBackendClient.canChangeUsernameOnce(account)) {
            host.storeManagedAccount(account);
            host.populateAccounts();
            host.refreshLaunchSummary();
            requestInitialMinecraftUsername(account, account.username());
            return;
        }
        finishManagedAccountRegistration(account);
    }

    /**
     * Each dialog gets its own status label, bar and row, so one dialog's loading state never
     * shows in another.
     */
    private ProgressWidgets createProgressWidgets() {
        Label statusLabel = uiKit.messageLabel();
        ProgressBar progressBar = OnboardingLayouts.indeterminateProgressBar(PROGRESS_WIDTH);
        HBox progressRow = OnboardingLayouts.centeredRow(progressBar);
        return new ProgressWidgets(statusLabel, progressBar, progressRow);
    }

    /**
     * Opacity 0.72 dims the disabled button; making the bar managed lets it take layout space
     * again while it shows.
     */
    private void setActionLoading(AnchorPane actionButton, ProgressBar progressBar, Label statusLabel, String statusText) {
        host.setActionButtonInteractive(actionButton, false, 0.72);
        progressBar.setManaged(true);
        progressBar.setVisible(true);
        uiKit.setMessage(statusLabel, statusText, false);
    }

    /**
     * Leaves the status label as it is, because each caller writes the error message right after
     * this.
     */
    private void restoreActionButton(AnchorPane actionButton, ProgressBar progressBar) {
        progressBar.setManaged(false);
        progressBar.setVisible(false);
        host.setActionButtonInteractive(actionButton, true, 1.0);
    }

    /**
     * Returns null when the name is valid, otherwise a translated message. A valid name has 3 to
     * 16 characters, all ASCII letters, digits or underscores: "Steve_01" passes, "ab" is too
     * short, and "Név" fails on the accented letter.
     */
    private String validateMinecraftUsername(String username) {
        if (username == null || username.isBlank()) {
            return host.tr("ui.onboarding.nickname.required");
        }
        if (!username.matches("^[A-Za-z0-9_]{3,16}$")) {
            return host.tr("ui.onboarding.nickname.invalid");
        }
        return null;
    }

    /**
     * Stores the account, rebuilds the account list and refreshes the launch summary. It then
     * refreshes the wardrobe skins with a "connected" message, and last sets the "linked" feedback
     * with the account's username.
     */
    private void finishManagedAccountRegistration(Account account) {
        host.storeManagedAccount(account);
        host.populateAccounts();
        host.refreshLaunchSummary();
        host.refreshRemoteWardrobeSkins(
                host.tr("ui.accounts.feedback.connected", account.username()),
                false
        );
        host.setAccountsFeedback(
                host.tr("ui.accounts.feedback.linked", account.username()),
                false
        );
    }

    /**
     * These are the launcher callbacks these dialogs need: building the stage, reading the current
     * account, and storing, listing and reporting accounts.
     */
    public interface Host extends
            UiKitProvider,
            ActionButtonInteractivitySetter,
            TranslationProvider,
            ExceptionSummaryProvider {
        Stage createOnboardingStage(String title, String description, VBox body, double width);

        Account resolveAccount();

        void refreshLaunchSummary();

        void populateAccounts();

        void setAccountsFeedback(String message, boolean error);

        void refreshRemoteWardrobeSkins(String message, boolean error);

        void storeManagedAccount(Account account);
    }

    /**
     * Groups the three progress widgets so both dialogs can build them in one call.
     */
    private record ProgressWidgets(Label statusLabel, ProgressBar progressBar, HBox progressRow) {
    }
}
