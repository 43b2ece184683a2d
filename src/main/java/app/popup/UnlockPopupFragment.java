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

import d.b.a.c.callback.ResponseListener;
import app.security.AppPrefs;
import app.security.SdkProvider;
import androidx.appcompat.view.ContextThemeWrapper;
import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.DCApp;
import com.ralronia.mobile200.embeddedSDK.DataRecord;
import com.ralronia.mobile200.embeddedSDK.BlinkException;
import com.ralronia.mobile200.view.activity.DVMain;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that asks for the six-character unlock code and sends the unlock
 * request for the record given by the "blobSerialNumber" and
 * "blobUrlActivation" arguments.
 */
public class UnlockPopupFragment extends BaseUnlockFragment {

	private AppCompatActivity activity;
	EditText codeField;
	private DataRecord record;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// inflate with the header-less dialog theme
		LayoutInflater localInflater = inflater
				.cloneInContext(new ContextThemeWrapper(getActivity(),
						R.style.db_style_header_no));

		View view = localInflater.inflate(R.layout.db_popup_unlock, container,
				false);

		// requestFeature has to run before the window's content is set, so it stays in view
		// creation rather than a later lifecycle step.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// An outside touch does not cancel the dialog; the cancel button closes it through
		// resetSession.
		getDialog().setCanceledOnTouchOutside(false);

		// Must be assigned before buildSdk and before any listener or callback runs, since all of
		// them use this field.
		this.activity = getAppActivity();

		Bundle extra = getArguments();

		String serial = extra.getString("blobSerialNumber");
		String activationUrl = extra.getString("blobUrlActivation");

		Button unlockBtn = view.findViewById(R.id.dbPopupUnlockButton);
		Button cancelBtn = view.findViewById(R.id.dbPopupUnlockCancel);

		codeField = view.findViewById(R.id.dbPopupUnlockCode);
		codeField.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		bindEnterKeySubmit(codeField);

		// If the record lookup throws, the unlock listener is never attached, record stays
		// null and the unlocking flag is not set. The error is shown as an unlock error.
		try {
			SdkProvider sdkProvider = buildSdk(activity);

			record = sdkProvider.getSession(getActivity().getApplicationContext())
					.findRecord(serial, activationUrl);

			// the unlock button is only enabled once the record is available
			unlockBtn.setOnClickListener(unlockClickListener);
			AppPrefs.setUnlocking(getActivity(), true);

		} catch (IOException | SQLException | ClassNotFoundException e) {
			e.printStackTrace();
			callback.onException(e);
		}

		// Attached after the try block so the dialog can always be closed, even when the record
		// lookup failed.
		cancelBtn.setOnClickListener(cancelClickListener);

