/*
 * Requests microphone and location permissions when the activity is created, using an int in
 * private preferences to tell a first request from a later one. checkPermissions sorts each
 * missing permission into one it may still request or one it treats as blocked. Any blocked
 * permission shows a dialog leading to the app's settings page instead. onRequestPermissionsResult
 * stores the flag once an answer arrives and shows the same dialog for a refusal that can no
 * longer be asked.
 */
package studio.synenex.putemdo;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {

    private static final int PERMISSIONS_REQUEST_CODE = 100;
    /**
     * Only whether the stored value is above zero is ever read back, so any positive value marks
     * the permissions as asked.
     */
    private static final int PERM_VERSION = 2;

    private static final String PREFS = "putemdo_prefs";
    private static final String KEY_ASKED_VERSION = "perm_asked_version";

    private static final String[] REQUIRED_PERMISSIONS = {
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkPermissions();
    }

    private void checkPermissions() {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Defaults to 0 on a first run, making alreadyAsked false so every missing permission goes
        // to toRequest.
        int lastAskedVersion = prefs.getInt(KEY_ASKED_VERSION, 0);

        List<String> toRequest = new ArrayList<>();
        List<String> permanentlyDenied = new ArrayList<>();

        for (String perm : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                // Asked before and no rationale allowed: the user chose "don't ask again"
                boolean alreadyAsked = lastAskedVersion > 0;
                // Android returns false here both before any request and after "don't ask again",
                // so the stored flag is what tells those two cases apart.
                boolean canAsk = ActivityCompat.shouldShowRequestPermissionRationale(this, perm);
                if (alreadyAsked && !canAsk) {
                    permanentlyDenied.add(perm);
                } else {
                    toRequest.add(perm);
                }
            }
        }

        // Stored here when nothing is asked, else once answered: a dismissed prompt is asked again.
        if (toRequest.isEmpty()) prefs.edit().putInt(KEY_ASKED_VERSION, PERM_VERSION).apply();

        // Even one blocked permission skips the request entirely, including for permissions that
        // could still be asked.
        if (!permanentlyDenied.isEmpty()) {
            showSettingsDialog();
        } else if (!toRequest.isEmpty()) {
            ActivityCompat.requestPermissions(this, toRequest.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSIONS_REQUEST_CODE) return;
        // An empty result array, as on an interrupted request, leaves the flag unset so the next
        // launch asks again.
        if (grantResults.length > 0) {
            getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_ASKED_VERSION, PERM_VERSION).apply();
        }

        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                // Returning after the first blocked refusal keeps to a single dialog.
                showSettingsDialog();
                return;
            }
        }
    }

    private void showSettingsDialog() {
        new AlertDialog.Builder(this)
            .setTitle("Potrebne dozvole")
            .setMessage("Mikrofon i lokacija su potrebni za glasovnu navigaciju i pronalazak rute.\n\nUključi ih u Postavkama aplikacije.")
            .setPositiveButton("Otvori postavke", (dialog, which) -> {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A package URI for this app's own name selects its details page in system
                // settings.
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            })
            .setNegativeButton("Zatvori", null)
            .setCancelable(false)
            .show();
    }
}
