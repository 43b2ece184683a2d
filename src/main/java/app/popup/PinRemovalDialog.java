/*
 * Shows a dialog that asks for the current PIN and, once it is confirmed, removes the PIN by
 * passing null to setApplicationPin. The remove listener calls validatePinInput, which checks
 * emptiness and the length pattern and then verifies the PIN either through verifyCurrentPin,
 * which counts failures in AppPrefs, or by mapping the result code of checkActivation to a
 * message. AppConfig.isVerboseLogging selects which of the two paths runs. A warning dialog
 * appears only after a passed check; its confirm listener removes the PIN, resets the stored error
 * count, hides the change-PIN option on a DVSecurity host and resets the session.
 */
package app.popup;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.security.AppPrefs;
import app.mobile.ui.ErrorDialogHandler;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.AppConfig;
import com.ralronia.mobile200.controller.DCApp;
import com.ralronia.mobile200.view.activity.DVSecurity;

import java.io.IOException;
import java.sql.SQLException;

public class PinRemovalDialog extends BaseUnlockFragment {
    private EditText currentPinField;
    private AppCompatActivity activity;

    OnClickListener removeClickListener = new OnClickListener() {
        public void onClick(final View v) {
            hideKeyboard(activity, getView());

            // On failure validatePinInput has already shown its message, so nothing else happens
            // here.
            if (validatePinInput()) {
                // Tokens are reloaded and the error count cleared before the warning appears, so
                // both happen even if the user never confirms it.
                getDCApp().loadTokens(activity);
                AppPrefs.savePinErrorsCount(activity, 0);
                DCApp.showResourceDialog(activity, R.string.dbWarnRemovePin, new OnClickListener() {
                    public void onClick(final View v) {
                        // Runs only when the warning is confirmed. It removes the PIN and hides the
                        // change-PIN option that PinRegisterDialog shows.
                        getDCApp().loadTokens(activity);
                        try {
                            // An exception here is printed, and the success message, count reset
                            // and session reset below still run.
                            getDCApp().setApplicationPin(activity, null);
                        } catch (SQLException | ClassNotFoundException | IOException e) {
                            e.printStackTrace();
                        }
                        DCApp.showMessageWithListener(activity, R.string.dbPinRemoved, null);
                        AppPrefs.savePinErrorsCount(activity, 0);
                        if (activity instanceof DVSecurity) {
                            ((DVSecurity) activity).setPinChangeVisible(false);
                        }
                        resetSession();
                    }
                });
            }
        }
    };

