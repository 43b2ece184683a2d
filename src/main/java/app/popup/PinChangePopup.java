/*
 * Changes the application PIN after checking the current one. confirmListener copies the three
 * fields and calls validatePinForm. That method checks presence, a configured pattern with a
 * length range, and that the new PIN and its confirmation match, then verifies the current PIN
 * through checkActivation. When verbose logging is on, that check goes through handleFailedPin,
 * which keeps its own failure count in preferences; otherwise the result code is mapped directly.
 * Only a passing form reaches setApplicationPin, and only when the new PIN differs from the
 * current one.
 */
package app.popup;

import android.os.Bundle;
import android.text.InputFilter;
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
import com.ralronia.mobile200.controller.AppConfig;
import com.ralronia.mobile200.controller.DCApp;

import app.mobile.ui.ErrorDialogHandler;
import app.security.AppPrefs;

import java.io.IOException;
import java.sql.SQLException;

public class PinChangePopup extends BaseUnlockFragment {

    private EditText currentPinField;
    private EditText newPinField;
    private EditText confirmPinField;
    private AppCompatActivity activity;

    /**
     * Raw field text from the last confirm tap; validatePinForm trims these in place, so after it
     * passes they hold the trimmed PINs that setApplicationPin receives.
     */
    String currentPin;
    String newPin;
    String confirmPin;

    /**
     * Checks the current PIN and returns true only on a match. Each mismatch adds one to the
     * stored count before it is compared with the configured maximum. With a maximum of 5, counts
     * 1 to 3 show A14004, count 4 shows A14005, and count 5 or more starts a token sync and resets
     * the count to 0.
     */
    private boolean handleFailedPin() {
        boolean allowUser = true;
        try {
            String currentPin = currentPinField.getText().toString().trim();
            // Reads the field text again, trimmed as validatePinForm checked it.
            int result = getDCApp().checkActivation(activity, currentPin);

            if (result != 0) {
                int maxError = AppConfig.getMaxAttempts();
                // The count is saved before branching, so every branch keeps the new tally.
                int currentErrors = AppPrefs.getPinErrorsCount(activity) + 1;

                AppPrefs.savePinErrorsCount(activity, currentErrors);
                if (currentErrors == (maxError -1)) {
                    DCApp.showError(activity, R.string.A14005, "A14005");
                    allowUser = false;

                } else if (currentErrors < maxError) {
                    DCApp.showError(activity, R.string.A14004, "A14004");
                    allowUser = false;

                } else {
                    // Reached max attempts
                    ErrorDialogHandler blocker = new ErrorDialogHandler(activity, getDCApp());
                    DCApp.showLoading(activity);
                    // Shows loading and hands the active token to a sync whose errors go to
                    // ErrorDialogHandler.
                    getDCApp().startTokenSync(activity, blocker, getDCApp().findActiveToken(activity));

                    allowUser = false;
                    AppPrefs.savePinErrorsCount(activity, 0);
                }

            } else {
                // A match clears the stored failure count.
                AppPrefs.savePinErrorsCount(activity, 0);
            }

        } catch (SQLException | ClassNotFoundException | IOException e) {
            e.printStackTrace();
            // A failed check denies the change.
            allowUser = false;
        }

        return allowUser;
    }

