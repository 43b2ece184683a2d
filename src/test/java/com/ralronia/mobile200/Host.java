/*
 * Keeps its own stack of ActivityControllers with a parallel list of request codes, index for
 * index, where -1 marks an activity not started for a result. launch pushes a controller, step
 * removes a finished one and hands its result to the one below or launches the next started
 * activity, and settle repeats step between looper runs until about 30 quiet rounds pass. Every
 * public action that changes screens ends in settle and returns the top activity, so tests can
 * chain them. After close the stack is empty and start must come before top is used again.
 */
package com.ralronia.mobile200;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralronia.mobile200.view.activity.DVSplash;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the Android system's part for the app under Robolectric: it launches the activities that the app starts,
 * hands results back to the activity that asked for them, destroys finished ones and runs the main looper (with
 * the clock) until the app waits for the user.
 */
public class Host {

    /**
     * Both lists always have the same length; entries are added and removed together so index i of
     * each describes the same activity.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();

    /** Starts the launcher activity, as a tap on the app's icon does, and settles. */
    public Activity start() {
        // Providers are created before the launcher activity so code run at start finds them.
        installProviders();
        // A device has an ANDROID_ID, which Robolectric leaves unset; the local store's key is bound to it.
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "5d2f0c8a1b3e4f60");
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), DVSplash.class), -1);
    }

    /** The activity on top, resumed. */
    public Activity top() {
        // Throws IndexOutOfBoundsException on an empty stack, as after close.
        return stack.get(stack.size() - 1).get();
    }

    /** Types the PIN into the PIN screen on top, taps its enter button and settles. */
    public Activity enterPin(String pin) {
        Activity screen = top();
        ((EditText) screen.findViewById(R.id.DVField1)).setText(pin);
        screen.findViewById(R.id.DVEnterButton).performClick();
        return settle();
    }

    /** Taps the button of the dialog shown last and settles. */
    public Activity tapDialog(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        return settle();
    }

    /** The text the app put on the clipboard last. */
    public static String clipboardText() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Throws if nothing was copied, since getPrimaryClip then returns null.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The texts of the dialog shown last, joined by spaces. */
    public static String dialogText() {
        return String.join(" ", texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }

    /**
     * The device has a fingerprint enrolled behind a secure lock screen, the app may use it, and its key store is
     * KeyStoreStandIn (the caller removes the "AndroidKeyStore" provider at the end).
     */
    public static ShadowFingerprintManager enrollFingerprint() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The shadow is returned so the test can later report a successful authentication.
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        // The provider is added to the JVM-wide Security list; removing it is the caller's job.
        Security.addProvider(new KeyStoreStandIn());
        return fingerprints;
    }

    /** The scanner that the app started returns this text, as DMCaptureActivity does after a decode, and settles. */
    public Activity scan(String text) {
        // Settling first launches the scanner that the last click started, so it is on top when
        // its result is set.
        Activity scanner = settle();
        scanner.setResult(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        scanner.finish();
        // The finished scanner is removed by step, which hands the result to the screen below.
        return settle();
    }

    /** The activity outside the app that the top screen started for a result (a gallery ...) answers with data. */
    public Activity answer(Intent data) {
        return answer(Activity.RESULT_OK, data);
    }

    /** The same with a result code: RESULT_CANCELED with no data when the user backs out of it. */
    public Activity answer(int resultCode, Intent data) {
        ShadowActivity shadow = shadowOf(top());
        // The request is taken off the activity's list, and the app-wide record of the same start
        // is drained too, so step never launches the outside activity.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadow.receiveResult(request.intent, resultCode, data);
        return settle();
    }

    /** The user leaves the app (home) and comes back to it: the top activity is paused, stopped, restarted and resumed. */
    public Activity leaveAndReturn() {
        // Only the top controller goes through this cycle; the ones below are already stopped.
        stack.get(stack.size() - 1).pause().stop().restart().resume();
        return settle();
    }

    /**
     * The app's process ends with its activities destroyed (their timers stop on pause); start() opens it again.
     * The JVM outlives the test, so the poller's static listener, which a process end would drop, is dropped here.
     */
    public void close() {
        // Cleared even when no activity is open, since the field is static and lives as long as
        // the JVM.
        app.mobile.ui.StatusPoller.listener = null;
        if (stack.isEmpty()) {
            return;
        }
        // Only the top activity is resumed; launch already paused and stopped the others.
        stack.get(stack.size() - 1).pause().stop();
        // Activities are finished and destroyed from the top down, then both lists are emptied
        // together.
        for (int i = stack.size() - 1; i >= 0; i--) {
            stack.get(i).get().finish();
            stack.get(i).destroy();
        }
        stack.clear();
        requestCodes.clear();
    }

    /** Runs the looper and the activities the app starts until nothing new happens for one and a half seconds. */
    public Activity settle() {
        // quiet counts rounds without a change and a change resets it, so settle returns only
        // after about 30 rounds in a row in which step found nothing.
        for (int quiet = 0; quiet < 30; quiet++) {
            // Advances the looper clock by 50 ms, running tasks due in that span; the plain idle
            // then runs any still queued.
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            if (step()) {
                quiet = 0;
            }
            try {
                // The real 50 ms sleep lets work on other threads progress between rounds.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return top();
    }

    /** Creates the manifest's content providers, as Android does when the app's process starts. */
    @SuppressWarnings("unchecked")
    private static void installProviders() {
        try {
            android.app.Application app = RuntimeEnvironment.getApplication();
            for (android.content.pm.ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    android.content.pm.PackageManager.GET_PROVIDERS).providers) {
                Robolectric.setupContentProvider((Class<android.content.ContentProvider>) Class.forName(info.name),
                        info.authority);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One change of screens: a started activity launched, or a finished one destroyed. */
    private boolean step() {
        // Handles at most one change per call, scanning from the top; settle calls again until
        // nothing changes.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            ShadowActivity shadow = shadowOf(a);
            // An activity that started another and then finished is replaced by it first (below), as Android does;
            // Robolectric records each start in two lists, which would otherwise launch it twice.
            if (a.isFinishing() && shadow.peekNextStartedActivityForResult() == null) {
                ActivityController<? extends Activity> c = stack.remove(i);
                // The request code is removed at the same index so the two lists stay aligned.
                int requestCode = requestCodes.remove(i);
                c.pause().stop().destroy();
                // A result goes back only when this activity was started for one (code 0 or more)
                // and an activity lies below it.
                if (requestCode >= 0 && i > 0) {
                    shadowOf(stack.get(i - 1).get()).receiveResult(
                            a.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
                }
                // The activity below is resumed only when the removed one was on top, that is when
                // i now equals the stack's size.
                if (i == stack.size() && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().resume();
                }
                return true;
            }
        }
        // A copy is iterated because launch changes the stack.
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            ShadowActivity.IntentForResult forResult = shadowOf(c.get()).getNextStartedActivityForResult();
            if (forResult != null) {
                // The same start also sits in the application's list; it is drained so the
                // plain-start branch below does not launch it a second time.
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                launch(forResult.intent, forResult.requestCode);
                return true;
            }
        }
        // A start not made for a result is pushed with request code -1.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            launch(next, -1);
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private Activity launch(Intent intent, int requestCode) {
        if (!stack.isEmpty()) {
            // The activity being covered is paused and stopped, as the system does.
            stack.get(stack.size() - 1).pause().stop();
        }
        // FLAG_ACTIVITY_CLEAR_TASK finishes and destroys the whole stack first, so the new
        // activity is the only one left.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> c : stack) {
                c.get().finish();
                c.destroy();
            }
            stack.clear();
            requestCodes.clear();
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup takes the activity through creation to resumed and visible before it is
            // pushed.
            stack.add(Robolectric.buildActivity(type, intent).setup());
            requestCodes.add(requestCode);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // launch settles itself, so a launch made from step runs a nested settle before the outer
        // loop continues.
        return settle();
    }

    /** The texts that the screen shows. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A hidden view and all its children contribute nothing.
        if (!view.isShown()) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.webkit.WebView) {
            // A web view contributes a marker with its current URL instead of page text.
            out.add("[page " + ((android.webkit.WebView) view).getUrl() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** Draws the screen into a PNG file. */
    public static void save(Activity activity, String file) throws Exception {
        View v = activity.getWindow().getDecorView();
        // The decor view must already have a size; a width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        new java.io.File(file).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
