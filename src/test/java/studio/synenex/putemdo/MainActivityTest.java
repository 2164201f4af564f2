/*
 * Robolectric tests for MainActivity's permission flow: each test launches fresh activities, feeds
 * results into onRequestPermissionsResult, then checks the last permission request, a stored
 * preference and any dialogs. All launches in a test share one Application, so grants and
 * rationale flags set through shadows carry over to later launches. The tests pin down request
 * code 100 and a request for only the missing permissions. They also check that a denial with no
 * rationale shows a dialog leading to the app's settings screen.
 */
package studio.synenex.putemdo;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String[] ALL = {RECORD_AUDIO, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
    /**
     * Each -1 is PackageManager.PERMISSION_DENIED; 0 in other arrays is PERMISSION_GRANTED.
     */
    private static final int[] DENIED = {-1, -1, -1};

    /**
     * Shared by every launch, so permissions granted here stay granted for activities started
     * later in the same test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String[] requested(MainActivity activity) {
        // Only called after a launch that is expected to make a request.
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    }

    /**
     * Flags live on the package manager shadow, so they hold for every activity launched
     * afterwards.
     */
    private void rationale(boolean show, String... permissions) {
        for (String perm : permissions) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perm, show);
        }
    }

    @Test
    public void launchBuildsTheBridgeAndAsksForAllThree() {
        MainActivity activity = launch();
        assertNotNull(activity.getBridge().getWebView());
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(ALL, requested(activity));
    }

    @Test
    public void launchAsksOnlyForMissingOnesAndStoresTheVersion() {
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, requested(launch()));

        shadowOf(app).grantPermissions(ALL);
        assertNull(shadowOf(launch()).getLastRequestedPermission());
        // The activity writes 2 under this key once all three are granted; 0 is the default when
        // the key is absent.
        assertEquals(2, app.getSharedPreferences("putemdo_prefs", 0).getInt("perm_asked_version", 0));
    }

    @Test
    public void laterLaunchShowsDialogForDontAskAgainAndAsksAgainWithRationale() {
        // An empty result, as when the request is cancelled, shows no dialog, and the next launch
        // asks for all three again.
        launch().onRequestPermissionsResult(100, new String[0], new int[0]);
        assertArrayEquals(ALL, requested(launch()));
        rationale(true, ALL);
        launch().onRequestPermissionsResult(100, ALL, DENIED);
        assertArrayEquals(ALL, requested(launch()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // One permission without a rationale after an earlier denial is enough for the launch to
        // skip the request and show the dialog.
        rationale(false, RECORD_AUDIO);
        assertNull(shadowOf(launch()).getLastRequestedPermission());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void answerWithoutRationaleShowsDialogOnce() {
        MainActivity activity = launch();
        rationale(true, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(100, ALL, new int[] {0, -1, -1});
        rationale(false, ALL);
        // Results with any code other than 100 are ignored, so no dialog appears here.
        activity.onRequestPermissionsResult(7, ALL, DENIED);
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        // Only this answer, with code 100, all denied and no rationale, brings up the one dialog.
        activity.onRequestPermissionsResult(100, ALL, DENIED);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void settingsDialogOpensThisAppsDetailsOrCloses() {
        MainActivity activity = launch();
        activity.onRequestPermissionsResult(100, ALL, DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Potrebne dozvole", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Mikrofon i lokacija"));
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's click work is posted to the main looper, so it must run before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:studio.synenex.putemdo", intent.getDataString());

        // A fresh dialog is shown; its negative button just dismisses it.
        activity.onRequestPermissionsResult(100, ALL, DENIED);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
