/*
 * Runs the app under Robolectric from its first screen against a local TokenServer and checks what
 * happens after a token is activated: the FCM token is registered, wrong PINs lock the token, the
 * server blocks and unblocks it, migration yields a QR code, and third-party codes follow the
 * server's clock. Each test gets a fresh Host and TokenServerHost, so its server listens on its
 * own free port and starts with no tokens, and stop() closes the app before the server. Results
 * are awaited by polling the main looper (await here, answer in TokenServerHost). They are then
 * read both from the app's screens and from the State the server keeps per serial.
 */
package com.ralronia.mobile200;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ralronia.mobile200.view.activity.DVMain;
import com.ralronia.mobile200.view.activity.DVWizard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import tokenserver.TokenServer;

/** The jobs that talk to the token server after the activation, from the app's start against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    private static final String PIN = "1234";
    /**
     * The serial the server gives the first token it issues: it formats tokens.size() + 1 as eight
     * digits, so a fresh server's first token is 00000001.
     */
    private static final String SERIAL = "00000001";

    /**
     * Built anew for each test, as JUnit makes a new instance per test method; the TokenServerHost
     * starts its server on a free port, so no two tests share tokens, activations or states.
     */
    private final Host host = new Host();
    private final TokenServerHost tokens = new TokenServerHost(host);

    @After
    public void stop() {
        tokens.stop();
    }

    /**
     * The token's row, taken as the RecyclerView's child at index 1; getChildAt counts the views
     * laid out on screen, not adapter positions, and gives null when fewer than two are there.
     */
    private static View row(Activity main) {
        return ((RecyclerView) main.findViewById(R.id.dbAllTokensRecyclerView)).getChildAt(1);
    }

    /** Opens the token row's menu and taps the item. */
    private void menu(Activity main, int item) {
        row(main).findViewById(R.id.expandableFooter).performClick();
        row(main).findViewById(item).performClick();
        // Lets the tap's work run before the caller looks up the popup or message the item opened.
        host.settle();
    }

    private static Dialog popup(Activity main, String tag) {
        // Throws NullPointerException when no fragment with the tag is there, so the test fails at
        // the step that expected the popup.
        return ((DialogFragment) ((DVMain) main).getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static String text(int id) {
        // Drops the error placeholder from the string resource, so the tests can look for the rest
        // of the message with contains, whatever the app put in the placeholder's place.
        return RuntimeEnvironment.getApplication().getString(id).replace(" (#{error})", "");
    }

    private static void network(NetworkInfo network) {
        // A null NetworkInfo makes getActiveNetworkInfo return null, so the app finds no network;
        // passing an earlier value back restores it.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(network);
    }

    /** Runs the looper until the condition holds (the app's calls run on their own threads). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 seconds; each round first runs the work posted to
        // the main looper, such as pushes handed to the app, then gives the app's other threads
        // time.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void syncRegistersTheFcmTokenForTheToken() throws Exception {
        Activity main = tokens.tokenList(PIN);
        // The FCM token reaches the app before any token exists, so after the activation the
        // server holds no push token for the serial and only the sync below can register it.
        tokens.fcm("fcm-1");
        tokens.server.addActivation(TokenServerHost.ID, TokenServerHost.CODE, null);
        TokenServerHost.submit(tokens.popup(main), tokens.server.url(), TokenServerHost.ID, TokenServerHost.CODE);
        TokenServerHost.answer();
        main = host.tapDialog(R.id.db_dialog1_button);
        // state() creates an empty State for an unknown serial, so this checks that pushToken is
        // unset, not whether the serial exists.
        assertNull(tokens.server.state(SERIAL).pushToken);

        menu(main, R.id.item_sync);
        // The same sync stores fcm-1: the server sets pushToken only when it serves
        // RegisterCodePush.
        assertEquals(main.getString(R.string.dbSynchronizeSuccessful), TokenServerHost.answer());
        assertEquals("fcm-1", tokens.server.state(SERIAL).pushToken);
    }

    @Test
    public void newFcmTokenIsRegisteredForTheTokens() throws Exception {
        // Here the token exists first, so the new FCM token alone, with no menu action, must lead
        // the app to register it.
        tokens.activate(PIN);
        tokens.fcm("fcm-2");
        await(() -> "fcm-2".equals(tokens.server.state(SERIAL).pushToken));
    }

    @Test
    public void threeWrongPinsReportTheLockAndTheLockedScreenShowsAtTheNextStart() throws Exception {
        tokens.activate(PIN);
        host.close();
        host.start();
        // Three wrong PINs in a row (9876 against 1234); the first two each end in a message
        // dialog that is dismissed before the next try.
        host.enterPin("9876");
        host.tapDialog(R.id.db_dialog1_button);
        host.enterPin("9876");
        host.tapDialog(R.id.db_dialog1_button);
        host.enterPin("9876");
        // The server sets blocked only in block(), which its Block handler calls, so this proves
        // the app reported the lock.
        await(() -> tokens.server.state(SERIAL).blocked);
        Activity locked = host.settle();
        // The locked screen must show both the serial and the server URL.
        assertTrue(Host.texts(locked.getWindow().getDecorView()).containsAll(Arrays.asList(SERIAL, tokens.server.url())));

        host.close();
        // A restart lands on the screen with DVStartButton, so the lock outlives the app's
        // process.
        assertTrue(host.start().findViewById(R.id.DVStartButton) != null);
    }

    @Test
    public void lockNotYetReportedIsReportedFromTheLockingScreenAtTheNextStart() throws Exception {
        tokens.activate(PIN);
        host.close();
        Activity screen = host.start();
        // Kept before going offline so that the same network can be restored later.
        NetworkInfo online = ((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network(null);
        screen.findViewById(R.id.textViewForgotPasswd).performClick();
        host.settle();
        // Confirms the dialog's second button while offline; the app's answer must carry the
        // A16006 message, and the server stays unblocked.
        ShadowDialog.getLatestDialog().findViewById(R.id.db_dialog3_button2).performClick();
        assertTrue(TokenServerHost.answer().contains(text(R.string.A16006)));
        assertTrue(host.tapDialog(R.id.db_dialog1_button).findViewById(R.id.DVCommunicateButton) != null);
        assertFalse(tokens.server.state(SERIAL).blocked);

        // Back online, the DVCommunicateButton on the restarted app sends the lock kept since the
        // failed try, and the server then records it.
        network(online);
        host.close();
        host.start().findViewById(R.id.DVCommunicateButton).performClick();
        await(() -> tokens.server.state(SERIAL).blocked);
        assertTrue(host.settle().findViewById(R.id.DVStartButton) != null);
    }

    @Test
    public void tokenBlockedAtTheServerIsUnblockedWithTheServersCode() throws Exception {
        Activity main = tokens.activate(PIN);
        // Blocks at the server alone; the app learns of it only from the next sync, which the
        // server answers with state 4 for a blocked active token.
        String code = tokens.server.block(SERIAL);
        menu(main, R.id.item_sync);
        assertTrue(TokenServerHost.answer().contains(text(R.string.A15061)));
        host.tapDialog(R.id.db_dialog1_button);
        assertTrue(Host.texts(row(main)).contains(main.getString(R.string.dbTokenStatusBlocked)));

        menu(main, R.id.item_unlock);
        // The code typed into this popup is certain to differ from the six digits the server gave
        // ("111111" when that code is "000000"), so the server answers 1109 and the app shows
        // A17004's message.
        Dialog popup = popup(main, "DVDialogFragmentUnlock");
        ((EditText) popup.findViewById(R.id.dbPopupUnlockCode)).setText(code.equals("000000") ? "111111" : "000000");
        popup.findViewById(R.id.dbPopupUnlockButton).performClick();
        assertTrue(TokenServerHost.answer().contains(text(R.string.A17004)));
        host.tapDialog(R.id.db_dialog1_button);

        host.close();
        // After a restart the locked screen shows first; its start button leads to the screen
        // where the server's code is typed.
        Activity locked = host.start();
        locked.findViewById(R.id.DVStartButton).performClick();
        Activity unlocking = host.settle();
        ((EditText) unlocking.findViewById(R.id.DVFieldUnlock)).setText(code);
        unlocking.findViewById(R.id.DVUnlockButton).performClick();
        // The server clears blocked only when the code equals unblockCode, and then it forgets the
        // code.
        await(() -> !tokens.server.state(SERIAL).blocked);
        main = host.settle();
        assertTrue(main instanceof DVMain);
        // The OTP shown in the row proves the token is usable again.
        assertTrue(row(main).findViewById(R.id.itemOtp).isShown());
    }

    @Test
    public void migratedTokenShowsThePacketForTheNewDeviceAsAQrCode() throws Exception {
        Activity main = tokens.activate(PIN);
        menu(main, R.id.item_migration);
        Dialog popup = popup(main, "DVDialogFragmentMigrate");
        ((EditText) popup.findViewById(R.id.dbPopupMigrationActivationCode)).setText("135790");
        ((EditText) popup.findViewById(R.id.dbPopupMigrationRepeatActivationCode)).setText("135790");
        // The same code is typed in both fields; the server then keeps it as the new activation
        // code for the serial.
        popup.findViewById(R.id.dbPopupMigrationMigrate).performClick();
        host.settle();
        // Confirms the migration; the server marks the token inactive and adds an activation whose
        // id is the serial and whose code is 135790.
        ShadowDialog.getLatestDialog().findViewById(R.id.db_dialog3_button2).performClick();
        assertTrue(TokenServerHost.answer().contains(text(R.string.dbMigrated)));
        host.tapDialog(R.id.db_dialog1_button);
        assertFalse(tokens.server.token(SERIAL).active);
        assertTrue(Host.texts(row(main)).contains(main.getString(R.string.dbTokenStatusMigrated)));

        menu(main, R.id.item_qrcode_migrated);
        Bitmap qr = ((BitmapDrawable) ((ImageView) popup(main, "DVDialogFragmentQrCodeMigrated").findViewById(R.id.dbPopupQrCodeImage)).getDrawable()).getBitmap();
        // ZXing's RGBLuminanceSource takes the pixels as ARGB ints, one per pixel, in rows of the
        // bitmap's width.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // The expected text is what addActivation returns: the URL, the id and the code joined by
        // '&'. The id is the serial reformatted to eight digits, so 00000001 parses to 1 and comes
        // back as 00000001.
        assertEquals(tokens.server.url() + "&" + SERIAL + "&135790", new QRCodeReader().decode(new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
    }

    /** RFC 6238's SHA-1 secret, in Base32 in the account's URI. */
    private static final byte[] SECRET = "12345678901234567890".getBytes();

    private static String totp(long seconds) throws Exception {
        // The counter is the 30-second step as an 8-byte big-endian value, ByteBuffer's default
        // order; for example 59 seconds gives step 1 and 60 seconds gives step 2.
        return TokenServer.hotp(SECRET, ByteBuffer.allocate(8).putLong(seconds / 30).array());
    }

    @Test
    public void thirdPartyCodesUseTheServerTime() throws Exception {
        // The server's clock runs an hour ahead, 120 steps of 30 s, so a code from the device's
        // own clock would not match.
        tokens.server.clockSkew = 3600;
        // Points the app's time service at the server's /sma/sync, which answers with the current
        // seconds plus clockSkew.
        RuntimeEnvironment.getApplication().getSharedPreferences("bd", 0).edit()
                .putString("time_url", tokens.server.url() + "/sma/sync").commit();
        // Granted before the start so that the QR path is not stopped by a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity wizard = host.start();
        ((DVWizard) shadowOf((WebView) wizard.findViewById(R.id.dvwizard_webview)).getJavascriptInterface("interface")).callFromJS();
        host.settle().findViewById(R.id.DVWelcomeQRCode).performClick();
        Activity main = host.scan("otpauth://totp/alice?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&issuer=Site");
        // Taken after the code was shown, so the app's step may be the one before; codes for both
        // steps are accepted.
        long serverTime = System.currentTimeMillis() / 1000 + 3600;
        String shown = ((TextView) main.findViewById(R.id.itemOtp)).getText().toString().replace(" ", "");
        assertTrue(shown, Arrays.asList(totp(serverTime), totp(serverTime - 30)).contains(shown));
    }
}
