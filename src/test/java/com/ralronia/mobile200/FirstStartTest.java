/*
 * Follows a fresh install from the launcher: the wizard and then the welcome screen, the device
 * checks that end on the error screen, the rules for registering the first PIN and the menu of an
 * empty token list. Each test starts the app through Host and chains its actions on the screen
 * each settle returns; the After hook closes the app so no activity or static listener carries
 * into the next test.
 */
package com.ralronia.mobile200;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.ralronia.mobile200.controller.DCApp;
import com.ralronia.mobile200.view.activity.DVAbout;
import com.ralronia.mobile200.view.activity.DVError;
import com.ralronia.mobile200.view.activity.DVFPinRegister;
import com.ralronia.mobile200.view.activity.DVHelp;
import com.ralronia.mobile200.view.activity.DVMain;
import com.ralronia.mobile200.view.activity.DVWelcome;
import com.ralronia.mobile200.view.activity.DVWizard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** The first start, the first PIN and the token list without a token, from the app's launcher. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    private final Host host = new Host();

    @After
    public void end() {
        host.close();
    }

    /** Starts the app and leaves the version wizard through its page's button. */
    private Activity welcome() {
        Activity wizard = host.start();
        assertTrue(wizard instanceof DVWizard);
        WebView page = wizard.findViewById(R.id.dvwizard_webview);
        ((DVWizard) shadowOf(page).getJavascriptInterface("interface")).callFromJS();
        return host.settle();
    }

    private Activity registerPin(String pin, String confirmation) {
        // Fills the PIN and confirmation fields of whichever screen is on top and taps its enter
        // button.
        Activity screen = host.top();
        ((EditText) screen.findViewById(R.id.DVField1)).setText(pin);
        ((EditText) screen.findViewById(R.id.DVField2)).setText(confirmation);
        screen.findViewById(R.id.DVEnterButton).performClick();
        return host.settle();
    }

    @Test
    public void firstStartShowsTheWizardThenTheWelcomeScreen() {
        assertTrue(welcome() instanceof DVWelcome);
    }

    @Test
    public void emulatorIsStoppedOnTheErrorScreen() {
        // With an emulator's build fingerprint set before start, the app must stop on DVError and
        // show its emulator message.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:10/QSR1/1:userdebug/dev-keys");
        Activity screen = host.start();
        assertTrue(screen instanceof DVError);
        assertTrue(Host.texts(screen.getWindow().getDecorView())
                .contains(screen.getString(R.string.db_emulError)));
    }

    @Test
    public void permissionErrorScreenAsksAgain() {
        host.start();
        ((DCApp) host.top().getApplication()).showError(host.top(), "permission");
        Activity error = host.settle();
        assertTrue(error instanceof DVError);
        error.findViewById(R.id.DVButtonError).performClick();
        assertEquals(DVWelcome.class, host.settle().getClass());
    }

    @Test
    public void errorScreenStartedWithoutAnErrorOpens() {
        Activity screen = host.start();
        // DVError started with no error extras must still open.
        screen.startActivity(new Intent(screen, DVError.class));
        assertTrue(host.settle() instanceof DVError);
    }

    @Test
    public void firstPinIsRegisteredByItsRules() {
        welcome().findViewById(R.id.DVWelcomeButton).performClick();
        assertTrue(host.settle() instanceof DVFPinRegister);

        // "12a" and "12#4" give A14001, a mismatched confirmation A14002 and an empty confirmation
        // A14007; each keeps the register screen.
        assertTrue(registerPin("12a", "12a") instanceof DVFPinRegister);
        assertTrue(Host.dialogText().contains("A14001"));
        assertTrue(registerPin("1234", "1235") instanceof DVFPinRegister);
        assertTrue(Host.dialogText().contains("A14002"));
        assertTrue(registerPin("12#4", "12#4") instanceof DVFPinRegister);
        assertTrue(Host.dialogText().contains("A14001"));
        assertTrue(registerPin("ab12", "") instanceof DVFPinRegister);
        assertTrue(Host.dialogText().contains("A14007"));

        // Letters and digits mixed, with a matching confirmation, register the PIN and open the
        // token list.
        assertTrue(registerPin("ab12cd", "ab12cd") instanceof DVMain);
    }

    @Test
    public void tokenListMenuWithoutAToken() {
        welcome().findViewById(R.id.DVWelcomeButton).performClick();
        host.settle();
        Activity main = registerPin("1234", "1234");

        shadowOf(main).clickMenuItem(R.id.action_about);
        assertTrue(host.settle() instanceof DVAbout);
        // Finishing About and settling lets Host destroy it and resume the list before the next
        // menu item.
        host.top().finish();
        host.settle();

        shadowOf(main).clickMenuItem(R.id.action_help);
        Activity help = host.settle();
        assertTrue(help instanceof DVHelp);
        // Help loads a page whose URL ends in DVIndex.html.
        assertTrue(shadowOf((WebView) help.findViewById(R.id.dvhelp_webview)).getLastLoadedUrl().endsWith("DVIndex.html"));
        help.finish();
        host.settle();

        shadowOf(main).clickMenuItem(R.id.action_add_token);
        host.settle();
        // Add token must leave exactly one fragment attached to the token list.
        assertEquals(1, ((DVMain) main).getSupportFragmentManager().getFragments().size());
    }
}
