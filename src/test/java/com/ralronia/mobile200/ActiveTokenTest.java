/*
 * Checks what the app does once a token is active: it shows and copies the current code, asks the
 * PIN at start and on return, locks after wrong PINs or a forgotten PIN, unlocks by fingerprint
 * and deletes the token. Each test activates through TokenServerHost with the same PIN, and most
 * then end and restart the app through Host so the PIN screen comes first. Lock tests stop the
 * server before any PIN is entered, so the app's reaction is checked with no server reachable.
 * Fingerprint tests add a key store provider through Host and remove it in finally, as the JVM's
 * provider list outlives a test.
 */
package com.ralronia.mobile200;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralronia.mobile200.model.view.DMRoundCornerProgressBar;
import com.ralronia.mobile200.view.activity.DVMain;
import com.ralronia.mobile200.view.activity.DVPasswordValidation;
import com.ralronia.mobile200.view.activity.DVTemplateHeader;
import com.ralronia.mobile200.view.activity.DVWelcome;

import app.fingerprint.callback.FingerprintCallback;
import app.fingerprint.impl.FingerprintAuthenticator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Security;


/** The jobs of an active token, from the app's start: its code in the list, the app lock, fingerprint, deletion. */
@RunWith(RobolectricTestRunner.class)
public class ActiveTokenTest {

    private static final String PIN = "1234";
    private static final String WRONG_PIN = "9876";

    private final Host host = new Host();
    private final TokenServerHost tokens = new TokenServerHost(host);

    @After
    public void stopServer() {
        tokens.stop();
    }

    /** A token activated against the stand-in from the app's first start, then the app started again: its first screen. */
    private Activity startWithToken() {
        // After host.close the next start begins a new launch, which with a stored token opens on
        // the PIN screen.
        tokens.activate(PIN);
        host.close();
        return host.start();
    }

    private static View tokenRow(Activity main) {
        // The token's row is taken at index 1 of the recycler's children, not at 0.
        return ((RecyclerView) main.findViewById(R.id.dbAllTokensRecyclerView)).getChildAt(1);
    }

    /** The token's code on the server, steps of 30 s back from now. */
    private String code(int stepsBack) throws Exception {
        // For example, with now at 1000 s, stepsBack 1 asks the server for its code at 970 s.
        return tokens.server.code("00000001", System.currentTimeMillis() / 1000 - 30 * stepsBack);
    }

    private boolean lockingScreen(Activity screen) {
        // A locking screen is recognised by the header template together with the
        // DVCommunicateButton it shows.
        return screen instanceof DVTemplateHeader && screen.findViewById(R.id.DVCommunicateButton) != null;
    }

