package com.ralronia.mobile200.view.activity;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.AppConfig;
import com.ralronia.mobile200.controller.DCApp;
import com.ralronia.mobile200.embeddedSDK.DataRecord;

import app.fingerprint.callback.FingerprintCallback;
import app.fingerprint.impl.FingerprintAuthenticator;
import app.mobile.ui.ErrorDialogHandler;
import app.security.AppPrefs;

import java.io.IOException;
import java.sql.SQLException;

/**
 * La pantalla sirve para validar el PIN cualquiera que haya sido su uso.
 */
public class DVPasswordValidation extends DVTemplateToolbar implements FingerprintCallback {

    private EditText pinField;

    TextView pinPrompt;

    // autenticacion biometrica
    FingerprintAuthenticator biometricAuth;

    /**
     * Handler para el texto "no recuerda el PIN"
     */
    View.OnClickListener forgotPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Accepting this warning runs lockoutListener, which locks with a token update.
            DCApp.showResourceDialog(DVPasswordValidation.this, R.string.dbWarnForgotPasswd, lockoutListener);
        }
    };

    /**
     * Handler para el boton popup (si entro al form de "no recuerda el PIN")
     */
    View.OnClickListener lockoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleLockout(true);
        }
    };

    /**
     * Lo que se hace con click en el boton "Entrar"
     */
    View.OnClickListener submitListener = new View.OnClickListener() {
        // With verbose logging, failures are counted locally in validatePin. Otherwise the result
        // code of checkActivation decides the outcome.
        @Override
        public void onClick(View v) {
            // validar el PIN
            if (!validateInput()) return;

            String pin = pinField.getText().toString().trim();
            int errorNumber = 0;

            if (AppConfig.isVerboseLogging()) {
                validatePin(pin);
            } else {
                try {
                    errorNumber = dbGetApp().checkActivation(DVPasswordValidation.this, pin);
                } catch (SQLException | ClassNotFoundException | IOException e) {
                    e.printStackTrace();
                    new ErrorDialogHandler(DVPasswordValidation.this, dbGetApp()).onException(e);
                    return;
                }

                // Codes not listed here leave the screen unchanged and show no dialog.
                switch (errorNumber) {
                    case 0:
                        dbGetApp().routeStart(DVPasswordValidation.this);
                        break;
                    case 1436:
                        DCApp.showErrorDialog(DVPasswordValidation.this, R.string.A14004, "A14004");
                        break;
                    case 1438:
                        DCApp.showErrorDialog(DVPasswordValidation.this, R.string.A14005, "A14005");
                        break;
                    // Unlike the forgotten-PIN path and the local counter, this lockout does not
                    // register a new token sequence.
                    case 1437:
                        handleLockout(false);
                        break;
                }
            }
        }
    };

    /**
     * Failed PINs are counted in AppPrefs rather than in a field, so the count outlives this
     * screen. With getMaxAttempts() 3, failure 1 shows A14004, failure 2 shows A14005, and
     * failure 3 and later lock with a token update.
     */
    private void validatePin(String pin) {
        try {
            if (dbGetApp().checkActivation(DVPasswordValidation.this, pin) != 0) {
                int maxAttempts = AppConfig.getMaxAttempts();
                int pinErrorsCount = AppPrefs.getPinErrorsCount(DVPasswordValidation.this);

                pinErrorsCount++;
                AppPrefs.savePinErrorsCount(DVPasswordValidation.this, pinErrorsCount);

                // Equality is tested first. With getMaxAttempts() 1 it compares against 0, never
                // matches, and the first failure locks.
                if(pinErrorsCount == maxAttempts - 1) {
                    DCApp.showErrorDialog(DVPasswordValidation.this, R.string.A14005, "A14005");
                } else if(pinErrorsCount >= maxAttempts) {
                    // token lock
                    handleLockout(true);
                } else {
                    // incorrect pin
                    DCApp.showErrorDialog(DVPasswordValidation.this, R.string.A14004, "A14004");
                }
            } else {
                dbGetApp().routeStart(DVPasswordValidation.this);
                // A correct PIN resets the counter to 0.
                AppPrefs.savePinErrorsCount(DVPasswordValidation.this, 0);
            }
        } catch (SQLException | ClassNotFoundException | IOException e) {
            e.printStackTrace();
            new ErrorDialogHandler(DVPasswordValidation.this, dbGetApp()).onException(e);
        }
    }

    /**
     * updateToken is true from the forgotten-PIN dialog and from the local counter, and false for
     * result 1437.
     */
    private void handleLockout(boolean updateToken) {
        DCApp.showProgress(this);

        try {
            DataRecord token = dbGetApp().findPreferredToken(DVPasswordValidation.this);

            ErrorDialogHandler handler = new ErrorDialogHandler(DVPasswordValidation.this, dbGetApp(), true);

            if(updateToken) {
                // Blocking runs before startTokenSync on the same token.
                dbGetApp().blockToken(DVPasswordValidation.this, token);
            }

            dbGetApp().startTokenSync(DVPasswordValidation.this, handler, token);
        } catch (SQLException| ClassNotFoundException e) {
            e.printStackTrace();
            new ErrorDialogHandler(DVPasswordValidation.this, dbGetApp()).onException(e);
        }
    }

    /**
     * This only sets the prompt text, and biometricAuth must already exist.
     */
    private void showPinPrompt() {
        pinPrompt.setText(
                biometricAuth.isAvailable() ? getText(R.string.dbPinValidationWithBiometricsText) : getText(R.string.dbPinValidationText)
        );
    }

    private void tryBiometricLogin() {

        try {

            // The conditions short-circuit, so isAvailable is only queried when fingerprint is allowed
            // and the fingerprint preference is on.
            if (!AppConfig.isFingerprintAllowed() || !AppPrefs.isFingerprintEnabled(this) || !biometricAuth.isAvailable()) {
                return;
            }

            biometricAuth.authenticate(this);

        } catch (Exception ex) {
            // Any failure here is only logged, which leaves PIN entry as the way in.
            ex.printStackTrace();
        }
    }

    /**
     * The submit path reads the field again and trims it the same way.
     */
    private boolean validateInput() {
        String pin = pinField.getText().toString();
        if (pin==null) {
            DCApp.showErrorDialog(DVPasswordValidation.this, R.string.A14003, "A14003");
            return false;
        }
        pin=pin.trim();
        if (pin.length()<1) {
            DCApp.showErrorDialog(DVPasswordValidation.this, R.string.A14003, "A14003");
            return false;
        }
        // valida el formato de PIN al validarlo
        String pattern = AppConfig.getAlphanumericPattern().replace("$", "{" + dbGetApp().getMinPinLength() + "," + dbGetApp().getMaxPinLength() + "}");
        // Every $ in the configured pattern becomes a length quantifier. With getMinPinLength() 4 and
        // getMaxPinLength() 8 it becomes {4,8}, and matches() must cover the whole trimmed PIN.
        if (!pin.matches(pattern)) {
            DCApp.showErrorDialog(DVPasswordValidation.this, R.string.A14001, "A14001");
            return false;
        }
        // valido
        return true;
    }

    //region BIOMETRIC
    @Override
    public void onAuthStarted(boolean fpCapable, FingerprintAuthenticator fingerprintManager) {
        // nothing to do here
    }

    @Override
    public void onSuccess() {
        // Unlike the PIN path, this finishes the screen and leaves the stored failure count
        // untouched.
        dbGetApp().routeStart(this);
        finish();
    }

    @Override
    public void onFailure() {
        // nothing to do here
    }

    @Override
    public void onError(int errCode, CharSequence err) {
        // nothing to do here
    }

    @Override
    public void onLockout() {
        // nothing to do here
    }
    //endregion

    //region ACTIVITY EVENTS
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // invoca template base
        super.onCreate(savedInstanceState);
        // asigna layout a vista
        setContentView(R.layout.activity_dvpin_validation);
        // carga parametros para dibujar botones necesarios en toolbar
        dbSetToolbar(this, false);
        // enlazamiento del layout
        Button button = findViewById(R.id.DVEnterButton);
        button.setOnClickListener(submitListener);
        TextView textView = findViewById(R.id.textViewForgotPasswd);
        textView.setOnClickListener(forgotPasswordListener);

        pinPrompt = findViewById(R.id.tv_pin_validation);
        // asociación de textView forgotPasswd
        textView.setOnClickListener(forgotPasswordListener);

        pinField = findViewById(R.id.DVField1);
        // Adding the flags equals OR-ing them, since they share no bits. The result hides the
        // typed characters.
        pinField.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // This uses the same upper bound as the quantifier built in validateInput.
        pinField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(dbGetApp().getMaxPinLength()) });
        pinField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    pinField.clearFocus();
                    hideKeyboard();
                }
                // Returning false lets the default Done handling still run.
                return false;
            }
        });

        // instancia gestor de autenticacion
        biometricAuth = new FingerprintAuthenticator(this);
        // This must follow the creation of biometricAuth, which it reads.
        showPinPrompt();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // This screen sets inForeground to true in onResume and to false here.
        DCApp.inForeground = false;
        DCApp.pushPending = false;

        // cancela biometria
        biometricAuth.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DCApp.inForeground = true;
        // onPause cancels the previous authenticator. A fresh one is made here, and every resume
        // prompts again when allowed.
        biometricAuth = new FingerprintAuthenticator(this);
        tryBiometricLogin();
    }
    //endregion
}
