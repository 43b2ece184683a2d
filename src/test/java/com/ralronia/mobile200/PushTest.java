/*
 * Tests the push path end to end: the app activates a token, registers its FCM token at the token
 * server, then shows each push the server raises and sends the user's answer back. registered()
 * must run first, because the server can only push once it holds the app's FCM token. After each
 * answer the tests read the server's record of that push, so each check covers both the screen and
 * the round trip. Each test gets its own host and server, and the server is stopped after each
 * one.
 */
package com.ralronia.mobile200;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;

import com.ralronia.mobile200.view.activity.DVMain;
import com.ralronia.mobile200.view.activity.DVPasswordValidation;
import com.ralronia.mobile200.view.activity.DVPush;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

/** Push approvals: the stand-in server raises a push for the token, FCM hands it to the app, the user answers it. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The PIN used to activate the token and unlock the app.
     */
    private static final String PIN = "1234";
    /**
     * The token's serial at the server, which the pushes are raised for.
     */
    private static final String SERIAL = "00000001";

    private final Host host = new Host();
    private final TokenServerHost tokens = new TokenServerHost(host);

    @After
    public void stop() {
        tokens.stop();
    }

    /** The token list with the app's FCM token registered at the server. */
    private Activity registered() throws Exception {
        Activity main = tokens.activate(PIN);
        // Hands the app the FCM token "fcm-1"; the app then registers it at the server in the
        // background.
        tokens.fcm("fcm-1");
        // Waits up to 200 × 50 ms = 10 s for the registration, idling the main looper so the app's
        // callbacks run. It returns even if the token never arrives.
        for (int i = 0; i < 200 && !"fcm-1".equals(tokens.server.state(SERIAL).pushToken); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return main;
    }

    private static List<String> texts(Activity screen) {
        return Host.texts(screen.getWindow().getDecorView());
    }

    /** Taps the push screen's button; the app's answer and the screen after it. */
    private Activity answer(Activity push, int button, int message) {
        push.findViewById(button).performClick();
        // TokenServerHost.answer() yields the message of the app's reply, which must match the
        // success text for the tapped button.
        assertEquals(push.getString(message), TokenServerHost.answer());
        // Dismisses the result dialog and returns the screen behind it.
        ShadowDialog.getLatestDialog().findViewById(R.id.db_dialog1_button).performClick();
        return host.settle();
    }

    @Test
    public void pushesOfTheFourKindsAreShownAndTheirAnswersRecorded() throws Exception {
        registered();
        // Type 1 carries no fields and shows the authentication texts.
        String id = tokens.server.raise(SERIAL, 1);
        Activity push = host.settle();
        assertTrue(push instanceof DVPush);
        assertTrue(texts(push).containsAll(Arrays.asList(push.getString(R.string.dbAuthentication), push.getString(R.string.dbTryingAuthenticate))));
        assertTrue(answer(push, R.id.DVAcceptButton, R.string.dbAcceptSuccessPush) instanceof DVMain);
        assertEquals(Boolean.TRUE, tokens.server.push(id).approved);

        // For type 2 the amount "1050" is shown as "10.50".
        id = tokens.server.raise(SERIAL, 2, "3", "12345678", "1050");
        push = host.settle();
        assertTrue(texts(push).containsAll(Arrays.asList(push.getString(R.string.dbPayment), "12345678", "10.50")));
        answer(push, R.id.DVRejectButton, R.string.dbRejectSuccessPush);
        assertEquals(Boolean.FALSE, tokens.server.push(id).approved);

        id = tokens.server.raise(SERIAL, 3, "845120");
        push = host.settle();
        assertTrue(texts(push).containsAll(Arrays.asList(push.getString(R.string.dbAdvancedAuthentication), "845120")));
        answer(push, R.id.DVAcceptButton, R.string.dbAcceptSuccessPush);
        assertEquals(Boolean.TRUE, tokens.server.push(id).approved);

        // Type 4 shows its title and body as given, including non-ASCII characters.
        id = tokens.server.raise(SERIAL, 4, "Payment order", "Pay 12 € to Müller");
        push = host.settle();
        assertTrue(texts(push).containsAll(Arrays.asList("Payment order", "Pay 12 € to Müller")));
        answer(push, R.id.DVAcceptButton, R.string.dbAcceptSuccessPush);
        assertEquals(Boolean.TRUE, tokens.server.push(id).approved);
    }

    @Test
    public void leavingAnAnsweredSecondPushAsksForThePinOnReturn() throws Exception {
        registered();
        // The first push is left unanswered (Back); the second one comes while the token list shows.
        tokens.server.raise(SERIAL, 1);
        // Leaving the first push unanswered returns to the token list.
        host.settle().finish();
        host.settle();
        tokens.server.raise(SERIAL, 3, "845120");
        Activity push = host.settle();
        push.findViewById(R.id.DVAcceptButton).performClick();
        assertEquals(push.getString(R.string.dbAcceptSuccessPush), TokenServerHost.answer());
        // Leaving the app after answering the second push asks for the PIN on return.
        assertTrue(host.leaveAndReturn() instanceof DVPasswordValidation);
    }

    @Test
    public void pushWhileTheAppIsClosedIsNotifiedAndShownAfterThePin() throws Exception {
        registered();
        // With the app closed, the push arrives only as a notification.
        host.close();
        String id = tokens.server.raise(SERIAL, 4, "Sign in", "From a new browser");
        ShadowLooper.idleMainLooper();
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(app.getString(R.string.dbNewPushAuthorization), shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Starting the app asks for the PIN before showing the waiting push.
        Activity screen = host.start();
        ((EditText) screen.findViewById(R.id.DVField1)).setText(PIN);
        screen.findViewById(R.id.DVEnterButton).performClick();
        Activity push = host.settle();
        assertTrue(texts(push).containsAll(Arrays.asList("Sign in", "From a new browser")));
        answer(push, R.id.DVRejectButton, R.string.dbRejectSuccessPush);
        // The rejection is recorded at the server.
        assertEquals(Boolean.FALSE, tokens.server.push(id).approved);
    }
}
