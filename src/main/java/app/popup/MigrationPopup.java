/*
 * Collects a six-digit activation code twice and runs a token migration for the record chosen by
 * the serial number and activation URL in the arguments. onCreateView looks the record up and
 * wires the buttons. migrateListener copies both fields and calls validateMigrationForm, and only
 * a valid form opens a warning dialog whose confirmListener starts the migration. The SDK answers
 * through sdkCallback, which on status 0 shows the token dialog and saves the record, and
 * otherwise turns each error kind into a coded error dialog.
 */
package app.popup;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.DCApp;
import com.ralronia.mobile200.embeddedSDK.DataRecord;
import com.ralronia.mobile200.embeddedSDK.BlinkException;
import com.ralronia.mobile200.view.activity.DVMain;

import d.b.a.c.callback.ResponseListener;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MigrationPopup extends BaseUnlockFragment {

    /**
     * Raw text copied from the fields on each migrate tap; validateMigrationForm trims both in
     * place, so after a passing check they hold the trimmed codes.
     */
    private String activationCode;
    private String repeatActivationCode;
    /**
     * Set in onCreateView and used by every dialog and keyboard helper in the listeners and
     * callback.
     */
    private AppCompatActivity activity;
    private EditText activationCodeField;
    private EditText repeatActivationCodeField;
    /**
     * Stays null when the lookup fails, which is also when the migrate button is left unwired.
     */
    private DataRecord record;

    /**
     * Checks in a fixed order and stops at the first failure, showing one coded error and opening
     * the keyboard on the field to correct. The order is: missing first code, missing repeat,
     * empty after trimming, length other than six, then mismatch. For example, first 123456 and
     * repeat 12345 pass the emptiness and first-length checks and fail with A13011 on the repeat.
     */
    private boolean validateMigrationForm() {
        boolean formOk = true;

        if (activationCode == null) {
            DCApp.showError(activity, R.string.A13007, "A13007");
            showKeyboard(activity, activationCodeField);

            formOk = false;

        } else if (repeatActivationCode == null) {
            DCApp.showError(activity, R.string.A13010, "A13010");
            showKeyboard(activity, repeatActivationCodeField);

            formOk = false;

        } else {
            // Trimming is written back, so a code typed as " 123456 " counts as six characters.
            activationCode = activationCode.trim();
            repeatActivationCode = repeatActivationCode.trim();

            if (activationCode.length() < 1) {
                DCApp.showError(activity, R.string.A13007, "A13007");
                showKeyboard(activity, activationCodeField);

                formOk = false;

            } else if (repeatActivationCode.length() < 1) {
                DCApp.showError(activity, R.string.A13010, "A13010");
                showKeyboard(activity, repeatActivationCodeField);

                formOk = false;

            } else if (activationCode.length() != 6) {
                DCApp.showError(activity, R.string.A13008, "A13008");
                showKeyboard(activity, activationCodeField);

                formOk = false;

            } else if (repeatActivationCode.length() != 6) {
                DCApp.showError(activity, R.string.A13011, "A13011");
                showKeyboard(activity, repeatActivationCodeField);

                formOk = false;

            } else if (!activationCode.equals(repeatActivationCode)) {
                DCApp.showError(activity, R.string.A13009, "A13009");
                showKeyboard(activity, repeatActivationCodeField);

                formOk = false;
            }
        }

        // Returning false will prevent the use to confirm the action
        return formOk;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {

        LayoutInflater customInflater = inflater.cloneInContext(new androidx.appcompat.view.ContextThemeWrapper(getActivity(), R.style.db_style_header_no));
        View view = customInflater.inflate(R.layout.db_popup_migration, container, false);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        Button migrateButton = view.findViewById(R.id.dbPopupMigrationMigrate);
        Button cancelButton = view.findViewById(R.id.dbPopupMigratioCancel);

        activationCodeField = view.findViewById(R.id.dbPopupMigrationActivationCode);
        // Numeric keypad with masked input for both code fields.
        activationCodeField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        repeatActivationCodeField = view.findViewById(R.id.dbPopupMigrationRepeatActivationCode);
        repeatActivationCodeField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        // Only the repeat field gets the done-key handler.
        bindDoneAction(repeatActivationCodeField);

        // Assigned before the lookup because buildSdk and the callback's error dialogs in the
        // catch use it.
        this.activity = getAppActivity();
        Bundle bundle = getArguments();
        String bundleSerial = bundle.getString("blobSerialNumber");
        String bundleUrl = bundle.getString("blobUrlActivation");

        try {
            this.record = buildSdk(this.activity)
                    .getSession(getActivity().getApplicationContext())
                    .findRecord(bundleSerial, bundleUrl);

            // The migrate button is wired only when the record lookup succeeds. A failed lookup
            // is shown as a migration error; the button then does nothing, while cancel still
            // works.
            migrateButton.setOnClickListener(migrateListener);

        } catch (IOException | SQLException | ClassNotFoundException e) {
            e.printStackTrace();
            // Reports the lookup failure through the same callback as SDK errors, so it appears as
            // an A13003 dialog carrying the exception message.
            sdkCallback.onException(e);
        }

        cancelButton.setOnClickListener(cancelClickListener);

        return view;
    }

    View.OnClickListener migrateListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hideKeyboard(activity, getView());

            // Fields are read again on every tap, so edits made after a failed check are picked
            // up.
            activationCode = activationCodeField.getText().toString();
            repeatActivationCode = repeatActivationCodeField.getText().toString();

            if (validateMigrationForm()) {
                // The migration starts only after the user confirms this warning.
                DCApp.showResourceDialog(activity, R.string.dbWarnMigration, confirmListener);
            }
        }
    };

    View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Resets the inherited session and shows loading before handing off; the result
            // arrives later through sdkCallback.
            resetSession();
            DCApp.showLoading(activity);

            // activationCode already holds the value trimmed by validation, so this trim leaves it
            // as it is.
            String code = activationCode.trim();

            getDCApp().startTokenMigration(activity, code, sdkCallback, record);
        }
    };

    /**
     * Receives the outcome of startTokenMigration and of a failed record lookup. Each error path
     * fills two lists in step, so each placeholder key sits at the same index as its value.
     */
    ResponseListener sdkCallback = new ResponseListener() {
        @Override
        public void onStatus(int status){
            // Only status 0 is handled; any other status does nothing here. The done dialog is
            // shown before the title is cleared and the record saved, so a failed save replaces
            // it with a migration error.
            if (status == 0){
                try {
                    DCApp.showTokenDialog(activity, record, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            resetSession();

                            // refreshTokens is reached only when the host activity is a
                            // DVMain.
                            if (activity instanceof DVMain) {
                                ((DVMain) activity).refreshTokens();
                            }
                        }
                    });

                    // Any SQLException or ClassNotFoundException from this save goes to
                    // onException.
                    record.setTitle("");
                    buildSdk(activity).getSession(activity).updateRecord(record);
                } catch (SQLException | ClassNotFoundException e) {
                    e.printStackTrace();
                    onException(e);
                }
            }
        }

        @Override
        public void onStatusError(int error, Exception exception) {
            // The session is reset before the error is shown, unlike onStatusMessage, which resets
            // it only when its dialog's action runs.
            resetSession();

            List<String> keys = new ArrayList<>();
            List<String> params = new ArrayList<>();

            int message;
            String code;

            // Error 9000 shows A13006 with no replacements. Any other value fills #{msg} with the
            // exception's localized message, or an empty string when there is no exception, and
            // #{code} with the number, so error 42 gives code 42.
            if (error == 9000){
                message = R.string.A13006;
                code = "A13006";

            } else {
                keys.add("#{msg}");
                if (exception != null) {
                    params.add(exception.getLocalizedMessage());
                } else {
                    params.add("");
                }

                keys.add("#{code}");
                params.add(error + "");

                message = R.string.A13002;
                code = "A13002";
            }

            DCApp.showErrorDialogWithReplacements(activity, message, keys, params, code);
        }

        @Override
        public void onStatusMessage(int status, String text) {
            List<String> keys = new ArrayList<>();
            List<String> params = new ArrayList<>();

            int message;
            String code;

            View.OnClickListener action = null;

            // 1444 and 1445 show their own messages, and their dialog buttons reset the session;
            // 1444 also calls goToStart. Any other status shows A13000 with the status number and
            // a null action.
            if (status == 1444){
                message = R.string.A13061;
                code = "A13061";

                action = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        resetSession();
                        getDCApp().goToStart(activity);
                    }
                };

            } else if (status == 1445) {
                message = R.string.A13062;
                code = "A13062";

                action = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        resetSession();
                    }
                };

            } else{
                keys.add("#{code}");
                params.add(status + "");

                message = R.string.A13000;
                code = "A13000";
            }
            DCApp.showErrorDialogWithReplacementsAndListener(activity, message, keys, params, code, action);
        }

        @Override
        public void onResponse(BlinkException e) {
            List<String> keys = new ArrayList<>();
            List<String> params = new ArrayList<>();

            int message;
            String code;

            // Code 60 shows only the message; any other code fills the sub-code, the code and the
            // message. Appending "" turns a null message into the text null rather than throwing.
            if (e.getCode() == 60){
                message = R.string.A13060;
                keys.add("#{msg}");
                params.add(e.getMessage() + "");

                code = "A13060";

            } else {
                keys.add("#{code}");
                params.add(e.getSubCode() + "");

                keys.add("#{type}");
                params.add(e.getCode() + "");

                keys.add("#{msg}");
                params.add(e.getMessage() + "");

                message = R.string.A13001;
                code = "A13001";
            }
            DCApp.showErrorDialogWithReplacements(activity, message, keys, params, code);
        }

        @Override
        public void onException(Exception e) {
            List<String> keys = new ArrayList<>();
            List<String> params = new ArrayList<>();

            keys.add("#{msg}");
            // The same concatenation turns a null message into the text null.
            params.add(e.getMessage() + "");

            DCApp.showErrorDialogWithReplacements(activity, R.string.A13003, keys, params, "A13003");
        }
    };

    /**
     * Returning false leaves the editor event unconsumed after focus is cleared and the keyboard
     * hidden.
     */
    public void bindDoneAction(final EditText field) {
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    field.clearFocus();
                    hideKeyboard(activity, getView());
                }
                return false;
            }
        });
    }
}
