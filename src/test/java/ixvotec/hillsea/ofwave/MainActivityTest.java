/*
 * Checks MainActivity's permission gate: once the permissions are granted, the login form and logo
 * show; a denied answer closes the app.
 */
package ixvotec.hillsea.ofwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void grantedPermissionsShowTheLoginForm() {
        MainActivity main = startMain();
        assertEquals(View.VISIBLE, main.mlay.getVisibility());
        assertEquals(View.VISIBLE, main.imageView.getVisibility());
        assertEquals(View.GONE, main.pbLoading.getVisibility());
    }

    @Test
    public void aDeniedPermissionClosesTheApp() {
        // The activity is built directly rather than through startMain, so its permission request
        // can be answered by hand.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.CAMERA));
        // One denied entry is enough to close the activity, even with the other granted.
        main.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(main.isFinishing());
    }
}