    @Test
    public void tokenListShowsTheCurrentCodeWithItsProgressEachSecondAndCopiesIt() throws Exception {
        Activity main = tokens.activate(PIN);
        TextView otp = tokenRow(main).findViewById(R.id.itemOtp);
        DMRoundCornerProgressBar progress = tokenRow(main).findViewById(R.id.itemProgressBarRalronia);
        // Spaces in the displayed code are removed before it is compared with the server's digits.
        String shown = otp.getText().toString().replace(" ", "");
        assertTrue(shown.equals(code(0)) || shown.equals(code(1)));

        float before = progress.getProgress();
        // settle advances the looper clock by at least one and a half seconds, so a per-second
        // update must have moved the bar.
        host.settle();
        assertNotEquals(before, progress.getProgress(), 0f);

        // A long press must put the digits without spaces on the clipboard and raise the copy
        // toast.
        otp.performLongClick();
        assertEquals(otp.getText().toString().replace(" ", ""), Host.clipboardText());
        assertEquals(main.getString(R.string.dbCopyToClipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pinIsAskedOnStartAndWhenComingBack() throws Exception {
        assertTrue(startWithToken() instanceof DVPasswordValidation);
        assertTrue(host.enterPin(PIN) instanceof DVMain);
        // Pausing, stopping, restarting and resuming the token list brings the PIN screen back.
        assertTrue(host.leaveAndReturn() instanceof DVPasswordValidation);
        assertTrue(host.enterPin(PIN) instanceof DVMain);
    }

    @Test
    public void pinThatCannotBeCheckedIsNotLetThrough() throws Exception {
        Activity screen = startWithToken();
        // The key of the app's secure store is lost, so the stored PIN cannot be read.
        for (File file : screen.getFilesDir().listFiles()) {
            file.delete();
        }
        assertTrue(host.enterPin(PIN) instanceof DVPasswordValidation);
        assertTrue(Host.dialogText().contains("A16003"));
    }

    @Test
    public void threeWrongPinsLockTheToken() throws Exception {
        startWithToken();
        tokens.server.stop();
        // The first wrong PIN answers A14004 and the second A14005, each dismissed by the dialog's
        // single button.
        assertTrue(host.enterPin(WRONG_PIN) instanceof DVPasswordValidation);
        assertTrue(Host.dialogText().contains("A14004"));
        host.tapDialog(R.id.db_dialog1_button);
        host.enterPin(WRONG_PIN);
        assertTrue(Host.dialogText().contains("A14005"));
        host.tapDialog(R.id.db_dialog1_button);

        host.enterPin(WRONG_PIN);
        // Dismissing the dialog after the third wrong PIN must lead to the locking screen.
        assertTrue(lockingScreen(host.tapDialog(R.id.db_dialog1_button)));

        host.close();
        // The lock must hold across the app's end and a new start.
        assertTrue(lockingScreen(host.start()));
    }

    @Test
    public void forgotPinLocksTheToken() throws Exception {
        Activity screen = startWithToken();
        tokens.server.stop();
        // Forgot-PIN is confirmed with the second button of a dialog3 dialog; the following
        // single-button dialog leads to the locking screen.
        screen.findViewById(R.id.textViewForgotPasswd).performClick();
        host.settle();
        host.tapDialog(R.id.db_dialog3_button2);
        assertTrue(lockingScreen(host.tapDialog(R.id.db_dialog1_button)));
    }

    @Test
    public void fingerprintUnlocksThroughThePlatform() throws Exception {
        // enrollFingerprint registers a security provider for the whole JVM, so finally removes it
        // by its name.
        ShadowFingerprintManager fingerprints = Host.enrollFingerprint();
        try {
            Activity screen = startWithToken();
            // With a fingerprint enrolled, the PIN screen must show the biometric prompt text.
            assertTrue(Host.texts(screen.getWindow().getDecorView()).contains(screen.getString(R.string.dbPinValidationWithBiometricsText)));
            // The shadow reports success to the pending authentication, and settling must land on
            // the token list.
            fingerprints.authenticationSucceeds();
            assertTrue(host.settle() instanceof DVMain);
        } finally {
            Security.removeProvider("AndroidKeyStore");
        }
    }

    @Test
    public void samsungDeviceWithoutItsFingerprintSdkHasNoFingerprint() {
        // With only the manufacturer string set, the authenticator must report neither the vendor
        // fingerprint nor any fingerprint at all.
        ShadowBuild.setManufacturer("samsung");
        FingerprintAuthenticator fingerprint = new FingerprintAuthenticator(RuntimeEnvironment.getApplication());
        assertFalse(fingerprint.hasSamsungFingerprint());
        assertFalse(fingerprint.isAvailable());
    }

    /** Records whether the fingerprint was accepted. */
    private static class Fingerprint implements FingerprintCallback {
        boolean accepted;
        public void onLockout() {}
        public void onAuthStarted(boolean isSamsung, FingerprintAuthenticator authenticator) {}
        public void onError(int errorCode, CharSequence errString) {}
        public void onSuccess() { accepted = true; }
        public void onFailure() {}
    }

    @Test
    public void fingerprintIsAskedAgainAfterACancel() throws Exception {
        ShadowFingerprintManager fingerprints = Host.enrollFingerprint();
        try {
            FingerprintAuthenticator fingerprint = new FingerprintAuthenticator(RuntimeEnvironment.getApplication());
            // The first request is cancelled, and a second request must then start, return true
            // and receive the success.
            fingerprint.authenticate(new Fingerprint());
            fingerprint.cancel();
            Fingerprint again = new Fingerprint();
            assertTrue(fingerprint.authenticate(again));
            fingerprints.authenticationSucceeds();
            assertTrue(again.accepted);
        } finally {
            Security.removeProvider("AndroidKeyStore");
        }
    }

    @Test
    public void deletingTheTokenLeadsToTheWelcomeScreen() throws Exception {
        Activity main = tokens.activate(PIN);
        // The row's footer is expanded first so its delete button can be tapped.
        tokenRow(main).findViewById(R.id.expandableFooter).performClick();
        tokenRow(main).findViewById(R.id.item_delete).performClick();
        host.settle();
        assertTrue(Host.dialogText().contains(main.getString(R.string.dbWarnDeleteToken)));
        // Confirming with the dialog3 dialog's second button must end on the welcome screen with
        // no stored tokens left.
        assertTrue(host.tapDialog(R.id.db_dialog3_button2) instanceof DVWelcome);
        assertTrue(((com.ralronia.mobile200.controller.DCApp) main.getApplication()).loadTokens(main).isEmpty());
    }
}
