package de.dortetia.synovia.sailtimer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.SynoVia_App;

import java.util.ArrayList;
import java.util.List;

import synovia.services.LocaleContextFactory;

/**
 * Entry activity that makes sure storage and fine-location permissions are granted before handing
 * the launch intent on to SynoVia. It then removes itself so the user returns past it.
 */
public class SynoVia_sailtimer extends Activity {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        boolean okToProceed = true;
        // Check to see if we have permission for write access, which has to be requested from the user at runtime
        // from Marshmallow (API level 23) onwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On the first launch below API 23 neither check runs, and okToProceed stays true.
            int hasExternalStoragePermission = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int hasCoarseLocationPermission = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
            List<String> permissions = new ArrayList<>();

            if (hasExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (hasCoarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (permissions.size() != 0) {
                okToProceed = false;
                // The request code 100 must match the case in onRequestPermissionsResult, or
                // the answer is never handled and this activity stays open.
                requestPermissions(permissions.toArray(new String[permissions.size()]), 100);
            }
        }
        // When a request was sent, nothing is started here; the forward happens in
        // onRequestPermissionsResult.
        if (okToProceed) {
            // We have permission, so move on... -- Fake the current intent by passing on any data.
            Intent intent = new Intent(this, SynoVia.class);
            Intent fromIntent = getIntent();

            String fromIntentAction = fromIntent.getAction();
            String fromIntentData = fromIntent.getDataString();
            Bundle bundle = fromIntent.getExtras();

            // The action is copied even when null; data and extras only when present, so the
            // started SynoVia sees the same launch request as this activity.
            intent.setAction(fromIntentAction);
            if (fromIntentData != null) {
                intent.setData(fromIntent.getData());
            }
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            startActivity(intent);
            // Get rid of this class' activity on the stack
            finish();
        }
    }

    @Override
    public void attachBaseContext (Context base)
    {
        // The base context is wrapped before super so every resource lookup in this activity uses
        // the app's chosen language.
        base = LocaleContextFactory.createLocalizedContext(SynoVia_App.getLanguage(), base);
        super.attachBaseContext(base);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
        case 100: {
            // Check to see if we got the requested permissions.
            boolean go = false;
            // Proceeds only if every returned result is granted, for one or two requested
            // permissions. An empty array, as after a cancelled dialog, counts as denied.
            if (grantResults.length == 2 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                go = true;
            } else if (grantResults.length == 1 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                go = true;
            }

            if (go) {
                // Yes, carry on...
                Intent intent = new Intent(this, SynoVia.class);
                Intent fromIntent = getIntent();

                String fromIntentAction = fromIntent.getAction();
                String fromIntentData = fromIntent.getDataString();
                Bundle bundle = fromIntent.getExtras();

                intent.setAction(fromIntentAction);
                if (fromIntentData != null) {
                    intent.setData(fromIntent.getData());
                }
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                startActivity(intent);

            } else {
                // no permission - bail out.
                Toast.makeText(this, R.string.permission_write, Toast.LENGTH_LONG).show();
                // Denial still finishes the activity, so the app closes after the toast.
                setResult(RESULT_OK, null);
            }

            finish();
        }
        }
    }
}
