/*
 * Drives the app's screens under Robolectric through Host (start, settle, scan, dialog taps) and
 * through TokenServerHost, which runs a token server for activations and expected codes. JUnit
 * makes a new instance per test, so each test gets a fresh host and server, and the server is
 * stopped after each one. The helpers read the texts a screen shows in their layout order, so most
 * assertions depend on the position of each text. Expected codes are computed independently: a
 * plain HOTP over the RFC secret for third-party accounts, and the server's own code or HOTP over
 * the seed for activated tokens.
 */
package com.ralronia.mobile200;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ralronia.mobile200.embeddedSDK.crypto.cipher.Base64Util;
import com.ralronia.mobile200.embeddedSDK.crypto.cipher.StringCipher;
import com.ralronia.mobile200.embeddedSDK.crypto.hash.ChecksumUtil;

import com.ralronia.mobile200.view.activity.DVMain;
import com.ralronia.mobile200.view.activity.DVPasswordValidation;
import com.ralronia.mobile200.view.activity.DVQrcodeTransaction;
import com.ralronia.mobile200.view.activity.DVTemplateHeader;
import com.ralronia.mobile200.view.activity.DVWelcome;
import com.ralronia.mobile200.view.activity.DVWizard;

import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.Security;
import java.util.List;

import app.sdk.core.data.record.ConfigRecord;
import app.sdk.core.data.record.store.DefaultRecordDatabase;

import tokenserver.TokenServer;

/** The local jobs from the app's start: third-party accounts, security settings, token edit and info, QR transactions. */
@RunWith(RobolectricTestRunner.class)
public class LocalJobsTest {

    /** RFC 6238's SHA-1 secret "12345678901234567890" in Base32. */
    private static final String SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
    /**
     * The label is "issuer:account" percent-encoded, and the issuer parameter matches the prefix.
     */
    private static final String GOOGLE = "otpauth://totp/Google%3Abob%40example.com?secret=" + SECRET + "&issuer=Google";
    /**
     * A label with no issuer prefix, and an issuer containing an encoded space.
     */
    private static final String PLAIN = "otpauth://totp/alice?secret=" + SECRET + "&issuer=My%20Site";

    private static final String PIN = "1234";

    /**
     * Built per test instance, so no screens carry over between tests.
     */
    private final Host host = new Host();
    private final TokenServerHost tokens = new TokenServerHost(host);

    @Before
    public void camera() {
        // Runs before every test, so the scanning screen passes its camera permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Calls the wizard page's JavaScript bridge, registered as "interface", the way the page
     * would, then returns whatever screen follows.
     */
    private Activity welcome() {
        Activity wizard = host.start();
        WebView page = wizard.findViewById(R.id.dvwizard_webview);
        ((DVWizard) shadowOf(page).getJavascriptInterface("interface")).callFromJS();
        return host.settle();
    }

    private static List<String> texts(Activity screen) {
        // Only the activity's window is read, so texts in dialogs (separate windows) are not
        // included.
        return Host.texts(screen.getWindow().getDecorView());
    }

    /** The code of the RFC secret, steps of 30 s back from now, grouped as the list shows it. */
    private static String code(int stepsBack) throws Exception {
        // Counter = epoch millis / 30000 minus the steps back, packed as an 8-byte big-endian long
        // (ByteBuffer's default order). For example, at 59 999 ms step 0 is counter 1 and step 1
        // is counter 0. Callers accept either step because the 30 s window can roll over between
        // drawing and checking.
        return grouped(TokenServer.hotp("12345678901234567890".getBytes(),
                ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000 - stepsBack).array()));
    }

    /** Taps the delete row of the first third-party account and confirms. */
    private Activity deleteFirstAccount(Activity main) {
        // Tapping the item opens its child row, and the delete row raises a confirmation dialog
        // whose second button confirms. Returns the screen the deletion leads to.
        main.findViewById(R.id.itemOtp).performClick();
        main.findViewById(R.id.childItemDelete).performClick();
        host.settle();
        return host.tapDialog(R.id.db_dialog3_button2);
    }

    @After
    public void stopServer() {
        // Frees the server's port and threads before the next test.
        tokens.stop();
    }

