package app.popup;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;

import app.mobile.ui.FragmentPermissionHelper;
import app.security.SdkProvider;
import com.ralronia.mobile200.controller.DCApp;

public class BaseUnlockFragment extends AppCompatDialogFragment {

	/**
	 * Neither handler is assigned in this class. A subclass must set both before a permission
	 * result arrives or the callback setters run.
	 */
	protected FragmentPermissionHelper cameraPermissionHandler,storagePermissionHandler;

	/**
	 * Forwards the results of permission request 11 to the camera or the
	 * storage permission helper on the UI thread
	 *
	 * @param requestCode The request code of the permission request
	 * @param permissions The requested permissions
	 * @param grantResults The grant results for the corresponding permissions
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
										   final int[] grantResults) {

		// Results for any other request code are ignored.
		if(requestCode==11) {

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(permissions!=null){
						// Forwards once per listed permission. A result naming both camera and
						// storage reaches both helpers, each with the full arrays, and a null
						// array forwards nothing.
						for(String perm : permissions) {
							if(perm.equals(Manifest.permission.CAMERA))
								cameraPermissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
							else if (perm.equals(Manifest.permission.READ_EXTERNAL_STORAGE))
								storagePermissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
						}
					}
				}
			});

		}
	}

	public void hideKeyboard(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// view must be non-null, since its window token is read here.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public void showKeyboard(Activity activity, EditText field) {
		// Focus is requested first because the soft input is shown for the focused field.
		field.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Sets the callbacks of the camera permission helper and hands this
	 * fragment to it on the UI thread
	 *
	 * @param onGranted
	 * @param onDenied
	 */
	public void setCameraPermissionCallbacks(Runnable onGranted, Runnable onDenied) {

		// Callbacks are stored before the request is posted, so a result arriving later finds them
		// set.
		cameraPermissionHandler.setGrantedCallback(onGranted);
		cameraPermissionHandler.setDeniedCallback(onDenied);

		final BaseUnlockFragment fragment = this;

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cameraPermissionHandler.checkCameraForFragment(fragment);
			}
		});


	}

	/**
	 * Sets the callbacks of the storage permission helper and hands this
	 * fragment to it on the UI thread
	 *
	 * @param onGranted
	 * @param onDenied
	 */
	public void setStoragePermissionCallbacks(Runnable onGranted, Runnable onDenied) {

		// Same order as for the camera: callbacks first, then the posted request.
		storagePermissionHandler.setGrantedCallback(onGranted);
		storagePermissionHandler.setDeniedCallback(onDenied);

		final BaseUnlockFragment fragment = this;

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				storagePermissionHandler.checkStorageForFragment(fragment);
			}
		});


	}

	/**
	 * @return the application controller instance
	 */
	public DCApp getDCApp() {
		return DCApp.getInstance();
	}

	/**
	 * Returns the SDK provider for the given context
	 */
	public SdkProvider buildSdk(Context context){
		return getDCApp().getSdkFacade().createProvider(context);
	}

	/**
	 * Resets the application state and dismisses this dialog
	 */
	public void resetSession() {
		try {

			// State is reset before dismiss(). If clearMessages throws, dismiss() is skipped and the exception
			// is only printed.
			DCApp.clearMessages();

			dismiss();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets the session when the cancel button is pressed
	 */
	View.OnClickListener cancelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			resetSession();
		}
	};

	/**
	 * @return the host activity as an AppCompatActivity
	 */
	protected AppCompatActivity getAppActivity(){

		// Throws ClassCastException if getActivity() returns anything but an AppCompatActivity.
		return (AppCompatActivity) getActivity();

	}

}