    /**
     * Checks the trimmed field text with checkActivation, where zero means a correct PIN, and
     * otherwise keeps a running failure count in AppPrefs. Example with getMaxAttempts of 3: the
     * first failure stores 1 and shows A14004, the second stores 2, equals 3 - 1 and shows A14005,
     * the third stores 3, starts a token sync and resets the count to 0. Every path except the
     * zero result returns false, including an exception.
     */
    private boolean verifyCurrentPin() {
        try {
            if (getDCApp().checkActivation(activity, currentPinField.getText().toString().trim()) == 0) {
                AppPrefs.savePinErrorsCount(activity, 0);
                return true;
            } else {
                int maxAttempts = AppConfig.getMaxAttempts();
                int errors = AppPrefs.getPinErrorsCount(activity) + 1;
                AppPrefs.savePinErrorsCount(activity, errors);
                // The equality test must come first because max - 1 also satisfies errors < max;
                // in the other order A14005 could never appear.
                if (errors == maxAttempts - 1) {
                    DCApp.showError(activity, R.string.A14005, "A14005");
                    return false;
                } else if (errors < maxAttempts) {
                    DCApp.showError(activity, R.string.A14004, "A14004");
                    return false;
                } else {
                    ErrorDialogHandler errorDialogHandler = new ErrorDialogHandler(activity, getDCApp());
                    DCApp.showLoading(activity);
                    // A loading indicator is shown before the sync starts for the active token;
                    // errorDialogHandler receives any error the sync reports.
                    getDCApp().startTokenSync(activity, errorDialogHandler, getDCApp().findActiveToken(activity));
                    // Clearing the count here means the next wrong PIN after a sync starts
                    // counting from 1 again.
                    AppPrefs.savePinErrorsCount(activity, 0);
                    return false;
                }
            }
        } catch (SQLException | ClassNotFoundException | IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Trims a local copy and does not store it; the non-verbose branch passes that trimmed text to
     * checkActivation, while verifyCurrentPin re-reads and trims the field itself.
     */
    private boolean validatePinInput() {
        String pin = currentPinField.getText().toString();
        if (pin == null) {
            DCApp.showError(activity, R.string.A14008, "A14008");
            showKeyboard(activity, currentPinField);
            return false;
        }
        pin = pin.trim();
        int pin_length = pin.length();
        if(pin_length < 1) {
            DCApp.showError(activity, R.string.A14008, "A14008");
            showKeyboard(activity, currentPinField);
            return false;
        }

        int maxPinLength = getDCApp().getMaxPinLength();
        int minPinLength = getDCApp().getMinPinLength();

        String patternStr = AppConfig.getAlphanumericPattern();
        String replacementStr = "{" + minPinLength + "," + maxPinLength + "}";
        // The pattern is built as in PinRegisterDialog, with the "$" replaced by "{min,max}", but
        // a mismatch here shows A14011.
        String finalPatternStr = patternStr.replace("$", replacementStr);

        boolean match = pin.matches(finalPatternStr);
        if (!match) {
            DCApp.showError(activity, R.string.A14011, "A14011");
            showKeyboard(activity, currentPinField);
            return false;
        }
        // The two branches share the AppPrefs counter only in that code 1437 resets it; the
        // result-code branch never increments it.
        if(AppConfig.isVerboseLogging()) {
            return verifyCurrentPin();
        } else {
            int result = 0;
            try {
                result = getDCApp().checkActivation(getActivity(), pin);
            } catch (SQLException | ClassNotFoundException | IOException e) {
                e.printStackTrace();
                return false;
            }
            if (result != 0) {
                // Only 1436, 1437 and 1438 produce feedback; any other non-zero result returns
                // false without a message. 1438 and 1436 show the same messages verifyCurrentPin
                // uses for its last-warning and ordinary failures, and 1437 starts the same token
                // sync.
                switch (result) {
                    case 1438:
                        DCApp.showError(activity, R.string.A14005, "A14005");
                        break;
                    case 1437:
                        ErrorDialogHandler errorDialogHandler = new ErrorDialogHandler(activity, getDCApp());
                        DCApp.showLoading(activity);
                        getDCApp().startTokenSync(activity, errorDialogHandler, getDCApp().findActiveToken(activity));
                        AppPrefs.savePinErrorsCount(getActivity(), 0);
                        break;
                    case 1436:
                        DCApp.showError(activity, R.string.A14004, "A14004");
                        break;
                }
                return false;
            } else {
                // Tokens are reloaded only when the check returns zero, before the listener shows
                // the warning.
                getDCApp().loadTokens(getActivity());
            }
            return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context contextThemeWrapper = new androidx.appcompat.view.ContextThemeWrapper(getActivity(), R.style.db_style_header_no);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        // Same setup as the register dialog: themed inflater, no title bar, and no closing on an
        // outside touch.
        View view = localInflater.inflate(R.layout.db_popup_pin_removal, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        Button removePinBtn = view.findViewById(R.id.dbPopupPinRemovalButton);
        Button cancelBtn = view.findViewById(R.id.dbPopupPinRemovalCancel);
        currentPinField = view.findViewById(R.id.dbPopupPinRemovalCurrentPin);
        currentPinField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        InputFilter[] currentPinFieldLen = new InputFilter[1];
        // The length cap uses getMaxPinLength, the same upper bound as the pattern check, so
        // typing cannot pass the maximum.
        currentPinFieldLen[0] = new InputFilter.LengthFilter(getDCApp().getMaxPinLength());
        currentPinField.setFilters(currentPinFieldLen);
        bindImeAction(currentPinField);
        activity = getAppActivity();
        removePinBtn.setOnClickListener(removeClickListener);
        cancelBtn.setOnClickListener(cancelClickListener);
        return view;
    }

    /**
     * Same behaviour as in PinRegisterDialog: Done clears focus and hides the keyboard, and
     * returning false lets the default action run too.
     */
    public void bindImeAction(final EditText editText) {
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    editText.clearFocus();
                    hideKeyboard(activity, getView());

                }
                return false;
            }
        });
    }
}