		return view;
	}

	View.OnClickListener unlockClickListener = new View.OnClickListener() {
		/**
		 * Callback that will fire whenever the Unlock button has been pressed,
		 * even if nothing was typed in the code field
		 */
		@Override
		public void onClick(View arg0) {

			// Runs before validation, so the keyboard closes even when the code is rejected.
			hideKeyboard(activity, getView());

			// Busy state and the request only start for a code that passes isCodeValid.
			if (isCodeValid()) {
				String code = codeField.getText().toString();

				DCApp.showLoadingSecondary(activity);

				DCApp app = getDCApp();

				// record is the one resolved in view creation from the serial and
				// activation URL arguments.
				app.runTokenCheck(activity, code, callback, record);
			}
		}

	};

	/**
	 * Receives the result of the unlock request sent by this dialog.
	 */
	ResponseListener callback = new ResponseListener() {

		@Override
		public void onStatus(int code) {
			try {
				// The session is reset first, then state 0 is stored, then the pending call is
				// checked.
				resetSession();
				AppPrefs.savePinErrorsCount(getActivity(),0);

				DCApp app = getDCApp();
				// The else-if pairs with the whole condition. With a pending call while a call is
				// already running, a DVMain host still gets refreshTokens.
				if (app.hasPendingCall(activity)	&& 	!app.isCallRunning()) 	app.applyPendingCall(activity);

			   	else if (activity instanceof DVMain) {
					((DVMain) activity).refreshTokens();
				}

			} catch (Exception e) {
				// Any exception is printed and swallowed, so the remaining steps are skipped.
				e.printStackTrace();
			}

		}

		@Override
		public void onStatusError(int err, Exception e) {
			// keys and values are parallel lists, so each placeholder and its value must be added
			// at the same position.
			List<String> keys = new ArrayList<String>();
			List<String> values = new ArrayList<String>();
			int resId;
			String messageCode;

			// 9000 gets a fixed message with no placeholders. Otherwise, for example, err 5 with a
			// null exception fills #{msg} with "" and #{code} with "5".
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

			DCApp.showError(activity, resId, keys, values, messageCode);
		}

		@Override
		public void onStatusMessage(final int err, final String msg) {
			List<String> keys = new ArrayList<String>();
			List<String> values = new ArrayList<String>();
			// Stays null unless err is 1445, so only that message gets a close action.
			View.OnClickListener onClickListener = null;
			int resId = R.string.A17000;
			String messageCode = "A17000";

			if (err == 1445)
			{
				// closing the error dialog resets the session
				onClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						resetSession();
					}
				};

				resId = R.string.A17062;
				messageCode = "A17062";
			} else {
				keys.add("#{code}");
				values.add("" + err);
			}

			DCApp.showError(activity, resId, keys, values, messageCode,onClickListener);

		}

		@Override
		public void onResponse(BlinkException dce) {
			List<String> keys = new ArrayList<String>();
			List<String> values = new ArrayList<String>();
			// Placeholders only; every branch below overwrites both.
			int resId = 0;
			String messageCode = "";

			// Type 40 with code 1109 gets a fixed message, and type 60 fills only #{msg}. Anything
			// else fills #{code}, #{type} and #{msg}.
			if(dce.getCode() == 40){
				if(dce.getSubCode() == 1109){
					resId = R.string.A17004;
					messageCode = "A17004";
				}
				else{
					keys.add("#{code}");
					values.add("" + dce.getSubCode());

					keys.add("#{type}");
					values.add("" + dce.getCode());

					keys.add("#{msg}");
					// String concatenation turns a null detail into the text "null".
					values.add("" + dce.getErrorMessage());

					resId = R.string.A17001;
					messageCode = "A17001";
				}
			}else if(dce.getCode() == 60){
				keys.add("#{msg}");
				values.add("" + dce.getErrorMessage());

				resId = R.string.A17060;
				messageCode = "A17060";
			}else{
				keys.add("#{code}");
				values.add("" + dce.getSubCode());

				keys.add("#{type}");
				values.add("" + dce.getCode());

				keys.add("#{msg}");
				values.add("" + dce.getErrorMessage());

				resId = R.string.A17001;
				messageCode = "A17001";
			}

			DCApp.showError(activity, resId, keys, values, messageCode);
		}

		@Override
		public void onException(Exception e) {
			List<String> keys = new ArrayList<String>();
			List<String> values = new ArrayList<String>();
			keys.add("#{msg}");
			// Same conversion: a null message is shown as "null".
			values.add("" + e.getMessage());

			DCApp.showError(activity, R.string.A17003, keys, values,
					"A17003");


		}
	};

	/**
	 * binds an OnEditorActionListener to the EditText field so that
	 * the done action clears the focus and closes the keyboard
	 *
	 * @param codeField
	 */
	public void bindEnterKeySubmit(EditText codeField) {
		// This only hides the keyboard; the request is sent solely by the unlock button.
		codeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					codeField.clearFocus();
					hideKeyboard(activity, getView());
				}
				// Returning false leaves the action unconsumed, so the default editor handling
				// still runs.
				return false;
			}
		});
	}

	/**
	 * Checks the entered code and shows an error when it is empty or
	 * does not have six characters
	 *
	 * @return true if the code can be sent
	 */
	public boolean isCodeValid() {

		String entered = codeField.getText().toString();

		if (entered == null ) {
			DCApp.showError(activity, R.string.A17007, "A17007");
			return false;
		}

		// Length is checked after trimming. "  " gives A17007, " 12345 " counts as 5 and gives
		// A17008, and "123456" passes.
		String unlock_code_filtered = entered.trim();

		if (unlock_code_filtered.length() < 1) {
			DCApp.showError(activity, R.string.A17007, "A17007");
			return false;
		}

		if (unlock_code_filtered.length() != 6) {
			DCApp.showError(activity, R.string.A17008, "A17008");
			return false;
		}

		return true;
	}


}
