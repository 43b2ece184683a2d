/*
 * Dialog fragment that collects a server URL, activation id and activation code, either typed in
 * or decoded from QR content, validates them and starts an activation through getDCApp(). QR
 * content arrives in the fragment arguments, is kept in qrContent by onCreateView and is consumed
 * once by loadTokenFields in onStart. When that content decodes, loadTokenFields fills the inputs
 * and starts activation at once if they pass validateInputs. The manual button reads the same
 * three inputs into the same fields and follows the same path: validate, save the URL, start.
 * activationCallback receives the outcome and turns each status, error or exception into a message
 * dialog.
 */
package app.popup;

import android.os.Bundle;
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
import androidx.appcompat.view.ContextThemeWrapper;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.AppConfig;
import com.ralronia.mobile200.controller.DCApp;
import com.ralronia.mobile200.embeddedSDK.BlinkException;
import com.ralronia.mobile200.model.qrcode.DMCaptureActivity;
import com.ralronia.mobile200.model.qrcode.DMIntentIntegrator;
import com.ralronia.mobile200.view.activity.DVMain;
import d.b.a.c.callback.ResponseListener;
import app.mobile.ui.FragmentPermissionHelper;
import app.security.AppPrefs;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ActivationPopup extends BaseUnlockFragment{
	
	/**
	 * Last values read from the inputs or QR data; validateInputs trims and normalises them in
	 * place before startActivation uses them.
	 */
	private String activationId;
	private String activationCode;
	private String serverUrl;
	/**
	 * Host activity set in onCreateView; every dialog, progress and preference call here goes
	 * through it.
	 */
	private AppCompatActivity activity;
	EditText idInput;
	EditText codeInput;
	EditText serverInput;
	/**
	 * Raw QR text from the arguments; cleared once loadTokenFields reads it, so a later onStart
	 * does not repeat the activation.
	 */
	String qrContent;	
	
	/**
	 * Scanning needs the camera: the scan is set up only inside the grant callback, and a refusal
	 * only shows a message.
	 */
	View.OnClickListener qrScanListener = new View.OnClickListener() {	
		@Override
		public void onClick(View arg0) {
            Runnable callback = new Runnable() {
                @Override
                public void run() {
                    // Configures a QR-only scan with a custom capture activity, fixed orientation,
                    // no beep, an empty prompt and request code 1338, then starts it.
                    DMIntentIntegrator t_scanIntegrator = new DMIntentIntegrator(activity);
                    t_scanIntegrator.setDesiredBarcodeFormats(DMIntentIntegrator.QR_CODE_TYPES);
                    String m_infos = getResources().getString(R.string.dbScanQRCodeActivation);
                    t_scanIntegrator.addExtra("QR_CODE_INFOS", m_infos);
                    // name of the enclosing fragment class, without the anonymous class suffix
                    String m_class = this.getClass().getName();
                    if(m_class.contains("$")){
                        m_class = m_class.split("\\$")[0];
                    }
                    t_scanIntegrator.addExtra("CallingActivity", m_class);
                    t_scanIntegrator.setOrientationLocked(true);
                    t_scanIntegrator.setBeepEnabled(false);
                    t_scanIntegrator.setPrompt("");
                    t_scanIntegrator.setCaptureActivity(DMCaptureActivity.class);
                    t_scanIntegrator.setRequestCode(1338);
                    t_scanIntegrator.initiateScan();

                    // Runs right after the scan is launched, not when its result comes back.
                    resetSession();
                }
            };
            Runnable deny = new Runnable() {
                @Override
                public void run() {
                    DCApp.showMessage(activity, R.string.A12016);
                }
            };
            setCameraPermissionCallbacks(callback, deny);
		}
	};
	
	/**
	 * Reads the three inputs, shows progress, then saves the URL and starts activation only when
	 * validateInputs accepts them.
	 */
	View.OnClickListener manualEntryListener = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			
			hideKeyboard(activity, getView());
			serverUrl = serverInput.getText().toString();
			activationId = idInput.getText().toString();
			activationCode = codeInput.getText().toString();
			
			if (validateInputs()) {				
				DCApp.showProgress(activity);				
				AppPrefs.saveUrl(activity,serverUrl);
				getDCApp().startActivation(activity, serverUrl, activationId, activationCode, activationCallback);
			}
		}
	};
	
	/**
	 * Checks the fields in the order server URL, id, code and stops at the first failure with that
	 * field's error dialog; on failure the keyboard is hidden for the faulty field. It also
	 * rewrites the fields: the URL and id are trimmed and the id is zero-padded, so callers must
	 * use the fields afterwards, not the raw input text.
	 */
	public boolean validateInputs(){
		boolean t_success = false;
		AppCompatActivity t_activity = null;
        View t_focus = null;
		if(serverUrl!=null){
			serverUrl = serverUrl.trim();
			if(serverUrl.length()<1){
				DCApp.showErrorDialog(activity, R.string.A12007, "A12007");
				t_activity = activity;
				t_focus = serverInput;
			}
			else{
				// A bare scheme, as prefilled by loadTokenFields, counts as no server.
				if(serverUrl.equals("http://") || serverUrl.equals("https://")){
					DCApp.showErrorDialog(activity, R.string.A12011, "A12011");
					t_activity = activity;
					t_focus = serverInput;
				}
				else{
					if(activationId!=null){
						activationId = activationId.trim();
						if(activationId.length()<1){
							DCApp.showErrorDialog(activity, R.string.A12008, "A12008");
							t_activity = activity;
							t_focus = idInput;
						}
						else{
							try{
								// Pads to eight digits: "123" becomes "00000123" and "-5" becomes
								// "-0000005". Non-digits or a value beyond long range throw and
								// are reported as an invalid id.
								activationId = String.format("%08d", Long.parseLong(activationId));
							}catch (Exception e) {
								e.printStackTrace();
								hideKeyboard(activity, idInput);
								DCApp.showErrorDialog(activity, R.string.A12008, "A12008");
								// Returns directly, so the shared keyboard hiding at the end is
								// skipped; it is done here instead.
								return false;
							}
							if(activationCode!=null){
                                // With push disabled, any non-null code passes, untrimmed and
                                // unchecked.
                                if(!AppConfig.isPushEnabled()){
                                    t_success = true;
                                }
                                else{
                                    activationCode = activationCode.trim();
                                    if(activationCode.length()<1){
                                        DCApp.showErrorDialog(activity, R.string.A12009, "A12009");
                                    }
                                    else{
                                        // Only the length is checked; the input type set in
                                        // onCreateView limits typing to digits, but QR data is not
                                        // limited this way.
                                        if(activationCode.length()==6){
                                            t_success = true;
                                        }
                                        else{
                                            DCApp.showErrorDialog(activity, R.string.A12010, "A12010");
                                        }
                                    }
                                }

							}
							else{
								DCApp.showErrorDialog(activity, R.string.A12009, "A12009");
							}
							// Set on success too, but read only when validation failed.
							t_activity = activity;
							t_focus = codeInput;
						}
					}
					else{
						DCApp.showErrorDialog(activity, R.string.A12008, "A12008");
						t_activity = activity;
						t_focus = idInput;
					}
				}
			}
		}
		else{
			DCApp.showErrorDialog(activity, R.string.A12007, "A12007");
			t_activity = activity;
			t_focus = serverInput;
		}
		if(!t_success){
			hideKeyboard(t_activity, t_focus);
		}
		return t_success;
	}
	
	/**
	 * On the Done action this only clears focus and hides the keyboard; returning false leaves the
	 * action unconsumed, so default handling still runs.
	 */
	public void setEnterSubmits(EditText input){
		input.setOnEditorActionListener(new EditText.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	input.clearFocus();
		        	hideKeyboard(activity, getView());
		        }
		        return false;
		    }
		});
	}	
	
	private void loadTokenFields(){
		
		if(qrContent!=null){
			// A non-empty result is read by position: index 0 is the server URL, 1 the id and 2
			// the code.
			Vector<String> values = getDCApp().runSdkQuery(activity, qrContent);
			qrContent = null;
			if (values.size()>0){

				serverUrl = values.get(0);
				activationId = values.get(1);
				activationCode = values.get(2);

				serverInput.setText(serverUrl);
				idInput.setText(activationId);
				codeInput.setText(activationCode);
				
				// Decoded values go through the same validation as manual entry before activation
				// starts.
				if(validateInputs()){
					DCApp.showProgress(activity);
					AppPrefs.saveUrl(activity,serverUrl);
					getDCApp().startActivation(activity, serverUrl, activationId, activationCode, activationCallback);
				}
			} else {
				DCApp.showErrorDialog(activity, R.string.A21000, "A21000");
			}
		}
		else{
			String url = AppConfig.getServers().values().toArray()[0].toString();
			serverInput.setText(url.substring(0, url.indexOf("://") + 3));
		}
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// Runs on every start; the QR branch fires only once because loadTokenFields clears
		// qrContent.
		loadTokenFields();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates through a theme wrapper so the layout uses R.style.db_style_header_no whatever
		// the host theme is.
		LayoutInflater localInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.db_style_header_no));
		View view = localInflater.inflate(R.layout.db_popup_activation, container, false);
		
		// Must run before the dialog content is shown, because window features cannot be requested
		// afterwards.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);

		activity = getAppActivity();
		
		serverInput = view.findViewById(R.id.dbPopupActivationServer);
		idInput = view.findViewById(R.id.dbPopupActivationId);
		codeInput = view.findViewById(R.id.dbPopupActivationCode);
		// Digit keyboard with masked text for the code.
		codeInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);

		Button manual = view.findViewById(R.id.dbPopupActivationManual);
		Button cancel = view.findViewById(R.id.dbPopupActivationCancel);
		TextView qrCode = view.findViewById(R.id.dbPopupActivationQRCode);
		
		manual.setOnClickListener(manualEntryListener);
		cancel.setOnClickListener(cancelClickListener);
		qrCode.setOnClickListener(qrScanListener);
		// Read here so that loadTokenFields, called from onStart after this, can use it.
		qrContent = getArguments().getString("QRCodeContent");
		setEnterSubmits(codeInput);

		cameraPermissionHandler = new FragmentPermissionHelper();

		return view;
	}
	
	ResponseListener activationCallback = new ResponseListener() {

		@Override
		public void onStatus(int status) {
			// Status 0 is success. After the user confirms, PIN registration opens when a primary
			// token exists and none is active; otherwise a DVMain host reloads its token list. Any
			// other status goes to showErrorCode.
			if (status==0) {
				View.OnClickListener ok=new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						resetSession();
						try {
							boolean appActivated=getDCApp().hasPrimaryToken(activity) && !getDCApp().hasActiveToken();
							if (appActivated) {
								getDCApp().openPinRegister(activity);
							} else if (activity instanceof DVMain) {
								((DVMain)activity).refreshTokens();
							}
						} catch (SQLException | ClassNotFoundException | IOException e) {
							e.printStackTrace();
						}
					}
				};
				
				DCApp.showMessageWithListener(activity, R.string.dbActivationSuccess, ok);
			} else {
				DCApp.showErrorCode(activity, 0, status);
			}			
		}

		@Override
		public void onStatusError(int code, Exception e) {

			List<String>	cd=new ArrayList<>();
			List<String>	val=new ArrayList<>();
			int msgId;
			String msgCode;

			// Codes 9000, 0x900, 0x906 and 0x903 map to fixed messages. Any other code fills the
			// #{msg} and #{code} placeholders, with an empty message when no exception is given.
			if (code==9000) {
				msgCode = "A12006";
				msgId = R.string.A12006;

			} else if (code==0x900 || code==0x906) {
				msgCode = "A12012";
				msgId = R.string.A12012;

			} else if (code==0x903) {
				msgCode = "A12013";
				msgId = R.string.A12013;

			} else {
				msgCode = "A12002";
				msgId = R.string.A12002;
				cd.add("#{msg}"); 
				if(e!=null) val.add(e.getLocalizedMessage()); else val.add("");
				cd.add("#{code}");val.add(""+code);
			}
			
			DCApp.showErrorDialogWithReplacements(activity, msgId, cd, val, msgCode);
		}

		@Override
		public void onStatusMessage(int code, String status) {
			
			List<String>	cd=new ArrayList<>();
			List<String>	val=new ArrayList<>();
			int msgId;
			String msgCode;

			// Only code 9001 has its own message; any other code is shown through #{code}.
			if (code==9001) {				
				msgCode = "A12014";
				msgId = R.string.A12014;

			} else {
				msgCode = "A12000";
				msgId = R.string.A12000;
				cd.add("#{code}");val.add(""+code);
			}
			
			DCApp.showErrorDialogWithReplacements(activity, msgId, cd, val, msgCode);
		}

		@Override
		public void onResponse(BlinkException be) {

			List<String>	cd=new ArrayList<>();
			List<String>	val=new ArrayList<>();
			int msgId;
			String msgCode;

			// Code 40 with subcode 1102 or 1006 and code 60 have their own messages; every other
			// case shows the subcode, code and message. A null error message appears as the text
			// "null" because of string concatenation.
			if (be.getCode()==40){

				if(be.getSubCode()==1102){
					msgCode = "A12004";
					msgId = R.string.A12004;

				} else if(be.getSubCode()==1006){
					msgCode = "A12005";
					msgId = R.string.A12005;

				} else {
					msgCode = "A12001";
					msgId = R.string.A12001;
					cd.add("#{code}");val.add(""+be.getSubCode());
					cd.add("#{type}");val.add(""+be.getCode());
					cd.add("#{msg}"); val.add(be.getErrorMessage()+"");
				}

			} else if(be.getCode()==60){

				msgCode = "A12060";
				msgId = R.string.A12060;

				cd.add("#{msg}"); val.add(be.getErrorMessage()+"");

			} else {
				msgCode = "A12001";
				msgId = R.string.A12001;
				cd.add("#{code}");val.add(""+be.getSubCode());
				cd.add("#{type}");val.add(""+be.getCode());
				cd.add("#{msg}"); val.add(be.getErrorMessage()+"");
			}

			DCApp.showErrorDialogWithReplacements(activity, msgId, cd, val, msgCode);
		}

		@Override
		public void onException(Exception e) {
			
			List<String>	cd=new ArrayList<>();
			List<String>	val=new ArrayList<>();

			String msgCode = "A12003";
			int msgId = R.string.A12003;

			// A null exception message likewise becomes the text "null".
			cd.add("#{msg}"); val.add(e.getMessage()+"");

			DCApp.showErrorDialogWithReplacements(activity, msgId, cd, val, msgCode);
		}
	};
}
