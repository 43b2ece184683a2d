/*
 * Drives token activation end to end under Robolectric: Host plays the system and launches each
 * screen the app starts, while TokenServerHost holds a token server on which each test registers
 * activations before submitting them through the add-token popup, the activation form or a scanned
 * QR text. Each test checks both sides: the answer the app shows and the state the server records
 * for the issued serial. The helpers welcome and type hold the navigation and form filling that
 * the tests share, and the After hook stops the server.
 */
package com.ralronia.mobile200;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.EditText;

import com.ralronia.mobile200.controller.DCApp;
import com.ralronia.mobile200.embeddedSDK.DataRecord;
import com.ralronia.mobile200.view.activity.DVActivationManual;
import com.ralronia.mobile200.view.activity.DVMain;
import com.ralronia.mobile200.view.activity.DVWizard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import tokenserver.TokenServer;

/** Activation of a token against the token server stand-in: by hand (add-token popup, activation form) and by QR code. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    /**
     * JUnit builds a fresh instance for each test method, so every test gets its own Host and its
     * own server holder, which is given this Host.
     */
    private final Host host = new Host();
    private final TokenServerHost tokens = new TokenServerHost(host);

    @After
    public void stop() {
        tokens.stop();
    }

    private static String text(int id) {
        // The placeholder is cut off so that the remaining resource text can be found with
        // contains in an answer that carries a real error code in that place.
        return RuntimeEnvironment.getApplication().getString(id).replace(" (#{error})", "");
    }

    private Activity welcome() {
        // The launcher opens the wizard first; calling the object registered as "interface" does
        // what the page's button does, and settling then yields the next screen.
        Activity wizard = host.start();
        ((DVWizard) shadowOf((WebView) wizard.findViewById(R.id.dvwizard_webview)).getJavascriptInterface("interface")).callFromJS();
        return host.settle();
    }

    /**
     * The token the server issued is listed with its code; a second one comes by the popup's QR scan; a second
     * server's activation is refused by the app key the first activation stored.
     */
    @Test
    public void tokensAddedByHandAndByQrCode() throws Exception {
        // activate runs the whole activation with PIN "1234" and returns the screen the app
        // settles on, which must be the token list.
        Activity main = tokens.activate("1234");
        assertTrue(main instanceof DVMain);
        List<DataRecord> list = ((DCApp) main.getApplication()).getSdkFacade().getAccounts(main);
        assertEquals(1, list.size());
        DataRecord token = list.get(0);
        // The record's detail source is the serial under which the server keeps the issued token.
        TokenServer.Token issued = tokens.server.token(token.getDetailSource());
        assertTrue(issued.active);
        assertEquals(tokens.server.url(), token.getDetailNote());
        String code = ((DCApp) main.getApplication()).getSdkFacade().getOtp(main, token);
        // The code is checked against the current and the previous 30-second step, so a step
        // change between the app's computation and this check still passes; for example at now =
        // 95 the steps asked for are 95 and 65.
        long now = System.currentTimeMillis() / 1000;
        assertTrue(Arrays.asList(tokens.server.code(issued.serial, now), tokens.server.code(issued.serial, now - 30)).contains(code));
        // The label the server issued must be among the texts the token list shows.
        assertTrue(Host.texts(main.getWindow().getDecorView()).contains(issued.label));

        // Every QR path in these tests is taken with the camera permission granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The server registers id "78", code "112233" and label "Desk" and returns the text that
        // the scanner hands back.
        String qr = tokens.server.addActivation("78", "112233", "Desk");
        tokens.popup(main).findViewById(R.id.dbPopupActivationQRCode).performClick();
        // scan settles into the scanner the popup's button started and finishes it with this text
        // as its result.
        host.scan(qr);
        assertEquals(text(R.string.dbActivationSuccess), TokenServerHost.answer());
        // Dismissing the success dialog returns to the list, which must now show the second token,
        // known to the server as serial 00000002.
        ShadowDialog.getLatestDialog().findViewById(R.id.db_dialog1_button).performClick();
        assertTrue(Host.texts(host.settle().getWindow().getDecorView()).contains("Desk"));
        assertTrue(tokens.server.token("00000002").active);

        // A second server with its own valid activation; the popup's submission to it must be
        // refused with the text of A12014.
        TokenServer other = new TokenServer(0);
        try {
            other.addActivation("5", "135790", null);
            TokenServerHost.submit(tokens.popup(main), other.url(), "5", "135790");
            assertTrue(TokenServerHost.answer().contains(text(R.string.A12014)));
        } finally {
            other.stop();
        }
    }

    /** The popup's rules, checked before anything is sent, then a wrong activation code refused by the server. */
    @Test
    public void popupRulesAndAWrongCode() {
        // Only the last case passes the popup's own rules, so it is the only one whose id and code
        // reach the server.
        tokens.server.addActivation(TokenServerHost.ID, TokenServerHost.CODE, null);
        Dialog popup = tokens.popup(tokens.tokenList("1234"));
        // The server field starts with the scheme alone.
        assertEquals("https://", ((EditText) popup.findViewById(R.id.dbPopupActivationServer)).getText().toString());
        String url = tokens.server.url();
        // Each row holds server, id, code and the expected error: scheme alone A12011, blank
        // server A12007, empty or non-numeric id A12008, empty code A12009, five-digit code
        // A12010, a well-formed request the server refuses A12004.
        String[][] cases = {
                {"https://", "4711", "246810", "A12011"}, {" ", "4711", "246810", "A12007"}, {url, "", "246810", "A12008"},
                {url, "47a1", "246810", "A12008"}, {url, "4711", "", "A12009"}, {url, "4711", "24681", "A12010"},
                {url, "4711", "246811", "A12004"}};
        for (String[] c : cases) {
            TokenServerHost.submit(popup, c[0], c[1], c[2]);
            assertTrue(c[3], TokenServerHost.answer().endsWith("(" + c[3] + ")"));
        }
        // The answer left by the last case must carry the resource text of A12004, not only its
        // code.
        assertTrue(TokenServerHost.answer().contains(text(R.string.A12004)));
        // Nothing was activated, so the server has issued no first serial.
        assertNull(tokens.server.token("00000001"));

        // An activation QR scanned from the token list is held to the same rules.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Closing the popup returns to the token list, whose floating button starts the scanner.
        popup.findViewById(R.id.dbPopupActivationCancel).performClick();
        host.top().findViewById(R.id.fab).performClick();
        // The scanned text joins server, id and code with '&'; the id "47a1" breaks the id rule
        // and gives A12008, as it does in the popup.
        host.scan(url + "&47a1&246810");
        assertTrue(Host.dialogText().contains("(A12008)"));
    }

    /** The welcome screen's scanner hands back the server's activation QR; the activation form activates it at once. */
    @Test
    public void activationByQrCodeOnTheWelcomeScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String qr = tokens.server.addActivation("77", "112233", "Office");
        welcome().findViewById(R.id.DVWelcomeQRCode).performClick();
        // The scan result opens the activation form, which activates with no further input and
        // shows the success message.
        assertTrue(host.scan(qr) instanceof DVActivationManual);
        assertEquals(text(R.string.dbActivationSuccess), TokenServerHost.answer());
        ShadowDialog.getLatestDialog().findViewById(R.id.db_dialog1_button).performClick();
        // Settling after the dialog leaves the token list showing the new label "Office".
        Activity main = host.settle();
        assertTrue(main instanceof DVMain);
        assertTrue(Host.texts(main.getWindow().getDecorView()).contains("Office"));
        assertTrue(tokens.server.token("00000001").active);
    }

    /** Content that is no activation QR leaves the form to be typed, by its own rules. */
    @Test
    public void activationFormTypedByHand() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tokens.server.addActivation("77", "112233", null);
        welcome().findViewById(R.id.DVWelcomeQRCode).performClick();
        // Text that is no activation QR still opens the form, with the message of A21000.
        Activity form = host.scan("no activation");
        assertTrue(TokenServerHost.answer().contains(text(R.string.A21000)));
        // Same row layout as the popup cases: a scheme-only server, a non-numeric id and a
        // four-digit code are each refused by the form.
        String[][] cases = {{"http://", "77", "112233", "A12011"}, {tokens.server.url(), "x", "112233", "A12008"},
                {tokens.server.url(), "77", "1122", "A12010"}};
        for (String[] c : cases) {
            type(form, c[0], c[1], c[2]);
            assertTrue(c[3], TokenServerHost.answer().endsWith("(" + c[3] + ")"));
        }
        // Well-formed values then activate the token, and the server marks serial 00000001 active.
        type(form, tokens.server.url(), "77", "112233");
        assertEquals(text(R.string.dbActivationSuccess), TokenServerHost.answer());
        assertTrue(tokens.server.token("00000001").active);
    }

    /**
     * Sets the three fields and taps the form's button; the caller reads the answer afterwards
     * through TokenServerHost.answer.
     */
    private static void type(Activity form, String server, String id, String code) {
        ((EditText) form.findViewById(R.id.dbActivationServer)).setText(server);
        ((EditText) form.findViewById(R.id.dbActivationId)).setText(id);
        ((EditText) form.findViewById(R.id.dbActivationCode)).setText(code);
        form.findViewById(R.id.dbActivationManualButton).performClick();
    }
}