    private Activity security(Activity main) {
        // The security screen is opened from the options menu item, not from a view.
        shadowOf(main).clickMenuItem(R.id.action_pin_management);
        return host.settle();
    }

    /** The enable, fingerprint and ask-PIN switches of the security screen. */
    private static List<Boolean> switches(Activity security) {
        // Order is enable, fingerprint, ask-PIN, matching the List.of triples the tests compare.
        return List.of(((CompoundButton) security.findViewById(R.id.dbPinManagementSwitchEnable)).isChecked(),
                ((CompoundButton) security.findViewById(R.id.dbFingerprintSwitch)).isChecked(),
                ((CompoundButton) security.findViewById(R.id.dbPinManagementSwitchAsk)).isChecked());
    }

    /** The token's code on the server, steps of 30 s back from now, grouped as the app shows it. */
    private String code(TokenServer.Token token, int stepsBack) throws Exception {
        // The server takes time in seconds, so each step back takes 30 s off.
        return grouped(tokens.server.code(token.serial, System.currentTimeMillis() / 1000 - 30 * stepsBack));
    }

    private static String grouped(String c) {
        // Splits a code as "123456" → "12 34 56". Input shorter than four characters throws
        // StringIndexOutOfBoundsException.
        return c.substring(0, 2) + " " + c.substring(2, 4) + " " + c.substring(4);
    }

    /** The transaction QR the token's server prints: one key block opened with the token's seed, then type and fields. */
    private static String transactionQr(TokenServer.Token token, String text) throws Exception {
        // A fixed 16-byte key for the second block.
        byte[] key = "0123456789abcdef".getBytes();
        // Throws if the concatenation is shorter than 32 characters. The case is lowered before
        // cutting, so the key material depends only on the first 32 lower-cased characters.
        String material = (token.osVersion + token.model + token.serial + token.seed).toLowerCase().substring(0, 32);
        // "1:" then two blocks, each Base64 with an appended checksum and then encrypted. The
        // first block carries the transaction key under the token-derived material; the second
        // carries the '&'-separated text, whose first field is the type, under that key.
        return "1:" + new StringCipher(material.getBytes()).encrypt(ChecksumUtil.appendChecksum(Base64Util.encodeString(key)))
                + ":" + new StringCipher(key).encrypt(ChecksumUtil.appendChecksum(Base64Util.encodeString(text.getBytes())));
    }

