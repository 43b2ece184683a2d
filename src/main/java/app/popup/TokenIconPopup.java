/*
 * Dialog fragment that changes only the image of one config record, found by the "blobId"
 * argument; it reuses the token edit layout with the label hidden. The current image is either a
 * stored image URI loaded through Picasso or a drawable that iconResForType picks from the
 * record's mode. Tapping the image opens the gallery picker, and onActivityResult keeps the
 * returned URI in imageUri and previews it. Save stores that URI string, lets a DVMain host react
 * when the store returns 0, and then calls resetSession.
 */
package app.popup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.view.ContextThemeWrapper;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.view.activity.DVMain;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import app.sdk.core.data.record.ConfigRecord;
import app.security.AppPrefs;

public class TokenIconPopup extends BaseUnlockFragment {

	private CircleImageView imageView;
	/**
	 * Picked image URI; it stays null until a picker result arrives, and save does nothing while
	 * it is null.
	 */
	Uri imageUri;
	
	/**
	 * Maps a mode number to its account drawable; any unlisted value, such as 103, falls back to
	 * the generic token icon.
	 */
	private int iconResForType(int type){
		int res;
		switch(type){
		case 101:
			//Facebook
			res = R.drawable.db_accounts_facebook;
			break;
		case 102:
			// Google
			res = R.drawable.db_accounts_google;
			break;
		case 104:
			// Dropbox
			res = R.drawable.db_accounts_dropbox;
			break;
		case 105:
			res = R.drawable.db_accounts_microsoft;
			break;
		case 106:
			// Amazon
			res = R.drawable.db_accounts_amazon;
			break;
		case 107:
			// Wordpress
			res = R.drawable.db_accounts_wordpress;
			break;
		case 108:
			// Dreamhost
			res = R.drawable.db_accounts_dreamhost;
			break;
		case 111:
			// Teamviewer
			res = R.drawable.db_accounts_teamviwer;
			break;
		default:
			res = R.drawable.db_icon_token;
			break;
		}
		return res;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LayoutInflater localInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.db_style_header_no));
		View view = localInflater.inflate(R.layout.db_popup_edit_token, container, false);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);
		
		Bundle args = getArguments();
		long seqNum = args.getLong("blobId");
		
		TextInputLayout til = view.findViewById(R.id.dbLayoutPopupEditTokenLabel);
		// Hides the label box so that only the image can be edited.
		til.setVisibility(View.GONE);
		
		Button save = view.findViewById(R.id.dbPopupEditTokenSave);
		Button cancel = view.findViewById(R.id.dbPopupEditTokenCancel);
		imageView = view.findViewById(R.id.dbPopupEditTokenImage);
		
		final ConfigRecord record = getDCApp().findCardById(getContext(), seqNum);
		
		// When no record is found, neither the image nor save reacts; only cancel works.
		if(record!=null){
			imageView.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, 1);	
				}
			});
	
			String img = AppPrefs.getTpImage(getActivity(), record);
			// A blank stored URI counts as none.
			if (img!=null && !img.trim().equals("")) {
				RequestCreator requestCreator = Picasso.get().load(img);
				requestCreator.centerCrop();
				requestCreator.fit();
				requestCreator.into(imageView);
			}
			else{
				imageView.setImageResource(iconResForType(record.getMode()));
			}

			save.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					hideKeyboard(getActivity(), getView());
					// Without a picked image, save changes nothing and leaves the dialog open.
					if (imageUri!=null){
						if(AppPrefs.saveTpImage(getActivity(), record, imageUri.toString())==0 && getActivity() instanceof DVMain){
							((DVMain)getActivity()).onTokenEvent(record);
						}
						resetSession();
					}
				}
			});
		}	
		cancel.setOnClickListener(cancelClickListener);
		
		return view;
	}
	
	/**
	 * Only a non-cancelled result for request code 1 replaces imageUri; a cancelled pick keeps any
	 * earlier choice.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // check for the results
        if (resultCode != Activity.RESULT_CANCELED && requestCode == 1) {
            // get the returned data
            imageUri = data.getData();
            imageView.invalidate();
            RequestCreator requestCreator = Picasso.get().load(imageUri);
            requestCreator.centerCrop();
            requestCreator.fit();
            requestCreator.into(imageView);
        }
	}
}
