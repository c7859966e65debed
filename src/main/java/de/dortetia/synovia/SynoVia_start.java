/*
 * Forwards the launch intent once permissions are settled. Below Android 6.0 it copies the action,
 * data and extras onto an intent for SynoVia and leaves at once. From 6.0 on it checks
 * write-storage and fine-location: it forwards directly when both are granted, and otherwise
 * requests the missing ones under request code 0x64 and leaves the forwarding to
 * onRequestPermissionsResult. In every forwarding path the target becomes MigrationActivity on API
 * 29 when the external root directory exists and the stored migration state is below 10.
 */
package de.dortetia.synovia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.dortetia.synovia.display.MigrationActivity;
import de.dortetia.synovia.sailtimer.R;

import java.io.File;
import java.util.ArrayList;

import app.files.StoragePaths;
import app.settings.AppSettings;

/**
 * Launcher with no UI of its own. It settles runtime permissions, then forwards the incoming
 * launch to SynoVia, or to MigrationActivity, and finishes.
 */
public class SynoVia_start extends Activity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

	int android_version = android.os.Build.VERSION.SDK_INT;
        // Initialises StoragePaths, whose externalRootDir the migration checks read, only on API
        // 21 and up.
        if(android_version >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Initialize storage paths on Android 5.0+
            StoragePaths.initStoragePaths();
        }
	if (android_version < android.os.Build.VERSION_CODES.M) {
            // Action, data and extras are copied so SynoVia sees the same launch this activity
            // received.
            Intent intent = new Intent(this, SynoVia.class);
            Intent hostIntent = this.getIntent();

            String host_action = hostIntent.getAction();
            String host_dataString = hostIntent.getDataString();
            Bundle host_extras = hostIntent.getExtras();

            intent.setAction(host_action);
            // Data is copied only when present and extras only when the bundle is non-null, so
            // absent fields stay unset on the forwarded intent.
            if (host_dataString != null) {
                intent.setData(hostIntent.getData());
            }
            if (host_extras != null) {
                intent.putExtras(host_extras);
            }
            // Switching the class keeps the copied action, data and extras, so MigrationActivity
            // receives the same launch.
            if ((new File(StoragePaths.externalRootDir).exists()) && (AppSettings.getMigrationState(SynoVia.getAppContext()) < 10) && (android_version == 29)) {
                intent.setClass(this, de.dortetia.synovia.display.MigrationActivity.class);
                
            } 
            startActivity(intent);
            finish();
            return;
        }

        // external storage permission
        int grant_STORAGE = ContextCompat.checkSelfPermission(SynoVia_start.this, "android.permission.WRITE_EXTERNAL_STORAGE");

        // position permission
        int grant_LOCATION = ContextCompat.checkSelfPermission(SynoVia_start.this, "android.permission.ACCESS_FINE_LOCATION");

        // Stays true when nothing needs requesting, which lets the launch be forwarded right here.
        boolean req_permission = true;
        ArrayList<String> perm_ind = new ArrayList<>();
        if (grant_STORAGE != PackageManager.PERMISSION_GRANTED) {
            perm_ind.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        if (grant_LOCATION != PackageManager.PERMISSION_GRANTED) {
            perm_ind.add("android.permission.ACCESS_FINE_LOCATION");
        }
        String[] perms = new String[perm_ind.size()];
        if (perm_ind.size() != 0) {
            if ((grant_STORAGE != PackageManager.PERMISSION_GRANTED) || (grant_LOCATION != PackageManager.PERMISSION_GRANTED)) {
                // Asks only for the permissions not yet granted. If storage is granted but
                // location is not, the array holds just ACCESS_FINE_LOCATION and the result
                // arrives with one entry. The activity stays open until that callback finishes it.
                ActivityCompat.requestPermissions(SynoVia_start.this, perm_ind.toArray(perms), 0x64);
                req_permission = false;
            }
        }

        if (req_permission) {
            Intent intent = new Intent(this, SynoVia.class);
            Intent hostIntent = this.getIntent();

            String host_action = hostIntent.getAction();
            String host_dataString = hostIntent.getDataString();
            Bundle host_extras = hostIntent.getExtras();

            intent.setAction(host_action);
            if (host_dataString != null) {
                intent.setData(hostIntent.getData());
            }
            if (host_extras != null) {
                intent.putExtras(host_extras);
            }
            // The same copy-and-redirect as the pre-6.0 branch, used when no request was needed.
            if ((new File(StoragePaths.externalRootDir)).exists() && (AppSettings.getMigrationState(SynoVia.getAppContext()) < 10) && (android_version == 29)) {
                intent.setClass(this, MigrationActivity.class);
            }
            startActivity(intent);
            finish();
        }

    }

    /**
     * Any returned result ends this launcher with RESULT_OK.
     */
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        setResult(RESULT_OK,null);
        finish();
    }

    public void onDestroy() {
        super.onDestroy();
        // Sets RESULT_OK as it closes, the same result the other exit paths set.
        setResult(RESULT_OK,null);
    }

    /**
     * Only request code 0x64 is handled; other codes return without finishing.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int iResult_position = 1;
        int iResult_pos_background = 0;
        int iResult_storage = 1;

        String msg;
	
        switch (requestCode) {
            case 0x64:
                {

                    // Notes a storage or location refusal, for the message chosen below.
                    for (int i = 0; i < grantResults.length; i++) {
                        String tstString1 = permissions[i];
                        int tstInt = grantResults[i];

                        if ((permissions[i].equals("android.permission.WRITE_EXTERNAL_STORAGE")) && (grantResults[i] != PackageManager.PERMISSION_GRANTED)) {
                            iResult_storage = 0;
                        } else if ((permissions[i].equals("android.permission.ACCESS_FINE_LOCATION")) && (grantResults[i] != PackageManager.PERMISSION_GRANTED)) {
                            iResult_position = 0;
                        }
                        if ((permissions[i].equals("android.permission.ACCESS_BACKGROUND_LOCATION")) && (grantResults[i] == PackageManager.PERMISSION_GRANTED)) {
                            iResult_pos_background = 1;
                        }
                    }

                    // Forwards only when every entry is granted, for one, two or three requested
                    // permissions. Example: location alone requested and refused gives length 1
                    // with a denied entry, so the else branch runs. An empty result, as after a
                    // cancelled dialog, matches none of the cases and shows no toast.
                    if(((grantResults.length == 3) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) 
                       || ((grantResults.length == 2) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED))
                       || ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))) {
                        Intent intent = new Intent(this, SynoVia.class);
                        Intent hostIntent = this.getIntent();

                        String host_action = hostIntent.getAction();
                        String host_dataString = hostIntent.getDataString();
                        Bundle host_extras = hostIntent.getExtras();

                        intent.setAction(host_action);
                        if (host_dataString != null) {
                            intent.setData(hostIntent.getData());
                        }
                        if (host_extras != null) {
                            intent.putExtras(host_extras);
                        }
                       // This path also re-initialises StoragePaths before switching to
                       // MigrationActivity.
                       if ((new File(StoragePaths.externalRootDir).exists()) && (AppSettings.getMigrationState(SynoVia.getAppContext()) < 10) && (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.Q)) {
                            StoragePaths.initStoragePaths();
                            intent.setClass(this, de.dortetia.synovia.display.MigrationActivity.class);
                        }
                        startActivity(intent);
                    } else {
                        // A location refusal takes precedence: if both were refused, only the
                        // position message is shown.
                        if (iResult_position == 0) {
                            msg = this.getResources().getString(R.string.permission_position);
                            Toast.makeText(SynoVia_start.this, msg, Toast.LENGTH_LONG).show();
                        } else if (iResult_storage == 0) {
                            msg = this.getResources().getString(R.string.permission_write);
                            Toast.makeText(SynoVia_start.this, msg, Toast.LENGTH_LONG).show();
                        }
                        setResult(RESULT_OK,null);
                    }
                }
                break;
            default:
                return;
        }
        // Reached for code 0x64 whether or not permission was given, so the launcher closes once
        // the dialog is answered.
        finish();
    }

    public void onRestart() {
        super.onRestart();
    }

    public void onStop() {
        super.onStop();
    }
}
