package com.ralronia.mobile200.view.activity;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.AppConfig;
import com.ralronia.mobile200.controller.DCApp;

import app.security.AppPrefs;

import java.io.IOException;
import java.sql.SQLException;

public class DVFPinRegister extends DVTemplateToolbar {
	private EditText pinField, confirmPinField;
	private AppCompatActivity activity = this;

	/**
	 * OnClick click listener that skips the PIN registration
	 * and goes to the home view
	 */
	View.OnClickListener skipClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dbGetApp().redirectToHome(activity);
			AppPrefs.savePinRegistrationShown(activity, false);
		}
	};

	/**
	 * OnClick click listener that registers the entered PIN
	 * and goes to the home view on success
	 */
	View.OnClickListener registerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Continues only when both fields pass validation. The validation has already shown
			// its own error dialog on failure.
			if (validatePins()){
				String pin = pinField.getText().toString().trim();
				try {
					// The PIN is passed trimmed, as it was validated. A result of 0 means success. Only
					// then is fingerprint enabled and home shown. Any other value is shown as an
					// error code.
					int result = dbGetApp().setApplicationPin(activity, pin);
					if (result == 0) {
						AppPrefs.saveFingerprintEnabled(activity, true);
						dbGetApp().redirectToHome(activity);
					}else {
						DCApp.showErrorCode(DVFPinRegister.this, R.string.dbPinRegisterFail, result);
					}
				} catch (SQLException | ClassNotFoundException | IOException e) {
					// These exceptions are shown with their message, and the user stays on this
					// screen.
					e.printStackTrace();
					DCApp.showErrorDialog(DVFPinRegister.this, R.string.dbPinRegisterFail, "" + e.getMessage());
				}
			}
		}

	};

	/**
	 * Validates both PIN fields, showing an error dialog on the first failure.
	 *
	 * @return true if both PINs are valid and equal
	 */
	public boolean validatePins() {

		boolean pinFailed = false;

		String field1 = pinField.getText().toString();
		String field2 = confirmPinField.getText().toString();

		if (field1 == null) {
			DCApp.showErrorDialog(this, R.string.A14003, "A14003");
			pinFailed = true;
		} else {

			// Trimming here affects only these checks, not the PIN that the click listener
			// registers.
			field1 = field1.trim();

			// Check the PIN is not empty
			if (field1.length() < 1) {
				DCApp.showErrorDialog(this, R.string.A14003, "A14003");
				pinFailed = true;
			} else if (field2 == null) {
				DCApp.showErrorDialog(this, R.string.A14007, "A14007");
				pinFailed = true;
			} else {

				field2 = field2.trim();

				// Check the PIN confirmation is not empty
				if (field2.length() < 1) {
					DCApp.showErrorDialog(this, R.string.A14007, "A14007");
					pinFailed = true;
				} else {
					String rx = AppConfig.getAlphanumericPattern();
					// Every "$" in the pattern becomes "{min,max}". For example, with minimum PIN length 4
					// and max PIN length 8, "[A-Za-z0-9]$" becomes "[A-Za-z0-9]{4,8}". matches() must
					// cover the whole string.
					rx = rx.replace("$", "{" + dbGetApp().getMinPinLength() + "," + dbGetApp().getMaxPinLength() + "}");

					// Check both PINs match the configured pattern and each other
					if (!field1.matches(rx)) {
						DCApp.showErrorDialog(this, R.string.A14001, "A14001");
						pinFailed = true;
					} else if (!field2.matches(rx)) {
						DCApp.showErrorDialog(this, R.string.A14013, "A14013");
						pinFailed = true;
					} else if (!field1.equals(field2)) {
						DCApp.showErrorDialog(this, R.string.A14002, "A14002");
						pinFailed = true;
					}
				}
			}
		}

		return !pinFailed;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dvpin_register);

		dbSetToolbar(DVFPinRegister.this, false);

		TextView text = findViewById(R.id.textView);
		TextView skip = findViewById(R.id.DVTextSkip);
		skip.setVisibility(View.GONE);

		Button button = findViewById(R.id.DVEnterButton);
		button.setOnClickListener(registerClickListener);

		pinField = findViewById(R.id.DVField1);
		confirmPinField = findViewById(R.id.DVField2);

		// The length cap uses getMaxPinLength, the same upper bound as the pattern, so typed text
		// cannot exceed what the pattern accepts.
		pinField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(dbGetApp().getMaxPinLength())});
		confirmPinField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(dbGetApp().getMaxPinLength())});

		// Masks the input and allows letters as well as digits.
		pinField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
		confirmPinField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Cleared on pause so an entered PIN is not left in the fields when the screen comes back.
		pinField.setText("");
		confirmPinField.setText("");
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
