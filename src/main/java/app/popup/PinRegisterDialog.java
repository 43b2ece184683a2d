/*
 * Shows a dialog where the user types a new PIN twice and, once both entries pass validateInput,
 * stores it through the object returned by getDCApp. onCreateView inflates the layout, caps both
 * fields at the maximum PIN length, masks them as password text and wires the save and cancel
 * buttons. The save listener copies the field text into the pin and confirmation fields, which
 * validateInput then trims and checks in place. Only a zero result from setApplicationPin counts
 * as success: it shows the change-PIN option on a DVSecurity host and resets the session.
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

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.AppConfig;
import com.ralronia.mobile200.controller.DCApp;
import com.ralronia.mobile200.view.activity.DVSecurity;

import java.io.IOException;
import java.sql.SQLException;

public class PinRegisterDialog extends BaseUnlockFragment {
    private EditText newPinField, confirmPinField;
    /**
     * Set by the save listener from the raw field text, then replaced with their trimmed values
     * inside validateInput, so setApplicationPin receives the trimmed PIN.
     */
    String pin;
    String confirmation;
    /**
     * Assigned in onCreateView just before the button listeners are attached, so every click
     * handler sees it set; all error dialogs and keyboard calls use it.
     */
    private AppCompatActivity activity;

    OnClickListener saveClickListener = new OnClickListener() {
        public void onClick(final View v) {
            // The keyboard is hidden before validation; a failing check reopens it with
            // showKeyboard on the field that caused the error.
            hideKeyboard(activity, getView());
            pin = newPinField.getText().toString();
            confirmation = confirmPinField.getText().toString();
            if (validateInput()) {
                try {
                    // Any non-zero return skips the visibility change and resetSession without a
                    // message; an exception is printed and has the same effect.
                    if (getDCApp().setApplicationPin(activity, pin) == 0) {
                        // The host may be any AppCompatActivity; only a DVSecurity host gets its
                        // change-PIN option shown.
                        if (activity instanceof DVSecurity) {
                            ((DVSecurity) activity).setPinChangeVisible(true);
                        }
                        resetSession();
                    }
                } catch (SQLException | ClassNotFoundException | IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cloning the inflater with this theme wrapper applies db_style_header_no to the dialog
        // layout without touching the host activity's theme.
        Context contextThemeWrapper = new androidx.appcompat.view.ContextThemeWrapper(getActivity(), R.style.db_style_header_no);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        View view = localInflater.inflate(R.layout.db_popup_pin_register, container, false);
        // requestFeature has to run before the window content is set, which is why it is called
        // here in onCreateView; the dialog then has no title bar and ignores touches outside it.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        Button saveBtn = view.findViewById(R.id.dbPopupPinRegisterButton);
        Button cancelBtn = view.findViewById(R.id.dbPopupPinRegisterCancel);
        newPinField = view.findViewById(R.id.dbPopupPinRegisterNewPin);
        confirmPinField = view.findViewById(R.id.dbPopupPinRegisterConfirmation);
        // Only the confirmation field gets the Done handling; the new-PIN field keeps the
        // keyboard's default action.
        bindImeAction(confirmPinField);
        InputFilter[] newPinFieldLen = new InputFilter[1];
        // The cap uses the same getMaxPinLength value as the upper bound in validateInput, so typing
        // can never exceed the allowed maximum. The minimum is only checked on save.
        newPinFieldLen[0] = new InputFilter.LengthFilter(getDCApp().getMaxPinLength());
        newPinField.setFilters(newPinFieldLen);
        InputFilter[] confirmPinFieldLen = new InputFilter[1];
        confirmPinFieldLen[0] = new InputFilter.LengthFilter(getDCApp().getMaxPinLength());
        confirmPinField.setFilters(confirmPinFieldLen);

        // The text class with password variation masks input but still allows letters, matching
        // the alphanumeric pattern checked in validateInput.
        newPinField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPinField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        activity = getAppActivity();
        saveBtn.setOnClickListener(saveClickListener);
        cancelBtn.setOnClickListener(cancelClickListener);
        return view;
    }

    /**
     * On Done it clears focus and hides the keyboard, but returns false so the editor's own
     * handling of the action still runs.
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

    /**
     * Checks run in a fixed order and stop at the first failure: empty new PIN (A14003), empty
     * confirmation (A14007), new PIN against the pattern (A14001), confirmation against the
     * pattern (A14013), then equality (A14002). Both values are trimmed first, so surrounding
     * spaces never count toward length or the comparison.
     */
    public boolean validateInput() {
        int minPinLength = getDCApp().getMinPinLength();
        int maxPinLength = getDCApp().getMaxPinLength();
        // With a minimum of 4 and a maximum of 8 this builds "{4,8}".
        String length = "{" + minPinLength + "," + maxPinLength + "}";

        // A null and a blank value lead to the same error and focus.
        if (pin != null) {
            pin = pin.trim();
            if (pin.length() < 1) {
                DCApp.showError(activity, R.string.A14003, "A14003");
                showKeyboard(activity, newPinField);
                return false;
            }
        } else {
            DCApp.showError(activity, R.string.A14003, "A14003");
            showKeyboard(activity, newPinField);
            return false;
        }
        if (confirmation != null) {
            confirmation = confirmation.trim();
            if (confirmation.length() < 1) {
                DCApp.showError(activity, R.string.A14007, "A14007");
                showKeyboard(activity, confirmPinField);
                return false;
            }
        } else {
            DCApp.showError(activity, R.string.A14007, "A14007");
            showKeyboard(activity, confirmPinField);
            return false;
        }
        // Length and pattern check
        String patternStr = AppConfig.getAlphanumericPattern();
        // String.replace swaps every literal "$" for the quantifier, and matches() must cover the
        // whole string; if the pattern were "[a-zA-Z0-9]$" with bounds 4 and 8, the result would
        // be "[a-zA-Z0-9]{4,8}".
        String finalPatternStr = patternStr.replace("$", length);
        boolean isMatch = pin.matches(finalPatternStr);
        boolean isConfirmationMatch = confirmation.matches(finalPatternStr);
        if (!isMatch) { // pin
            DCApp.showError(activity, R.string.A14001, "A14001");
            showKeyboard(activity, newPinField);
            return false;
        } else if (!isConfirmationMatch) { // confirm pin
            DCApp.showError(activity, R.string.A14013, "A14013");
            showKeyboard(activity, confirmPinField);
            return false;
        } else if (!pin.equals(confirmation)) {
            DCApp.showError(activity, R.string.A14002, "A14002");
            showKeyboard(activity, confirmPinField);
            return false;
        }
        return true;
    }
}
