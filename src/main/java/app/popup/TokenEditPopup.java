/*
 * Dialog fragment that edits the title and avatar image of one stored record, found by the serial
 * number and activation URL in its arguments. Tapping the avatar asks for storage permission and
 * opens the gallery picker. onActivityResult loads the chosen image through Picasso into
 * pictureCallback, which keeps it in pickedBitmap. Save writes the title, stores pickedBitmap if
 * there is one, updates the record and lets a DVMain host refresh its tokens. resultIntent is a
 * flag shared by these steps: non-null means the popup itself is closing or waiting on the picker,
 * while null makes onPause and onActivityResult ask for password validation when a token is
 * active.
 */
package app.popup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.controller.DCApp;
import com.ralronia.mobile200.embeddedSDK.DataRecord;
import com.ralronia.mobile200.view.activity.DVMain;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.sql.SQLException;

import app.mobile.ui.FragmentPermissionHelper;
import app.security.AppPrefs;

public class TokenEditPopup extends BaseUnlockFragment {

    private CircleImageView avatarView;
	private AppCompatActivity activity;
	Intent resultIntent;
	Bitmap pickedBitmap;
	/**
	 * Kept in a field because Picasso holds targets only weakly; a local target could be collected
	 * before the image arrives.
	 */
	Target pictureCallback = new Target() {
		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			pickedBitmap = bitmap;
			avatarView.invalidate();
			avatarView.setImageBitmap(pickedBitmap);
		}	

		@Override
		public void onPrepareLoad(Drawable drawable) {}

		@Override
		public void onBitmapFailed(Exception arg0, Drawable arg1) {
			// A failed load leaves both the current avatar and pickedBitmap unchanged.
			Toast.makeText(getActivity(), "Failed", Toast.LENGTH_SHORT).show();
		}
	};
	
    @Override
	public void onPause(){
		super.onPause();
		// Leaving the app with the popup open (no picker, not closed) opens password validation
		// for the return, only when no push command is pending and a token is active.
		if(resultIntent==null){
			if (AppPrefs.getPushCommand(activity).isEmpty())
				try {
					if(getDCApp().hasActiveToken()){
						getDCApp().openPasswordValidation(activity);
					}
				} catch (SQLException | ClassNotFoundException | IOException e){
					e.printStackTrace();
				}
		}
	}

	@Override
	public void onStart(){
		super.onStart();
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LayoutInflater localInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.db_style_header_no));
		View view = localInflater.inflate(R.layout.db_popup_edit_token, container, false);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);
		activity = getAppActivity();

		Bundle args = getArguments();
		String serialNumber=args.getString("blobSerialNumber");
		String urlActivation=args.getString("blobUrlActivation");

		Button save = view.findViewById(R.id.dbPopupEditTokenSave);
		Button cancel = view.findViewById(R.id.dbPopupEditTokenCancel);
		avatarView = view.findViewById(R.id.dbPopupEditTokenImage);
		final EditText label = view.findViewById(R.id.dbPopupEditTokenLabel);
		setEnterSubmits(label);
		
		try{
			// If the lookup throws, the avatar and save listeners below are never attached, and
			// only cancel stays active.
			DataRecord record = buildSdk(activity).getSession(getActivity().getApplicationContext()).findRecord(serialNumber, urlActivation);
			Bitmap img = AppPrefs.getDbImage(getActivity(), record);
			
			if(img!=null){
				avatarView.setImageBitmap(img);
			}
			else{
				avatarView.setImageResource(R.drawable.db_icon_token);
			}

			// The label is prefilled only with a non-blank stored name.
			if(record.getDetailName()!=null && !record.getDetailName().trim().equals("")){
				label.setText(record.getDetailName());
			}
			
			avatarView.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Set before the permission request, so pauses caused by the request or the
					// picker are not treated as leaving the app in onPause.
					resultIntent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

					Runnable callback = new Runnable() {
						@Override
						public void run() {
							startActivityForResult(resultIntent, 1);
						}
					};

					Runnable deny = new Runnable() {
						@Override
						public void run() {
							// Cleared on refusal, so the next pause counts as leaving the app
							// again.
							resultIntent = null;
							DCApp.showMessage(activity, R.string.A26000);
						}
					};

					setStoragePermissionCallbacks(callback, deny);
				}
			});
		
			save.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					String name = label.getText().toString();
					// A blank name is refused with a warning and the dialog stays open.
					if(name.trim().equals("")){
						DCApp.showMessage(activity, R.string.dbWarnTokenNameEmpty);
					}
					else{
						hideKeyboard(getActivity(), getView());
						if(!name.trim().equals("")){
							record.setTitle(name);
						}

						if(pickedBitmap != null){
							AppPrefs.saveDbImage(TokenEditPopup.this.getActivity(), record, pickedBitmap);
						}
						boolean success = false;
						try{
							// An updateRecord result of 0 counts as success, and only then is a
							// DVMain host refreshed.
							success = buildSdk(activity).getSession(TokenEditPopup.this.getActivity()).updateRecord(record)==0;
						} catch (SQLException | ClassNotFoundException e) {
							e.printStackTrace();
						}
						if(success && TokenEditPopup.this.getActivity() instanceof DVMain){
							((DVMain)getActivity()).refreshTokens();
						}
						// Marks the popup as closing, so onPause does not ask for the password.
						resultIntent = new Intent();
						resetSession();
					}
				}
			});
		}catch(IOException | SQLException | ClassNotFoundException e){
			e.printStackTrace();
		}
		
		cancel.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				resultIntent = new Intent();
				resetSession();
			}
		});

		getDCApp().createPushReceiver(activity);

		storagePermissionHandler = new FragmentPermissionHelper();

		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null flag means this popup requested no picker run, so the return is handled like
		// coming back to the app.
		if(resultIntent==null){
			try {
				if(getDCApp().hasActiveToken()){
					getDCApp().openPasswordValidation(activity);
				}
			} catch (SQLException | ClassNotFoundException | IOException e){
				e.printStackTrace();
			}
		}
		else{
			// check for the results
			if (resultCode != Activity.RESULT_CANCELED && requestCode == 1) {
				// get the returned data
				Uri imageUri = data.getData();
				RequestCreator requestCreator = Picasso.get().load(imageUri);
				requestCreator.centerCrop();
				// Crops the picked image to a 200 by 200 square before it reaches pictureCallback.
				requestCreator.resize(200, 200);
				requestCreator.into(pictureCallback);
			}
			// Reset, also when the picker was cancelled, so a later return without a picker run
			// leads to password validation again.
			resultIntent = null;
		}
	}
	
	/**
	 * Same Done handling as in ActivationPopup: clear focus, hide the keyboard and leave the
	 * action unconsumed.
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
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// A dismissal by back press is marked as closing, the same way cancel is.
		resultIntent = new Intent();
		resetSession();
	}
}
