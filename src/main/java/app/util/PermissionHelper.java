/*
 * Maps each request code to one manifest permission and routes both the check and the result
 * through that map. After the system dialog, the grant callback fires only if the Activity
 * forwards its onRequestPermissionsResult to handlePermissionResult with the same code and
 * callback.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permissions by request code: 4 asks for the camera, 8 for external storage. The grant
 * callback runs at once when the permission is already held, otherwise after the user allows it.
 */
public class PermissionHelper {
    private static final int CODE_CAMERA = 4;
    private static final int CODE_WRITE_EXTERNAL_STORAGE = 8;

    public interface PermissionGrant {
        void onPermissionGranted(int requestCode);
    }

    /**
     * Any code other than the two constants gives null, which both public methods treat as "do
     * nothing".
     */
    private static String permissionFor(int requestCode) {
        switch (requestCode) {
            case CODE_CAMERA:
                return Manifest.permission.CAMERA;
            case CODE_WRITE_EXTERNAL_STORAGE:
                return Manifest.permission.WRITE_EXTERNAL_STORAGE;
            default:
                return null;
        }
    }

    public static void requestPermission(Activity activity, int requestCode, PermissionGrant grant) {
        String permission = permissionFor(requestCode);
        // An unknown code returns at once: grant is not called and the user is not asked.
        if (permission == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            grant.onPermissionGranted(requestCode);
        } else {
            // The request is asynchronous; its answer arrives in the Activity's
            // onRequestPermissionsResult, not here.
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    public static void handlePermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults, PermissionGrant grant) {
        // Only the first result is checked, since requestPermission asks for a single permission;
        // the permissions array is not read. An empty array or a refusal calls nothing.
        if (permissionFor(requestCode) != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            grant.onPermissionGranted(requestCode);
        }
    }
}
