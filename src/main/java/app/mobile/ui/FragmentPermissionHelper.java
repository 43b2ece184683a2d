/*
 * Runs the camera and storage checks of PermissionHelper from a fragment. If the permission is
 * held, the granted callback fires at once. Otherwise the fragment requests it and sets
 * DCApp.skipSecurityCheck. The result must then reach onRequestPermissionsResult, which only
 * handles request code 11.
 */
package app.mobile.ui;

import androidx.fragment.app.Fragment;

import com.ralronia.mobile200.controller.DCApp;

public class FragmentPermissionHelper
        extends PermissionHelper {

    public FragmentPermissionHelper() {
        // Replaces the base default of 10, so this instance ignores results that carry code 10.
        requestCode = 11;
    }

    private void requestCameraForFragment(Fragment fragment) {
        fragment.requestPermissions(
                new String[]{android.Manifest.permission.CAMERA},
                11);
        DCApp.skipSecurityCheck = true;
    }

    private void requestStorageForFragment(Fragment fragment) {
        fragment.requestPermissions(
                new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                requestCode);
        DCApp.skipSecurityCheck = true;
    }

    public void checkCameraForFragment(Fragment fragment) {
        if (hasCamera(fragment.getActivity()))
            notifyGranted();
        else requestCameraForFragment(fragment);
    }

    public void checkStorageForFragment(Fragment fragment) {
        if (hasStorage(fragment.getActivity()))
            notifyGranted();
        else requestStorageForFragment(fragment);
    }
}
