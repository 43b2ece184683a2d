/*
 * Owns one TokenServer and walks the app, through Host, from its start to a usable token.
 * tokenList goes through the wizard, the welcome screen and the PIN pair; popup and submit fill
 * the activation popup; answer waits for the app's reply. activate chains these after registering
 * the activation on the server. fcm plays FCM by wiring the server's messaging hook to the app's
 * push service. The Host is shared with the test, so both see the same app.
 */
package com.ralronia.mobile200;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.ralronia.mobile200.model.push.FCMPushReceivedService;
import com.ralronia.mobile200.view.activity.DVMain;
import com.ralronia.mobile200.view.activity.DVWizard;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import tokenserver.TokenServer;

/**
 * The token server stand-in (stubs/server/java/tokenserver/TokenServer) on a free loopback port, and the way of a
 * person to a token of it through the app: from the app's start (version wizard, welcome, app PIN) to the token
 * list, then the add-token popup's manual activation with the server's URL, an activation id and its code.
 * <pre>
 *   TokenServerHost tokens = new TokenServerHost(host);   // tokens.stop() after the test
 *   Activity main = tokens.activate("1234");              // DVMain listing one active token; app PIN 1234
 *   TokenServer.Token token = tokens.server.token("00000001");  // its state; tokens.server.code(serial, seconds)
 * </pre>
 */
public class TokenServerHost {

    /**
     * The server keeps this id zero-padded, as 00004711, the form the app sends; CODE must match
     * it for GetConfig and Activate1 to succeed.
     */
    public static final String ID = "4711";
    public static final String CODE = "246810";

    public final TokenServer server;
    private final Host host;

    public TokenServerHost(Host host) {
        this.host = host;
        try {
            // Port 0 lets the system pick a free port, so tests never clash; the checked
            // IOException is rethrown unchecked so the host can be built in a field initializer.
            server = new TokenServer(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The test's end: the app's process ends, so its timers don't reach into the next test, and the server stops. */
    public void stop() {
        host.close();
        server.stop();
    }

    /** From the app's start to the token list with one active token of the server (activation ID, CODE). */
    public Activity activate(String pin) {
        server.addActivation(ID, CODE, null);
        Activity main = tokenList(pin);
        submit(popup(main), server.url(), ID, CODE);
        // Waits for the app's message after the activation; its text is not checked here, and the
        // dialog's button is tapped next.
        answer();
        ShadowDialog.getLatestDialog().findViewById(R.id.db_dialog1_button).performClick();
        return host.settle();
    }

    /** From the app's start through the version wizard, the welcome screen and the first PIN to the token list. */
    public Activity tokenList(String pin) {
        // The wizard's JavaScript bridge object is then called directly, as the page's script
        // would call it, to finish the wizard without running the page.
        Activity wizard = host.start();
        ((DVWizard) shadowOf((WebView) wizard.findViewById(R.id.dvwizard_webview)).getJavascriptInterface("interface")).callFromJS();
        host.settle().findViewById(R.id.DVWelcomeButton).performClick();
        Activity screen = host.settle();
        ((EditText) screen.findViewById(R.id.DVField1)).setText(pin);
        ((EditText) screen.findViewById(R.id.DVField2)).setText(pin);
        // Both fields hold the same PIN, so the first-PIN screen accepts it.
        screen.findViewById(R.id.DVEnterButton).performClick();
        return host.settle();
    }

    /** The token list's add-token popup, opened from its menu. */
    public Dialog popup(Activity main) {
        // Robolectric fires the options item as if it were chosen from the menu; the popup's
        // fragment is then found by its tag.
        shadowOf(main).clickMenuItem(R.id.action_add_token);
        host.settle();
        return ((androidx.fragment.app.DialogFragment) ((DVMain) main).getSupportFragmentManager()
                .findFragmentByTag("DVDialogFragmentActivation")).getDialog();
    }

    /** Types server, activation id and code into the popup and taps its activation button. */
    public static void submit(Dialog popup, String server, String id, String code) {
        ((EditText) popup.findViewById(R.id.dbPopupActivationServer)).setText(server);
        ((EditText) popup.findViewById(R.id.dbPopupActivationId)).setText(id);
        ((EditText) popup.findViewById(R.id.dbPopupActivationCode)).setText(code);
        popup.findViewById(R.id.dbPopupActivationManual).performClick();
    }

    /** Runs the looper until the app answers with a message dialog (after its progress dialog); returns the message. */
    public static String answer() {
        // Up to 400 rounds of 50 ms, about 20 seconds. The progress dialog shown during the call
        // lacks db_dialog1_text, so it is passed over until the message dialog follows it as the
        // latest dialog.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.db_dialog1_text) != null) {
                return ((TextView) dialog.findViewById(R.id.db_dialog1_text)).getText().toString();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("The app gave no answer");
    }

    // FCM's part (ops): the FCM token the app gets, and the pushes the server raises to it handed to the app's
    // FCMPushReceivedService as a RemoteMessage, on the main looper.

    /** FCM hands the app this token (onNewToken); from then on the server's pushes to it reach the app. */
    public void fcm(String token) {
        fcm(server, token);
    }

    public static void fcm(TokenServer server, String token) {
        // Each call replaces the hook, so only the last token given receives pushes, and a push
        // for any other push token is dropped. The server calls send on whichever thread raised
        // the push, so delivery is posted to the main looper and runs when a test idles it.
        server.messaging = (pushToken, data) -> new Handler(Looper.getMainLooper()).post(() -> {
            if (token.equals(pushToken)) {
                Bundle bundle = new Bundle();
                data.forEach(bundle::putString);
                // A fresh service instance, created for each push, gets the data as a
                // RemoteMessage bundle.
                Robolectric.buildService(FCMPushReceivedService.class).create().get()
                        .onMessageReceived(new RemoteMessage(bundle));
            }
        });
        // The hook is in place before the app learns the token, so a push sent right after the app
        // registers it is still delivered.
        Robolectric.buildService(FCMPushReceivedService.class).create().get()
                .onNewToken(token);
    }
}
