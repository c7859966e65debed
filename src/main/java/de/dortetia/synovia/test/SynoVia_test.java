/*
 * Gates the start of SynoVia on the storage-write and fine-location permissions. On API 23 and
 * later onCreate requests only those not yet granted, under request code 100, and waits; otherwise
 * it forwards the launch intent's action, data and extras to SynoVia at once.
 * onRequestPermissionsResult forwards the same way when every requested permission was granted,
 * shows a toast when not, and finishes this activity in every case.
 */
package de.dortetia.synovia.test;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.sailtimer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Test entry activity: same permission gate as the main launcher, then forwards the launch intent
 * to SynoVia.
 */
public class SynoVia_test extends Activity {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Stays true below API 23, where permissions are granted at install, so the forwarding
        // below runs straight away.
        boolean okToProceed = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Runtime permissions need API Level 23.
            int hasExternalStoragePermission = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int hasCoarseLocationPermission = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
            List<String> permissions = new ArrayList<>();

            if (hasExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (hasCoarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            // The request holds only the missing permissions, so the result array has one or two
            // entries; with storage granted and location missing it has one.
            if (permissions.size() != 0) {
                okToProceed = false;
                requestPermissions(permissions.toArray(new String[permissions.size()]), 100);
            }
        }
        // When a request was made, this activity stays open with nothing started until
        // onRequestPermissionsResult runs.
        if (okToProceed) {
            // We have permission, so start SynoVia...
            Intent i = new Intent(this, SynoVia.class);
            Intent fromIntent = getIntent();

            String fromIntentAction = fromIntent.getAction();
            String fromIntentData = fromIntent.getDataString();
            Bundle bundle = fromIntent.getExtras();

            // The action is copied even when null; data and extras only when present, so SynoVia
            // sees the same launch request.
            i.setAction(fromIntentAction);
            if (fromIntentData != null) {
                i.setData(fromIntent.getData());
            }
            if (bundle != null) {
                i.putExtras(bundle);
            }

            startActivity(i);
            // Get rid of this class' activity on the stack
            finish();
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Check to see if we got the requested permissions.
        Intent i = new Intent(this, SynoVia.class);
        // The SynoVia intent is built before the switch but used only when case 100 finds the
        // permissions granted.
        switch (requestCode) {
            case 100: {
                boolean go = false;
                // Length 2 needs both grants and length 1 covers a single missing permission; an
                // empty array or any denial leaves go false and ends in the toast.
                if (grantResults.length == 2 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    go = true;
                } else if (grantResults.length == 1 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    go = true;
                }

                if (go) {
                    Intent fromIntent = getIntent();

                    String fromIntentAction = fromIntent.getAction();
                    String fromIntentData = fromIntent.getDataString();
                    Bundle bundle = fromIntent.getExtras();

                    i.setAction(fromIntentAction);
                    if (fromIntentData != null) {
                        i.setData(fromIntent.getData());
                    }
                    if (bundle != null) {
                        i.putExtras(bundle);
                    }

                    startActivity(i);

                } else {
                    // no permission - bail out.
                    Toast.makeText(this, R.string.permission_write, Toast.LENGTH_LONG).show();
                    setResult(RESULT_OK, null);
                }

                finish();
                // Without the break, control would fall into default, setting the result and
                // calling finish a second time.
                break;
            }

            // Any other request code ends the activity without starting SynoVia.
            default:
                setResult(RESULT_OK, null);
                finish();
        }

    }

}
