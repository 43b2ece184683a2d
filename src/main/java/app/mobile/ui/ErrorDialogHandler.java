/*
 * Turns command and SDK callbacks into navigation or error dialogs for one activity. A successful
 * status processes the pending transaction and opens the first template header. The error,
 * message, SDK-error and exception callbacks each pick a string resource and a code, fill key and
 * value lists with placeholder replacements, and hand them to a DCApp dialog helper. The status
 * callbacks also pass a click listener; the shared okListener clears messages and, when
 * finishOnClose is set, first opens the second template header.
 */
package app.mobile.ui;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.DCApp;
import com.ralronia.mobile200.embeddedSDK.BlinkException;

import d.b.a.c.callback.ResponseListener;

import java.util.ArrayList;
import java.util.List;

public class ErrorDialogHandler extends ResponseListener {

    AppCompatActivity activity;
    DCApp app;

    /**
     * Defaults to false, so only the three-argument constructor can make the OK button navigate.
     */
    boolean finishOnClose = false;
    // callback when OK is tapped on error popup
    View.OnClickListener okListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The field is read when the button is tapped, so its value at that moment decides the
            // navigation.
            if (finishOnClose)
                app.openTemplateHeaderTwo(activity);
            DCApp.clearMessages();
        }
    };

    public ErrorDialogHandler(AppCompatActivity activity, DCApp app) {
        this.activity = activity;
        this.app = app;
    }

    public ErrorDialogHandler(AppCompatActivity activity, DCApp app, boolean finishOnClose) {
        this.activity = activity;
        this.app = app;
        this.finishOnClose = finishOnClose;
    }

    /**
     * Processes the pending transaction and opens the first template header.
     *
     * @param commandStatus The return status of the issued command
     */
    @Override
    public void onStatus(int commandStatus) {
        // commandStatus is ignored here, so every successful status takes the same path.
        app.processPendingTransaction(activity);
        app.openTemplateHeaderOne(activity);
    }

    /**
     * Displays an error dialog for a failed command
     *
     * @param commandStatus The return status of the issued command
     * @param error         The exception that provoked the error, may be null
     */
    @Override
    public void onStatusError(int commandStatus, Exception error) {

        int msgId;
        View.OnClickListener listener;
        String code;
        // Filled in step, so each placeholder in keys sits at the same index as its replacement in
        // values.
        List<String> keys = new ArrayList<String>();
        List<String> values = new ArrayList<String>();

        switch (commandStatus) {

            // Status 9000 shows a fixed message with no replacements; every other status falls to
            // the generic message with its status code.
            case 9000:
                msgId = R.string.A16006;
                listener = okListener;
                code = "A16006";
                break;

            default:
                msgId = R.string.A16002;
                listener = okListener;
                code = "A16002";
                keys.add("#{msg}");
                // A null error gives an empty #{msg} replacement, so both lists still have two
                // entries.
                if (error != null)
                    values.add(error.getLocalizedMessage());
                else values.add("");
                keys.add("#{code}");
                // Concatenating with an empty string turns the status into its decimal text, e.g.
                // 1500 becomes "1500".
                values.add("" + commandStatus);
        }

        // Both branches pass okListener, so the finishOnClose rule applies to every error here.
        DCApp.showErrorDialogWithReplacementsAndListener(
                activity, msgId, keys, values, code, listener);
    }

    /**
     * Displays an error dialog for the given command status
     *
     * @param commandStatus The return status of the issued command
     * @param keySet        Not used
     */
    @Override
    public void onStatusMessage(int commandStatus, String keySet) {

        int msgId;
        View.OnClickListener listener;
        String code;
        List<String> keys = new ArrayList<String>();
        List<String> values = new ArrayList<String>();

        // keySet is never read; only the status number chooses the dialog.
        switch (commandStatus) {

            case 1444:
                // Status 1444 gets its own listener that clears messages and then returns to the
                // start screen.
                listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        DCApp.clearMessages();
                        app.goToStart(activity);
                    }
                };
                msgId = R.string.A16061;
                code = "A16061";
                break;

            case 1445:
                // Status 1445 only clears messages and does not navigate.
                listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        DCApp.clearMessages();
                    }
                };
                msgId = R.string.A16062;
                code = "A16062";
                break;

            default:
                msgId = R.string.A16000;
                // Any other status gets a null listener, so no click action from this class runs
                // for it.
                listener = null;
                code = "A16000";
                keys.add("#{code}");
                values.add("" + commandStatus);
        }

        DCApp.showErrorDialogWithReplacementsAndListener(
                activity, msgId, keys, values, code, listener);
    }

    /**
     * Displays an error dialog for the given SDK error
     */
    @Override
    public void onResponse(BlinkException error) {

        int msgId;
        String code;
        List<String> keys = new ArrayList<String>();
        List<String> values = new ArrayList<String>();

        // SDK code 60 shows only the message; any other code shows the sub-code, code and message.
        // The "" + prefix turns a null message into the text "null" rather than a null entry.
        if (error.getCode() == 60) {
            msgId = R.string.A16060;
            code = "A16060";
            keys.add("#{msg}");
            values.add("" + error.getMessage());
        } else {
            msgId = R.string.A16001;
            code = "A16001";
            keys.add("#{code}");
            values.add("" + error.getSubCode());
            keys.add("#{type}");
            values.add("" + error.getCode());
            keys.add("#{msg}");
            values.add("" + error.getMessage());
        }

        // Unlike the status callbacks, this uses the helper variant that takes no listener.
        DCApp.showErrorDialogWithReplacements(
                activity, msgId, keys, values, code);
    }

    /**
     * Displays an error dialog when the application throws an exception
     */
    @Override
    public void onException(Exception error) {

        // An exception without a message yields the text "null" for #{msg}.
        String msg = "" + error.getMessage();
        List<String> keys = new ArrayList<String>();
        List<String> values = new ArrayList<String>();

        keys.add("#{msg}");
        values.add(msg);

        DCApp.showErrorDialogWithReplacements(
                activity, R.string.A16003,
                keys, values, "A16003");
    }
}
