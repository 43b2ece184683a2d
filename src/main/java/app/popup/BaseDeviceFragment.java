/*
 * Gives fragments shared helpers for hiding the keyboard, reaching the DCApp singleton and getting
 * the host activity.
 */
package app.popup;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ralronia.mobile200.controller.DCApp;

public class BaseDeviceFragment extends Fragment {

	/**
	 * Hides the soft keyboard of the given activity
	 */
	public void closeKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The decor view's token hides the keyboard whichever view holds focus.
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	public DCApp getApp() {
		return DCApp.getInstance();
	}

	protected AppCompatActivity getHostActivity() {
		// The host must be an AppCompatActivity, or this cast throws.
		return (AppCompatActivity) getActivity();
	}
}
