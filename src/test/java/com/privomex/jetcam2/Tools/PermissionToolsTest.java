/*
 * Checks PermissionTools' start-up gate on a plain Activity. It asserts the requested permissions
 * and request code, that the check passes only after every requested permission is granted, and
 * the list getPermissions returns for an older API level.
 */
package com.privomex.jetcam2.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class PermissionToolsTest {

    @Test
    public void startUpGateAsksForLocationAndVideoAndPassesOnlyWhenAllAreGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A new activity has nothing granted, so the check fails.
        assertFalse(PermissionTools.CheckSelfPermission(activity));

        PermissionTools.RequestPermissions(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code 102 and the exact order of the three permissions are both fixed by
        // these assertions.
        assertEquals(102, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_MEDIA_VIDEO), Arrays.asList(request.requestedPermissions));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Location alone is not enough; the check passes only once video read access is granted as
        // well.
        assertFalse(PermissionTools.CheckSelfPermission(activity));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        assertTrue(PermissionTools.CheckSelfPermission(activity));

        // Up to S_V2 the external storage write access stands in for the video read access.
        List<String> upToSV2 = Arrays.asList(PermissionTools.getPermissions(Build.VERSION_CODES.S_V2));
        assertTrue(upToSV2.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertFalse(upToSV2.contains(Manifest.permission.READ_MEDIA_VIDEO));
    }
}
