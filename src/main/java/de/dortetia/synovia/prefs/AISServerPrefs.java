/*
 * Lets the user enter a host, a port and a connection type, either for the AIS feed or for the
 * gpsd position source, depending on the boolean "AIS" extra of the starting intent. onCreate
 * fills the fields from the stored values of the chosen target and then adds OK and Cancel buttons
 * at runtime. OK writes the fields back and finishes with RESULT_OK. Cancel finishes without
 * writing anything. AIS values live in the private "gpsgate_prefs" file. gpsd values are read
 * through default preferences and GPSPrefs, and written through the StringPrefSaver and
 * IntPrefSaver helpers.
 */
package de.dortetia.synovia.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import de.dortetia.synovia.SynoVia_App;
import de.dortetia.synovia.sailtimer.R;

import synovia.services.LocaleContextFactory;
import app.ui.IntPrefSaver;
import app.ui.StringPrefSaver;

/**
 * This class is used to input the server adress and port number
 */
public class AISServerPrefs extends Activity {
	EditText hostEdit;
	EditText portEdit;
    RadioButton tcpButton;
    RadioButton udpButton;
    RadioButton signalKButton;
   /**
    * Opened in onCreate; the AIS branches of the OK handler write through it.
    */
   SharedPreferences prefs;
	
	 @Override
	 public void attachBaseContext(Context context) {
		 String language = SynoVia_App.getLanguage();
		 // Wraps the context only when the app language differs from the current locale's language
		 // code.
		 context = (language.equals(context.getResources().getConfiguration().locale.getLanguage())) ? context : LocaleContextFactory.createLocalizedContext(language, context);	
		 super.attachBaseContext(context);
	}	
	 
     
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);		 
		 setContentView(R.layout.dialog_aisserver);

		 Intent intent = getIntent();
		 // A missing extra reads as false, so the screen edits the gpsd settings unless the caller
		 // sets AIS to true.
		 final boolean isAis = intent.getBooleanExtra("AIS", false);
		 setTitle(isAis?R.string.aisserver_prefs:R.string.gps_gpsd);
		 hostEdit = (EditText) findViewById(R.id.host_edit);
		 portEdit = (EditText) findViewById(R.id.port_edit);
    	 tcpButton = (RadioButton) findViewById(R.id.radioTCP);
    	 udpButton = (RadioButton) findViewById(R.id.radioUDP);
    	 signalKButton = (RadioButton) findViewById(R.id.radioSignalK);
	    
		 prefs = getApplicationContext().getSharedPreferences("gpsgate_prefs", Context.MODE_PRIVATE);

		 if(isAis) {
    	 hostEdit.setText(prefs.getString("aishost", ""));
    	 // The port defaults to 2947 when aisport was never stored.
    	 portEdit.setText(Integer.toString(prefs.getInt("aisport", 2947)));
    	 tcpButton.setChecked(!prefs.getBoolean("useudp",false));
    	 udpButton.setChecked(prefs.getBoolean("useudp",false));
    	 // For AIS the only stored choice is the useudp flag, so SignalK is hidden and exactly one
    	 // of TCP or UDP starts checked.
    	 signalKButton.setVisibility(View.GONE);
		 } else {
	    	 hostEdit.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("gpsd_host", ""));
	    	 portEdit.setText(Integer.toString(GPSPrefs.getGpsdPort(getApplicationContext())));
	    	 // Codes follow the mapping in the OK handler: 0 TCP, 1 UDP, 2 SignalK. A stored value
	    	 // outside these leaves all three buttons unchecked.
	    	 tcpButton.setChecked(GPSPrefs.getGpsdUseConnection(getApplicationContext())==0);
	    	 udpButton.setChecked(GPSPrefs.getGpsdUseConnection(getApplicationContext())==1);
	    	 signalKButton.setChecked(GPSPrefs.getGpsdUseConnection(getApplicationContext())==2);			 
		 }
    
		 LinearLayout layout = (LinearLayout) findViewById(R.id.dialogbutton);
	     Button okButton = new Button(this);	     

    	 okButton.setText(R.string.ok);
	     okButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
			String sta = hostEdit.getText().toString();
			
			if(isAis){
				prefs.edit().putString("aishost", sta).apply();
			} else {
				StringPrefSaver.save(getApplicationContext(),"gpsd_host", sta);
			}
			// If the port text is not an int (empty, letters, or beyond int range), the AIS port
			// falls back to 30175.
			int ip=30175;
			try{
				ip = Integer.parseInt(portEdit.getText().toString());
	    	 }catch(NumberFormatException io){}
			if(isAis){
				prefs.edit().putInt("aisport", ip).apply();
			} else {
				// For gpsd the raw port text is stored as a string, so the parse above only
				// affects the AIS branch.
				StringPrefSaver.save(getApplicationContext(),"gpsd_port", portEdit.getText().toString());
			}	
			if(isAis){
				prefs.edit().putBoolean("useudp", udpButton.isChecked()).apply();
			} else {
				 // 0=TCP, 1=UDP, 2=SignalK
		    	 int gpstyp=0;
		    	 if(udpButton.isChecked())gpstyp=1;
		    	 // Tested after UDP, so a checked SignalK yields 2. With neither button checked
		    	 // the code stays 0 (TCP).
		    	 if(signalKButton.isChecked())gpstyp=2;
		    	 IntPrefSaver.save(getApplicationContext(),"gpsd_use_connection", gpstyp);
			}			
			// Hands the starting intent back, so the caller can still read its AIS extra.
			setResult(RESULT_OK, getIntent());
			finish();
		  }		
	        });
	        layout.addView(okButton);
	        Button cancel = new Button(this);
	        cancel.setText(R.string.cancel);
	        cancel.setOnClickListener(new View.OnClickListener() {			
	          @Override
	          public void onClick(View v) {
	            finish();
	          }
	        });
	        layout.addView(cancel);
	 }
}
