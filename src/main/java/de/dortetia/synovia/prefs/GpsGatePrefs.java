/*
 * Edits the connection settings kept in the gpsgate_prefs store through a dialog-style layout
 * whose OK and Cancel buttons are built in code. onCreate fills the fields from the store, passing
 * the user name and password through PositionUploader.shiftCharsBack. OK writes every field back,
 * applying shiftCharsForward to those two, and finishes with RESULT_OK. Cancel finishes without
 * saving.
 */
package de.dortetia.synovia.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import synovia.services.LocaleContextFactory;
import app.track.PositionUploader;
import de.dortetia.synovia.SynoVia_App;
import de.dortetia.synovia.sailtimer.R;

public class GpsGatePrefs extends Activity {

    @Override
    public	void	attachBaseContext(Context newBase) {

        String  lang = SynoVia_App.getLanguage();

        // Wraps the base context in the app's language only when it differs from the current
        // locale's language.
        if	(!lang.equals(newBase.getResources().getConfiguration().locale.getLanguage()))
            newBase = LocaleContextFactory.createLocalizedContext(lang, newBase);

        super.attachBaseContext(newBase);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_gpsgate);

        setTitle(R.string.gpsgate_prefs);

        final EditText hostEdit = (EditText) findViewById(R.id.host_edit);
        final EditText portEdit = (EditText) findViewById(R.id.port_edit);
        final EditText nameEdit = (EditText) findViewById(R.id.name_edit);
        final EditText pwdEdit = (EditText) findViewById(R.id.pwd_edit);
        final EditText getUserEdit = (EditText) findViewById(R.id.getuser_edit);
        final EditText intervalEdit = (EditText) findViewById(R.id.interval_edit);
        final CheckBox allBuddies = (CheckBox) findViewById(R.id.allbuddies);

        final SharedPreferences prefs = getApplicationContext().getSharedPreferences("gpsgate_prefs", Context.MODE_PRIVATE);
        allBuddies.setChecked(prefs.getBoolean("get_all", false));
        hostEdit.setText(prefs.getString("host", ""));
        // 30175 and 15 are the defaults when nothing is stored; OK falls back to the same numbers
        // when the text does not parse.
        portEdit.setText(Integer.toString(prefs.getInt("port", 30175)));
        nameEdit.setText(PositionUploader.shiftCharsBack(prefs.getString("user_name", "")));
        pwdEdit.setText(PositionUploader.shiftCharsBack(prefs.getString("user_pwd", "")));
        getUserEdit.setText(prefs.getString("buddy", ""));
        intervalEdit.setText(Integer.toString(prefs.getInt("interval", 15)));

        LinearLayout layout = (LinearLayout) findViewById(R.id.dialogbutton);

        Button ok = new Button(this);
        ok.setText(R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String urlStr = hostEdit.getText().toString();
                prefs.edit().putString("host", urlStr).commit();
                // Unparseable or empty port text stores 30175 rather than keeping the old value.
                int port = 30175;
                try {
                    port = Integer.parseInt(portEdit.getText().toString());
                } catch (NumberFormatException e) {
                }
                prefs.edit().putInt("port", port).commit();
                String nameStr = nameEdit.getText().toString();
                // An empty name or password leaves the stored value untouched, so clearing the
                // field does not erase it.
                if (nameStr.length() > 0)
                    prefs.edit().putString("user_name", PositionUploader.shiftCharsForward(nameStr)).commit();
                String pwdStr = pwdEdit.getText().toString();
                if (pwdStr.length() > 0)
                    prefs.edit().putString("user_pwd", PositionUploader.shiftCharsForward(pwdStr)).commit();
                String userStr = getUserEdit.getText().toString();
                // Each field is committed in its own synchronous edit, in the order shown.
                prefs.edit().putString("buddy", userStr).commit();

                int interval = 15;
                try {
                    interval = Integer.parseInt(intervalEdit.getText().toString());
                } catch (NumberFormatException e) {
                }
                prefs.edit().putInt("interval", interval).commit();
                prefs.edit().putBoolean("get_all", allBuddies.isChecked()).commit();

                // Returns the launching intent as result data with RESULT_OK, so the caller can
                // tell a save from Cancel, which sets no result and leaves the default
                // RESULT_CANCELED.
                GpsGatePrefs.this.setResult(RESULT_OK, GpsGatePrefs.this.getIntent());
                finish();
                }
        });
        layout.addView(ok);

        Button cancel = new Button(this);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(cancel);
    }
}
