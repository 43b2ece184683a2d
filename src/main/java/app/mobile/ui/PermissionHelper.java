/*
 * Checks Android runtime permissions and reports the outcome through two optional Runnable
 * callbacks. Camera and phone-state checks are public here; storage and fragment variants are used
 * by subclasses. A check fires the granted callback at once when the permission counts as held;
 * otherwise it asks the activity for it with requestCode and sets DCApp.skipSecurityCheck. The
 * host must forward its permission result to onRequestPermissionsResult, which fires granted or
 * denied. Set callbacks before checking, since the granted path can run synchronously.
 */
package app.mobile.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralronia.mobile200.controller.SdkFacade;
import com.ralronia.mobile200.controller.DCApp;

public class PermissionHelper {

    private Runnable grantedCallback;
    private Runnable deniedCallback;
    /**
     * Only results carrying this code are handled; subclasses replace the value.
     */
    protected int requestCode = 10;

    private void requestCameraPermission(Activity activity) {
        ActivityCompat.requestPermissions(
                activity,
                new String[]{android.Manifest.permission.CAMERA},
                requestCode);
        // The flag is set only on the request path, never when the permission is already held.
        DCApp.skipSecurityCheck = true;
    }

    private void requestPhoneStatePermission(Activity activity) {
        // From Q on nothing is requested; because hasPhoneStatePermission treats Q and later as
        // granted, this branch runs only below Q.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    requestCode);
            DCApp.skipSecurityCheck = true;
        }
    }

    /**
     * Returns false in just one case: no saved PIN, device accounts present, SDK below Q and
     * READ_PHONE_STATE not granted. A saved PIN, no device accounts, or Q and later all count as
     * granted.
     */
    private boolean hasPhoneStatePermission(Activity activity) {
        if (SdkFacade.hasSavedPin(activity))
            return true;
        if (SdkFacade.hasDeviceAccounts(activity)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                return true;
            else return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    protected void notifyDenied() {
        // A null callback is skipped, so an unset callback drops the outcome without notice.
        if (deniedCallback != null)
            deniedCallback.run();
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        boolean isGranted = true;
        // Results with another request code fire neither callback.
        if (requestCode == this.requestCode) {
            // An empty result array, which Android delivers for a cancelled request, counts as
            // denied.
            if (grantResults.length > 0) {
                for (int i : grantResults) {
                    // The first non-granted entry fires denied once and stops the scan; granted
                    // fires only when every entry was granted.
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        this.notifyDenied();
                        isGranted = false;
                        break;
                    }
                }
                if (isGranted)
                    notifyGranted();
            } else {
                this.notifyDenied();
            }
        }
    }

    protected boolean hasCamera(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    protected boolean hasStorage(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void checkCamera(Activity activity) {
        if (this.hasCamera(activity))
            this.notifyGranted();
        else this.requestCameraPermission(activity);
    }

    public void setDeniedCallback(Runnable callback) {
        this.deniedCallback = callback;
    }

    protected void notifyGranted() {
        if (this.grantedCallback != null)
            this.grantedCallback.run();
    }

    public void checkPhoneState(Activity activity) {
        if (this.hasPhoneStatePermission(activity))
            this.notifyGranted();
        else this.requestPhoneStatePermission(activity);
    }

    public void setGrantedCallback(Runnable callback) {
        this.grantedCallback = callback;
    }
}
