/*
 * Reads an unlock code typed into a numeric password field, checks its length and sends it with
 * the current template token record to runTokenCheck. The result comes back through the response
 * listener, which turns each outcome into an error dialog or, on success, resets the wrong-PIN
 * count and moves on to the sync screen. onCreateView must run before any click, because the click
 * listener and isCodeValid read unlockField and rootView, which only it sets. The unlocking flag
 * in AppPrefs is set as soon as the view is created.
 */
package app.popup;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import d.b.a.c.callback.ResponseListener;
import app.security.AppPrefs;
import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.DCApp;
import com.ralronia.mobile200.embeddedSDK.DataRecord;
import com.ralronia.mobile200.embeddedSDK.BlinkException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen that asks for the unlock code and sends the unlock request.
 */
public class UnlockingFragment extends BaseDeviceFragment {

    public static final String TAG = UnlockingFragment.class.getSimpleName();

    /**
     * Null until onCreateView runs; the click listener reads the code to send from this field.
     */
    EditText unlockField;
    /**
     * Kept so isCodeValid can look the code field up again; it holds the same view that
     * unlockField points into.
     */
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_dvunlocking, container, false);
        Button unlockBtn = view.findViewById(R.id.DVUnlockButton);
        unlockBtn.setOnClickListener(unlockClickListener);

        // Set on every view creation, before any code is typed, since this screen does no record
        // lookup that could fail first.
        AppPrefs.setUnlocking(getActivity(),true);

        unlockField = view.findViewById(R.id.DVFieldUnlock);
        unlockField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        unlockField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    unlockField.clearFocus();
                    closeKeyboard(getActivity());
                }
                // Returning false leaves the action unconsumed, so the default editor handling
                // still runs after focus is cleared.
                return false;
            }
        });


        rootView = view;

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Callback that will fire whenever the Unlock button has been pressed,
     * even if nothing was typed in the code field
     */
    View.OnClickListener unlockClickListener = new View.OnClickListener() {

        /**
         * This will fire when the Unlock button has been touched
         */
        @Override
        public void onClick(View arg0) {

            try {

                // isCodeValid shows its own error dialog, so a false result needs nothing more
                // here.
                if (isCodeValid()) {

                    // The raw text is sent, not the trimmed text that isCodeValid checked: "
                    // 123456" passes the check and is sent with its leading space.
                    String code = unlockField.getText().toString();

                    DCApp.showLoadingSecondary(getHostActivity());

                    // The record is fetched again on every click. A SQLException or
                    // ClassNotFoundException is shown as an unlock error, which replaces the
                    // busy dialog.
                    DataRecord dataRecord =  getApp().findTemplateToken(getActivity());
                    getApp().runTokenCheck(getHostActivity(), code, callback,dataRecord );

                }
            } catch (SQLException | ClassNotFoundException e) {
                e.printStackTrace();
                callback.onException(e);
            }

        }

    };

    /**
     * Receives the result of the unlock request sent by this screen.
     */
    ResponseListener callback = new ResponseListener() {

        @Override
        public void onStatus(int code) {
            try {

                // Success counts the wrong PINs from zero again, as the unlock popup does, then goes
                // to routeToSyncScreen with no session reset here; a failure there is shown as an
                // unlock error.
                AppPrefs.savePinErrorsCount(getActivity(), 0);
                getApp().routeToSyncScreen(getHostActivity());

            } catch (SQLException | ClassNotFoundException | IOException e) {
                e.printStackTrace();
                onException(e);
            }
        }

        @Override
        public void onStatusError(int err, Exception e) {
            List<String> keys = new ArrayList<String>();
            List<String> values = new ArrayList<String>();
            int resId;
            String messageCode;

            // Error 9000 gets the fixed A17006 message with no placeholders. Any other value fills
            // #{msg} and #{code}, keys and values paired by index: err 503 with a null exception
            // gives #{msg} = "" and #{code} = "503".
            if (err == 9000) {
                resId = R.string.A17006;
                messageCode = "A17006";
            } else {
                keys.add("#{msg}");
                if (e != null) {
                    values.add(e.getLocalizedMessage());
                } else {
                    values.add("");
                }

                keys.add("#{code}");
                values.add("" + err);

                resId = R.string.A17002;
                messageCode = "A17002";
            }

            DCApp.showError(getHostActivity(), resId, keys, values, messageCode);
        }

        @Override
        public void onStatusMessage(int err, final String msg) {
            List<String> keys = new ArrayList<String>();
            List<String> values = new ArrayList<String>();
            View.OnClickListener onClickListener = null;
            int resId = R.string.A17000;
            String messageCode = "A17000";

            // Only 1445 gets the A17062 message and a close listener. Every other value uses
            // A17000 with just #{code}, and the listener passed on stays null.
            if (err == 1445)
            {
                // closing the error dialog resets the application state
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the application state is cleared; this listener does not close the
                        // fragment itself.
                        DCApp.clearMessages();
                    }
                };

                resId = R.string.A17062;
                messageCode = "A17062";
            } else {
                keys.add("#{code}");
                values.add("" + err);
            }

            DCApp.showError(getHostActivity(), resId, keys, values, messageCode, onClickListener);
        }

        @Override
        public void onResponse(BlinkException dce) {
            List<String> keys = new ArrayList<String>();
            List<String> values = new ArrayList<String>();
            int resId = 0;
            String messageCode = "";

            // Code 40 with sub-code 1109 gives A17004 with no placeholders. Code 60 gives A17060
            // with only #{msg}. Every other case gives A17001 with #{code} from the sub-code and
            // #{type} from the code, e.g. code 40 and sub-code 1200 give "1200" and "40". Each
            // branch sets resId and messageCode, so the initial 0 and "" are never shown.
            if (dce.getCode() == 40) {
                if (dce.getSubCode() == 1109) {
                    resId = R.string.A17004;
                    messageCode = "A17004";
                } else {
                    keys.add("#{code}");
                    values.add("" + dce.getSubCode());

                    keys.add("#{type}");
                    values.add("" + dce.getCode());

                    keys.add("#{msg}");
                    values.add("" + dce.getErrorMessage());

                    resId = R.string.A17001;
                    messageCode = "A17001";
                }
            } else if (dce.getCode() == 60) {
                keys.add("#{msg}");
                values.add("" + dce.getErrorMessage());

                resId = R.string.A17060;
                messageCode = "A17060";

            } else {
                keys.add("#{code}");
                values.add("" + dce.getSubCode());

                keys.add("#{type}");
                values.add("" + dce.getCode());

                keys.add("#{msg}");
                values.add("" + dce.getErrorMessage());

                resId = R.string.A17001;
                messageCode = "A17001";
            }
            DCApp.showError(getHostActivity(), resId, keys, values, messageCode);

        }

        @Override
        public void onException(Exception e) {
            List<String> keys = new ArrayList<String>();
            List<String> values = new ArrayList<String>();

            keys.add("#{msg}");
            // Concatenating with "" turns a null message into the text "null". onStatusError
            // instead puts an empty string when the exception itself is null.
            values.add("" + e.getMessage());

            DCApp.showError(getHostActivity(), R.string.A17003, keys, values,
                    "A17003");

        }
    };

    /**
     * Shows the help index when the help item is selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.db_help) {
            getApp().showHelpIndex(getActivity());
            return true;
        }

        // Any item other than help falls through to the default handling, which decides the return
        // value.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true only when the trimmed code has exactly six characters. An empty or
     * whitespace-only entry shows A17007, and any other length shows A17008. Only the length is
     * checked here; the numeric input type limits what can be typed.
     */
    public boolean isCodeValid() {

        String entered = ((EditText) rootView
                .findViewById(R.id.DVFieldUnlock)).getText()
                .toString();

        if (entered == null) {
            DCApp.showError(getHostActivity(), R.string.A17007, "A17007");
            return false;
        }

        String unlock_code_filtered = entered.trim();

        if (unlock_code_filtered.length() < 1) {
            DCApp.showError(getHostActivity(), R.string.A17007, "A17007");
            return false;
        }

        // "12345" trims to length 5 and "1234567" to length 7; both show A17008. " 123456 " trims
        // to six characters and passes.
        if (unlock_code_filtered.length() != 6) {
            DCApp.showError(getHostActivity(), R.string.A17008, "A17008");
            return false;
        }

        return true;
    }




}