    private Dialog popup(Activity main, String tag) {
        host.settle();
        // Settling first commits pending fragment transactions. An unknown tag gives null and a
        // NullPointerException.
        return ((DialogFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static View row(Activity main, int position) {
        // Indexes laid-out children, not adapter positions; the tests treat child 1 as the first
        // account or token.
        return ((RecyclerView) main.findViewById(R.id.dbAllTokensRecyclerView)).getChildAt(position);
    }

    /** The icon resource the row at the position shows. */
    private static int icon(Activity main, int position) {
        // Only a drawable loaded from a resource reports its id here.
        return shadowOf(((ImageView) row(main, position).findViewById(R.id.itemImage)).getDrawable()).getCreatedFromResId();
    }

    /** A picture in the gallery: a small red PNG file. */
    private static File picture(Activity screen) throws IOException {
        File png = new File(screen.getCacheDir(), "red.png");
        // An 8×8 bitmap filled red. PNG is lossless, so the quality argument of 100 has no effect.
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    /** Opens the menu of the token row at the position and taps the item. */
    private Dialog tokenMenu(Activity main, int position, int item, String tag) {
        View row = row(main, position);
        row.findViewById(R.id.itemOtp).performClick();
        row.findViewById(item).performClick();
        return popup(main, tag);
    }

    private void rename(Activity main, int position, String name) {
        Dialog edit = tokenMenu(main, position, R.id.item_edit, "DVDialogFragmentEditRalronia");
        ((EditText) edit.findViewById(R.id.dbPopupEditTokenLabel)).setText(name);
        edit.findViewById(R.id.dbPopupEditTokenSave).performClick();
        host.settle();
    }

    /** Whether the screen's options menu, as the app builds it, has the item. */
    private static boolean menuHas(Activity screen, int item) {
        Menu menu = new RoboMenu(screen);
        // Builds the menu afresh through the activity's own onCreateOptionsMenu rather than
        // reading a displayed menu.
        screen.onCreateOptionsMenu(menu);
        return menu.findItem(item) != null;
    }

    private static void type(Dialog popup, int field, String text) {
        ((EditText) popup.findViewById(field)).setText(text);
    }

    @Test
    public void thirdPartyAccountsAreAddedShownAndDeleted() throws Exception {
        welcome().findViewById(R.id.DVWelcomeQRCode).performClick();
        // The scanned account leads straight to the token list.
        Activity main = host.scan(GOOGLE);
        assertTrue(main instanceof DVMain);
        List<String> shown = texts(main);
        // Index 1 is the issuer, 2 the account part of the label after the colon, 3 the grouped
        // code.
        assertEquals("Google", shown.get(1));
        assertEquals("bob@example.com", shown.get(2));
        assertTrue(shown.get(3), shown.get(3).equals(code(0)) || shown.get(3).equals(code(1)));
        row(main, 1).findViewById(R.id.itemOtp).performLongClick();
        // The long press copies the code without its grouping spaces.
        assertEquals(shown.get(3).replace(" ", ""), Host.clipboardText());
        assertEquals(main.getString(R.string.dbCopyToClipboard), ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.fab).performClick();
        host.scan(GOOGLE);
        // The message template holds a "#{error}" placeholder; it is removed and trimmed so the
        // check holds whatever fills it.
        assertTrue(Host.dialogText().contains(main.getString(R.string.dbAccountAlreadyAdded).replace("#{error}", "").trim()));
        host.tapDialog(R.id.db_dialog1_button);

        main.findViewById(R.id.fab).performClick();
        host.scan(PLAIN);
        assertTrue(texts(main).containsAll(List.of("Google", "bob@example.com", "My Site", "alice")));
        // A known issuer gets its own icon; any other issuer gets the generic token icon.
        assertEquals(List.of(R.drawable.db_accounts_google, R.drawable.db_icon_token), List.of(icon(main, 1), icon(main, 2)));

        // The first delete removes the first account and the second removes the last one, after
        // which the app returns to the welcome screen.
        deleteFirstAccount(main);
        assertTrue(texts(main).contains("My Site"));
        assertTrue(!texts(main).contains("Google"));
        assertTrue(deleteFirstAccount(main) instanceof DVWelcome);
    }

    @Test
    public void accountThatCannotBeReadIsNotAdded() {
        Activity welcome = welcome();
        welcome.findViewById(R.id.DVWelcomeQRCode).performClick();
        // A hotp URI is not added, so the app stays on the welcome screen, and its error dialog
        // carries the code 2021.
        assertTrue(host.scan("otpauth://hotp/alice?secret=" + SECRET + "&counter=1") instanceof DVWelcome);
        assertTrue(Host.dialogText().contains("2021"));
    }

    @Test
    public void accountWithAccentsAndAnAsteriskInItsIssuerIsKept() {
        welcome().findViewById(R.id.DVWelcomeQRCode).performClick();
        Activity main = host.scan("otpauth://totp/alice?secret=" + SECRET + "&issuer=B%C3%A4ckerei%20M%C3%BCller*");
        // The issuer is percent-decoded as UTF-8, and the trailing asterisk is kept.
        assertTrue(texts(main).containsAll(List.of("Bäckerei Müller*", "alice")));
    }

    @Test
    public void savingAStoredAccountAgainKeepsItsId() throws Exception {
        DefaultRecordDatabase db = new DefaultRecordDatabase(RuntimeEnvironment.getApplication());
        // An earlier record makes the account's id differ from the first one handed out.
        db.save(new ConfigRecord());
        ConfigRecord account = new ConfigRecord();
        long id = db.save(account);
        // A second save of the same record must update it, not insert a copy.
        assertEquals(id, db.save(account));
        assertEquals(id, account.getId());
    }

    @Test
    public void thirdPartyAccountGetsAPictureFromItsRow() throws Exception {
        // Picking a picture needs storage read permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        welcome().findViewById(R.id.DVWelcomeQRCode).performClick();
        Activity main = host.scan(GOOGLE);
        row(main, 1).findViewById(R.id.itemImage).performClick();
        Dialog popup = popup(main, "DVDialogFragmentEditThirdParty");
        // Before a picture is picked, the popup shows the issuer's resource icon.
        assertEquals(R.drawable.db_accounts_google, shadowOf(((ImageView) popup.findViewById(R.id.dbPopupEditTokenImage)).getDrawable()).getCreatedFromResId());
        popup.findViewById(R.id.dbPopupEditTokenImage).performClick();
        // Answers the picker with the PNG file's URI as the result data.
        host.answer(new Intent().setData(Uri.fromFile(picture(main))));
        popup.findViewById(R.id.dbPopupEditTokenSave).performClick();
        host.settle();
        // A picked picture shows as a bitmap, not as a resource drawable.
        assertTrue(((ImageView) row(main, 1).findViewById(R.id.itemImage)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void transactionQrShowsItsFieldsAndTheTokensCodeToCopy() throws Exception {
        Activity main = tokens.activate(PIN);
        TokenServer.Token token = tokens.server.token("00000001");
        main.findViewById(R.id.fab).performClick();
        // Type 2 with the fields "2", "12345", "1234567" and "123456".
        Activity screen = host.scan(transactionQr(token, "2&2&12345&1234567&123456"));
        assertTrue(screen instanceof DVQrcodeTransaction);
        List<String> shown = texts(screen);
        // The account "1234567" shows as "12345-67", and the amount "123456" shows as "1,234.56".
        assertEquals(List.of("00000001", "Transfer", "Destination branch", "12345", "Destination account", "12345-67",
                "Amount", "1,234.56"), shown.subList(0, 8));
        // The code sits right after the eight field texts.
        assertTrue(shown.get(8), shown.get(8).equals(code(token, 0)) || shown.get(8).equals(code(token, 1)));
        screen.findViewById(R.id.dbCopy).performClick();
        assertEquals(shown.get(8).replace(" ", ""), Host.clipboardText());

        // Finishing the transaction screen returns to the token list.
        screen.finish();
        host.settle().findViewById(R.id.fab).performClick();
        String challenge = transactionQr(token, "3&48213");
        shown = texts(host.scan(challenge));
        // The expected code is HOTP over the hex-decoded seed with the bytes of the whole QR
        // string as the message, so it changes with every string.
        assertEquals(List.of("00000001", "Advanced authentication", "Challenge", "48213", grouped(TokenServer.hotp(Hex.decode(token.seed), challenge.getBytes()))),
                shown.subList(0, 5));
    }

    /**
     * NATIVE graphics gives bitmaps real pixels, which the pixel check below needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tokenIsRenamedAndGetsAPictureFromItsRowKeptAcrossARestartAndItsInformationShown() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity main = tokens.activate(PIN);
        Dialog info = tokenMenu(main, 1, R.id.item_info, "DVDialogFragmentInfo");
        List<String> shown = Host.texts(info.getWindow().getDecorView());
        assertEquals("00000001", shown.get(0));
        assertEquals(tokens.server.url(), shown.get(2));
        info.findViewById(R.id.dbPopupInfoClose).performClick();
        host.settle();

        Dialog edit = tokenMenu(main, 1, R.id.item_edit, "DVDialogFragmentEditRalronia");
        assertEquals("00000001", ((EditText) edit.findViewById(R.id.dbPopupEditTokenLabel)).getText().toString());
        assertTrue(!(((ImageView) row(main, 1).findViewById(R.id.itemImage)).getDrawable() instanceof BitmapDrawable));
        ((EditText) edit.findViewById(R.id.dbPopupEditTokenLabel)).setText("My bank");
        edit.findViewById(R.id.dbPopupEditTokenImage).performClick();
        host.answer(new Intent().setData(Uri.fromFile(picture(main))));
        edit.findViewById(R.id.dbPopupEditTokenSave).performClick();
        host.settle();

        // Restarting the app checks that the name and picture persist; the PIN is asked again on
        // start.
        host.close();
        host.start();
        main = host.enterPin(PIN);
        // Pixel (100,100) lies outside the 8×8 source, so the picture must be scaled up on
        // display; red shows it is the picked file.
        assertEquals(Color.RED, ((BitmapDrawable) ((ImageView) row(main, 1).findViewById(R.id.itemImage)).getDrawable()).getBitmap().getPixel(100, 100));
        edit = tokenMenu(main, 1, R.id.item_edit, "DVDialogFragmentEditRalronia");
        assertEquals("My bank", ((EditText) edit.findViewById(R.id.dbPopupEditTokenLabel)).getText().toString());
    }

    @Test
    public void pinIsAskedWhenComingBackToTheTokenEditAfterThePictureWasNotPicked() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity main = tokens.activate(PIN);
        tokenMenu(main, 1, R.id.item_edit, "DVDialogFragmentEditRalronia").findViewById(R.id.dbPopupEditTokenImage).performClick();
        // The picker is cancelled with no data.
        host.answer(Activity.RESULT_CANCELED, null);
        // Leaving the app and returning still asks for the PIN.
        assertTrue(host.leaveAndReturn() instanceof DVPasswordValidation);
    }

    @Test
    public void appPinIsChangedRemovedAndRegisteredAndTheSwitchesAreKeptAndObeyed() {
        // Fingerprint hardware is enrolled for this test only.
        ShadowFingerprintManager fingerprints = Host.enrollFingerprint();
        try {
            // Activating and then restarting puts the app behind its PIN.
            tokens.activate(PIN);
            host.close();
            host.start();
            Activity main = host.enterPin(PIN);
            assertTrue(menuHas(main, R.id.action_pin_management));
            Activity security = security(main);
            // The defaults after activation are PIN enabled, fingerprint on and ask-PIN off.
            assertEquals(List.of(true, true, false), switches(security));
            assertTrue(security.findViewById(R.id.dbManagementPinChange).isShown());

            security.findViewById(R.id.dbManagementPinChange).performClick();
            Dialog change = popup(security, "DVDialogFragmentPinChange");
            // A wrong current PIN gives error A14004.
            type(change, R.id.dbPopupPinChangeCurrentPin, "9999");
            type(change, R.id.dbPopupPinChangeNewPin, "5678");
            type(change, R.id.dbPopupPinChangeConfirmation, "5678");
            change.findViewById(R.id.dbPopupPinChangeButton).performClick();
            assertTrue(Host.dialogText().contains("A14004"));
            host.tapDialog(R.id.db_dialog1_button);
            // Only the current PIN is retyped; the new PIN and confirmation fields keep their
            // text.
            type(change, R.id.dbPopupPinChangeCurrentPin, PIN);
            change.findViewById(R.id.dbPopupPinChangeButton).performClick();
            assertTrue(Host.dialogText().contains(security.getString(R.string.dbPinChanged)));
            host.tapDialog(R.id.db_dialog1_button);

            security.findViewById(R.id.dbPinManagementEnable).performClick();
            Dialog removal = popup(security, "DVDialogFragmentPinRemoval");
            // The changed PIN is now the current one.
            type(removal, R.id.dbPopupPinRemovalCurrentPin, "5678");
            removal.findViewById(R.id.dbPopupPinRemovalButton).performClick();
            // The removal asks for confirmation, and the second button confirms.
            host.tapDialog(R.id.db_dialog3_button2);
            assertEquals(false, switches(security).get(0));
            // With no PIN, the change row is hidden.
            assertTrue(!security.findViewById(R.id.dbManagementPinChange).isShown());

            security.findViewById(R.id.dbPinManagementEnable).performClick();
            Dialog register = popup(security, "DVDialogFragmentPinRegister");
            type(register, R.id.dbPopupPinRegisterNewPin, "4321");
            type(register, R.id.dbPopupPinRegisterConfirmation, "4321");
            register.findViewById(R.id.dbPopupPinRegisterButton).performClick();
            host.settle();
            // Registering a PIN shows the change row again.
            assertTrue(security.findViewById(R.id.dbManagementPinChange).isShown());

            // Turns fingerprint off and ask-PIN on; reopening the screen below shows whether both
            // were stored.
            security.findViewById(R.id.dbFingerprintLayout).performClick();
            security.findViewById(R.id.dbManagementPinAsk).performClick();
            security.finish();
            assertEquals(List.of(true, false, true), switches(security(host.settle())));

            host.close();
            host.start();
            // After the restart no fingerprint authentication is pending, so the shadow throws
            // instead of reporting success.
            assertThrows(IllegalStateException.class, fingerprints::authenticationSucceeds);
            // The PIN from before removal is refused, leaving the validation screen and an error
            // dialog.
            assertTrue(host.enterPin("5678") instanceof DVPasswordValidation);
            host.tapDialog(R.id.db_dialog1_button);
            assertTrue(host.enterPin("4321") instanceof DVMain);
        } finally {
            // Takes the provider out of the JVM-wide security list so later tests do not find it.
            Security.removeProvider("AndroidKeyStore");
        }
    }

    @Test
    public void threeWrongPinsInThePinChangeLockTheToken() {
        Activity security = security(tokens.activate(PIN));
        security.findViewById(R.id.dbManagementPinChange).performClick();
        Dialog change = popup(security, "DVDialogFragmentPinChange");
        type(change, R.id.dbPopupPinChangeCurrentPin, "9999");
        type(change, R.id.dbPopupPinChangeNewPin, "5678");
        type(change, R.id.dbPopupPinChangeConfirmation, "5678");
        // The first wrong PIN; its error dialog is dismissed and the same fields are submitted
        // again.
        change.findViewById(R.id.dbPopupPinChangeButton).performClick();
        host.tapDialog(R.id.db_dialog1_button);
        change.findViewById(R.id.dbPopupPinChangeButton).performClick();
        // The second wrong PIN gives A14005.
        assertTrue(Host.dialogText().contains("A14005"));
        host.tapDialog(R.id.db_dialog1_button);
        change.findViewById(R.id.dbPopupPinChangeButton).performClick();
        // The third wrong PIN leaves the change popup for a header screen with a start button.
        Activity locked = host.settle();
        assertTrue(locked instanceof DVTemplateHeader && locked.findViewById(R.id.DVStartButton) != null);
    }

    @Test
    public void demoTokensGetTheDemoServerAndUniqueNamesOnTheFirstStartAfterAnUpdate() {
        // The default selector is JVM-wide, so the old one is restored in finally.
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            /** The demo server's address leads to the stand-in. */
            @Override
            public List<Proxy> select(URI uri) {
                // Only requests for the demo host go through an HTTP proxy at the token server's
                // port, which sends them to that server. All other hosts connect directly.
                return List.of(uri.getHost().equals("vendor.example") ? new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress("127.0.0.1", URI.create(tokens.server.url()).getPort())) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            Activity main = tokens.tokenList(PIN);
            for (String id : new String[]{"1", "2"}) {
                // Each activation id is registered at the server before the app submits it against
                // the demo host.
                tokens.server.addActivation(id, TokenServerHost.CODE, null);
                TokenServerHost.submit(tokens.popup(main), "http://vendor.example", id, TokenServerHost.CODE);
                TokenServerHost.answer();
                host.tapDialog(R.id.db_dialog1_button);
            }
            // Both tokens get the same name so the update has to make the names unique.
            rename(main, 1, "Exampleco Demo");
            rename(main, 2, "Exampleco Demo");

            // The data of the version before the update lacks its update mark.
            main.getSharedPreferences("bd", Context.MODE_PRIVATE).edit().remove("_isUpdate44").commit();
            // Restarting runs the app's start-up path, which now treats the data as coming from
            // before the update.
            host.close();
            host.start();
            main = host.enterPin(PIN);
            for (int i = 1; i <= 2; i++) {
                Dialog info = tokenMenu(main, i, R.id.item_info, "DVDialogFragmentInfo");
                // The stored server address is replaced by the demo server's.
                assertEquals("https://demo.vendor.example", Host.texts(info.getWindow().getDecorView()).get(2));
                info.findViewById(R.id.dbPopupInfoClose).performClick();
                host.settle();
                Dialog edit = tokenMenu(main, i, R.id.item_edit, "DVDialogFragmentEditRalronia");
                // Equal names become unique by appending " (1)" and " (2)" in row order.
                assertEquals("Exampleco Demo (" + i + ")", ((EditText) edit.findViewById(R.id.dbPopupEditTokenLabel)).getText().toString());
                // Cancelling leaves the name unchanged for the next pass of the loop.
                edit.findViewById(R.id.dbPopupEditTokenCancel).performClick();
                host.settle();
            }
        } finally {
            ProxySelector.setDefault(system);
        }
    }

}