    /**
     * Stops at the first failing check and opens the keyboard on the field to correct. The order
     * is: null, empty after trimming, the pattern, new PIN against confirmation, and last the
     * current PIN against the stored one. Only that last step calls out to the app.
     */
    private boolean validatePinForm() {
        boolean allowUser = true;

        if (currentPin == null) {
            DCApp.showError(activity, R.string.A14008, "A14008");
            showKeyboard(activity, currentPinField);

            allowUser = false;

        } else if (newPin == null) {
            DCApp.showError(activity, R.string.A14009, "A14009");
            showKeyboard(activity, newPinField);

            allowUser = false;

        } else if (confirmPin == null) {
            DCApp.showError(activity, R.string.A14010, "A14010");
            showKeyboard(activity, confirmPinField);

            allowUser = false;

        } else {
            // Trimmed values are written back, so later steps and confirmListener use them.
            currentPin = currentPin.trim();
            newPin = newPin.trim();
            confirmPin = confirmPin.trim();

            if (currentPin.length() < 1) {
                DCApp.showError(activity, R.string.A14008, "A14008");
                showKeyboard(activity, currentPinField);

                allowUser = false;

            } else if (newPin.length() < 1) {
                DCApp.showError(activity, R.string.A14009, "A14009");
                showKeyboard(activity, newPinField);

                allowUser = false;

            } else if (confirmPin.length() < 1) {
                DCApp.showError(activity, R.string.A14010, "A14010");
                showKeyboard(activity, confirmPinField);

                allowUser = false;

            } else {
                String regex = AppConfig.getAlphanumericPattern();
                // With a minimum PIN length of 4 and a maximum of 8 this gives "{4,8}". String.replace
                // swaps every literal "$", not a regex match.
                String limitToken = "{" + getDCApp().getMinPinLength() + "," + getDCApp().getMaxPinLength() + "}";

                // The pattern's "$" placeholder takes the allowed length range
                regex = regex.replace("$", limitToken);

                // matches requires the whole string to fit the pattern, so the length range
                // applies to the full PIN.
                if (!currentPin.matches(regex)) {
                    DCApp.showError(activity, R.string.A14011, "A14011");
                    showKeyboard(activity, currentPinField);

                    allowUser = false;

                } else if (!newPin.matches(regex)) {
                    DCApp.showError(activity, R.string.A14012, "A14012");
                    showKeyboard(activity, newPinField);

                    allowUser = false;

                } else if (!confirmPin.matches(regex)) {
                    DCApp.showError(activity, R.string.A14014, "A14014");
                    showKeyboard(activity, confirmPinField);

                    allowUser = false;

                } else if (!newPin.equals(confirmPin)) {
                    DCApp.showError(activity, R.string.A14002, "A14002");
                    showKeyboard(activity, confirmPinField);

                    allowUser = false;

                } else if (AppConfig.isVerboseLogging()) {
                    allowUser = handleFailedPin();

                } else {
                    // Starts at -1 and falls back to -1 on an exception, which reaches the default
                    // case and denies the change with no message.
                    int result = -1;

                    try {
                        result = getDCApp().checkActivation(getActivity(), currentPin);

                    } catch (SQLException | ClassNotFoundException | IOException e) {
                        e.printStackTrace();
                        result = -1;
                    }

                    if (result == 0) {
                        // Only this path calls loadTokens.
                        getDCApp().loadTokens(getActivity());
                        allowUser = true;
                    } else {
                        // 1436 and 1438 show the same messages as A14004 and A14005 on the counted
                        // path. 1437 starts the token sync and clears the stored count.
                        switch (result) {
                            case 1436:
                                DCApp.showError(activity, R.string.A14004, "A14004");
                                showKeyboard(activity, currentPinField);

                                allowUser = false;
                                break;

                            case 1438:
                                DCApp.showError(activity, R.string.A14005, "A14005");
                                showKeyboard(activity, currentPinField);

                                allowUser = false;
                                break;

                            case 1437:
                                ErrorDialogHandler blocker = new ErrorDialogHandler(activity, getDCApp());

                                DCApp.showLoading(activity);
                                getDCApp().startTokenSync(activity, blocker, getDCApp().findActiveToken(activity));

                                AppPrefs.savePinErrorsCount(getActivity(), 0);
                                allowUser = false;
                                break;

                            default:
                                allowUser = false;
                                break;
                        }
                    }
                }
            }
        }

        // Returning false will prevent the use to confirm the action
        return allowUser;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {

        LayoutInflater customInflater = inflater.cloneInContext(new androidx.appcompat.view.ContextThemeWrapper(getActivity(), R.style.db_style_header_no));
        View view = customInflater.inflate(R.layout.db_popup_pin_change, container, false);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        Button confirmButton = view.findViewById(R.id.dbPopupPinChangeButton);
        Button cancelButton = view.findViewById(R.id.dbPopupPinChangeCancel);

        currentPinField = view.findViewById(R.id.dbPopupPinChangeCurrentPin);
        newPinField = view.findViewById(R.id.dbPopupPinChangeNewPin);
        confirmPinField = view.findViewById(R.id.dbPopupPinChangeConfirmation);

        // Text keyboard with masked input, so letters can be typed if the pattern allows them.
        currentPinField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newPinField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPinField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // Caps typing at the maximum PIN length, the regex's upper bound, so longer input is cut off rather
        // than rejected.
        currentPinField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getDCApp().getMaxPinLength())});
        newPinField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getDCApp().getMaxPinLength())});
        confirmPinField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getDCApp().getMaxPinLength())});

        // Only the confirmation field gets the done-key handler.
        bindDoneAction(confirmPinField);

        // Set before the buttons are wired, since validation and the listeners use it for every
        // dialog.
        activity = getAppActivity();
        confirmButton.setOnClickListener(confirmListener);
        cancelButton.setOnClickListener(cancelClickListener);

        return view;
    }

    View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hideKeyboard(activity, getView());

            currentPin = currentPinField.getText().toString();
            newPin = newPinField.getText().toString();
            confirmPin = confirmPinField.getText().toString();

            if (validatePinForm()) {
                try {
                    // Validation already made newPin equal to confirmPin, so this branch runs only
                    // when the new PIN differs from the current one; otherwise A14015 is shown.
                    if (!currentPin.equals(newPin) || !newPin.equals(confirmPin)) {
                        // A result of 0 shows the changed-PIN message, whose button resets the
                        // session; any other result reuses A14004.
                        int result = getDCApp().setApplicationPin(getActivity(), newPin);
                        if (result == 0) {
                            DCApp.showMessageWithListener(
                                    activity,
                                    R.string.dbPinChanged,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            resetSession();
                                        }
                                    });

                        } else {
                            DCApp.showError(activity, R.string.A14004, "A14004");
                            showKeyboard(activity, currentPinField);
                        }

                    } else {
                        DCApp.showError(activity, R.string.A14015, "A14015");
                        showKeyboard(activity, newPinField);
                    }

                } catch (SQLException | ClassNotFoundException | IOException e) {
                    // Failures here are logged and shown as an error dialog.
                    e.printStackTrace();
                    new ErrorDialogHandler(activity, getDCApp()).onException(e);
                }
            }
        }
    };

    public void bindDoneAction(final EditText field) {
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    field.clearFocus();
                    hideKeyboard(activity, getView());
                }
                // Returning false leaves the editor event unconsumed, so default handling still
                // follows.
                return false;
            }
        });
    }
}
