/*
 * Builds the display preference screen from the display_prefs XML resource and attaches click
 * handlers that open further activities, color pickers or inline dialogs. Most dialogs read their
 * starting values through AppSettings. On OK they write each value into default shared
 * preferences, using a separate editor committed through EditorCompat. In the boat dialogs each
 * field is checked on its own: a value outside its allowed range is simply not stored, and a parse
 * failure skips every write of that dialog. onActivityResult receives file-picker results and
 * either imports a chosen preferences XML or stores a chosen picture path.
 */
package de.dortetia.synovia.prefs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.DirDialog;
import de.dortetia.synovia.sailtimer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import app.track.LaylineCalculator;
import app.ui.ColorPickerDialog;
import app.settings.AppSettings;
import app.settings.EditorCompat;
import app.geo.IntHolder;

public class DisplayPrefs extends PreferenceActivity{
	
	
	 @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Only codes 112 and 106 are handled; any other request code, or any result other than
			// RESULT_OK, changes nothing.
			switch (requestCode) {
			case 112: // preferences file chosen for import
				if (resultCode==RESULT_OK) {							
					// The picker returns its choice in the RESULT_PATH extra. Code 112 is the one
					// the load_prefs handler below uses for its request.
					String path=data.getExtras().getString("RESULT_PATH");			
					GPSPrefs.importPrefsXml(SynoVia.getAppContext(),path);
					Toast.makeText(SynoVia.getAppContext(), "Import Prefs", Toast.LENGTH_LONG).show();					
				}
			break;					
			case 106: // picture path chosen
				 if (resultCode==RESULT_OK) {
						String path=data.getExtras().getString("RESULT_PATH");
						// Passing the path through File normalizes the string, for example
						// dropping a trailing separator, before it is stored as picturepath.
						File test = new File(path);
						path = test.getPath();
						AppSettings.setString(getApplicationContext(), "picturepath",path);
				 }
				break;	
			}		
	}   	
    
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.display_prefs);
        this.findPreference("color_track_prefs").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() { 
        	//open color picker

	        @Override
	        public boolean onPreferenceClick(Preference preference) { 
	        	// The picker opens on the current track color. Only a selection writes
	        	// trackcolor2; cancelling leaves the stored color as it was.
	        	int color = AppSettings.getTrackColor(getApplicationContext());
	        	
	        	int text=R.string.trackcolor_list_title;
	        	ColorPickerDialog cp = new ColorPickerDialog();
	        	cp.createDialog(DisplayPrefs.this, color, text, new ColorPickerDialog.ColorPickListener(){
				
				@Override
				public void onColorSelected(int id) {	
					SharedPreferences.Editor cprefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
					cprefs.putInt("trackcolor2", id);
					EditorCompat.applyEditor(cprefs);
				}
				@Override
				public void onCancel() {
				}
	        	}).show(); 
	        	return true; 
	        } 
	    }); 
        this.findPreference("picture_prefs").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() { 
	        @Override
	        public boolean onPreferenceClick(Preference preference) { 
	        	startActivity(new Intent(SynoVia.getAppContext(), TrackPicturePrefs.class));
	        	return true; 
	        } 
	    });        
        this.findPreference("color_route_prefs").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() { 
	        @Override
	        public boolean onPreferenceClick(Preference preference) { 
	        	// Same flow as the track color, but it starts from the route color and writes
	        	// routecolor2.
	        	int color = AppSettings.getRouteColor(getApplicationContext());
	        	
	        	int text=R.string.routecolor_list_title;
	        	ColorPickerDialog cp4 = new ColorPickerDialog();
	        	cp4.createDialog(DisplayPrefs.this, color, text, new ColorPickerDialog.ColorPickListener(){
				
				@Override
				public void onColorSelected(int id) {	
					SharedPreferences.Editor cprefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
					cprefs.putInt("routecolor2", id);					
					EditorCompat.applyEditor(cprefs);
				}
				@Override
				public void onCancel() {
				}
	        	}).show(); 
	
	        	return true; 
	        	} 
	        });
       this.findPreference("ais_prefs").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() { 
	        @Override
	        public boolean onPreferenceClick(Preference preference) { 
	        	startActivity(new Intent(SynoVia.getAppContext(), AISPrefs.class));
	        	return true; 
	        } 
	    });        
        
       this.findPreference("save_prefs").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() { 
	        @Override
	        public boolean onPreferenceClick(Preference preference) { 
      		  GPSPrefs.exportPrefs(SynoVia.getAppContext());
      		  Toast.makeText(SynoVia.getAppContext(), "Export Prefs", Toast.LENGTH_LONG).show();  	        	
	        	return true; 
	        } 
	    });               
       
       this.findPreference("load_prefs").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() { 
	        @Override
	        public boolean onPreferenceClick(Preference preference) { 
	        	  // pick an xml file to import the preferences from
	        	  Intent intent = new Intent(DisplayPrefs.this,DirDialog.class);
	              // Splitting on spaces turns the format list into a filter array, here the single
	              // entry xml; a space-separated list gives one entry per format.
	              String supported_formats="xml";
	              intent.putExtra("FORMAT_FILTER", supported_formats.split(" "));
	              intent.putExtra("START_PATH", AppSettings.getImportDir(SynoVia.getAppContext()));
	              intent.putExtra("CAN_SELECT_DIR", false);
	              intent.putExtra("CAN_SELECT_FILE", true);
	              // Started from the parent activity with request code 112, the code that
	              // onActivityResult treats as a preferences import.
	              getParent().startActivityForResult(intent,112);
	        	return true; 
	        } 
	    });               
       
       // The views are fields of this listener so that the seek bar, radio group and OK callbacks
       // created below share the same instances. Each click rebinds them to a freshly inflated
       // layout.
       this.findPreference("distancering_prefs").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	TextView textLift;
        	TextView textSink;
        	SeekBar sbSize;
        	SeekBar sbDist;
        	CheckBox showRingCheck;
        	RadioGroup rgroup;
        	// A mutable holder instead of a local int, because the anonymous listeners below must
        	// change it and see each other's changes.
        	IntHolder unit; //0=meters, 1=feet      
        	
	 	        @Override
	 	        public boolean onPreferenceClick(Preference preference) { 
	 	        	LayoutInflater factory = LayoutInflater.from(SynoVia.getAppContext());
	 	        	View dialogView = factory.inflate(R.layout.dialog_distance_ring, null);
	 	        	AlertDialog.Builder builder = new AlertDialog.Builder(DisplayPrefs.this);
	 	        	builder.setTitle(DisplayPrefs.this.getResources().getText(R.string.distancering_title));
	 	        	builder.setView(dialogView);
	 	        	builder.create();
	 	            showRingCheck = (CheckBox)dialogView.findViewById(R.id.checkUse);
	 	        	showRingCheck.setChecked(AppSettings.isShowDistanceRing(DisplayPrefs.this));
	 	        	textLift = (TextView)dialogView.findViewById(R.id.textLift);
	 	        	sbSize = (SeekBar) dialogView.findViewById(R.id.seekBarSize);
	 	        	sbSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress,
								boolean fromUser) {
							// Progress p is shown as p+1, so progress 0 displays 1; the OK handler
							// stores the same p+1.
							textLift.setText(""+((progress*1)+1));
							
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
	        	});
	 	        	// Inverse of the label mapping: a stored size of 3 sets progress 2. The
	 	        	// listener is attached first so that this call can update the label.
	 	        	sbSize.setProgress(AppSettings.getDistanceRingSize(DisplayPrefs.this)-1);
	 	        	unit=new IntHolder(AppSettings.getDistanceRingUnit(DisplayPrefs.this));
	 	        	
	 	        	textSink = (TextView)dialogView.findViewById(R.id.textSink);
	 	        	sbDist = (SeekBar) dialogView.findViewById(R.id.seekBarDist);
	 	        	sbDist.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress,
								boolean fromUser) {
							// Distance is 50 plus 50 per step: progress 5 shows 300, followed by m
							// when the held unit is 0 and ft otherwise.
							textSink.setText((50+progress*50)+" "+((unit.value==0)?"m":"ft"));
							
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
	        	});
	 	        	// Integer division maps a stored distance back to a step. 300 gives 5, and 320
	 	        	// also gives 5, which would be saved as 300 on OK.
	 	        	sbDist.setProgress((AppSettings.getDistanceRingDistance(DisplayPrefs.this)-50)/50);
	 	        	
	 	        	//DECIDE BETWEEN FEET AND METER
	 	        	rgroup = (RadioGroup) dialogView.findViewById(R.id.radioGroupDistance);
	 	        	((RadioButton)rgroup.getChildAt(unit.value)).setChecked(true);					
	 	        	// The stored unit was used above as a child index of the group, so meters must
	 	        	// be the first radio button and feet the second. A new selection relabels the
	 	        	// distance with that button's own text and updates the holder, so later seek
	 	        	// bar moves use the new unit.
	 	        	rgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
		 	        		@Override
		 	        		public void onCheckedChanged(RadioGroup group, int checkedId) {
		 	        			String txt = "";
		 	        			// The distance is recomputed from the current step rather than
		 	        			// parsed back from the label.
		 	        			int dist = 50+sbDist.getProgress()*50;	 	        			
		 	        			switch (checkedId){
		 	        			case R.id.radioButtonFeet:
		 	        				txt = (String)((RadioButton)group.findViewById(checkedId)).getText();
		 	        				textSink.setText(dist+" "+txt);
		 	        				unit.value=1;
		 	        				break;
		 	        			case R.id.radioButtonMeter:
		 	        				txt = (String)((RadioButton)group.findViewById(checkedId)).getText();
		 	        				textSink.setText(dist+" "+txt);		 	        				
		 	        				unit.value=0;
		 	        				break;
		 	        			}
		 	        		}//end onCheckedChanged    	
	 	           });

	 	         builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
	 	        	  // Each value gets its own editor and apply call. The four writes are
	 	        	  // independent, and none of them is range-checked here.
	 	        	  boolean showDistanceRing=showRingCheck.isChecked();
	 	        	  
	 	        	  SharedPreferences.Editor cprefs3 = PreferenceManager.getDefaultSharedPreferences(DisplayPrefs.this).edit();
	 	        	  cprefs3.putBoolean("showdistancering", showDistanceRing);
	 	        	  EditorCompat.applyEditor(cprefs3); 
	 	        	  
	 	        	  int ringsize= sbSize.getProgress();
	 	     	      SharedPreferences.Editor cprefs5 = PreferenceManager.getDefaultSharedPreferences(DisplayPrefs.this).edit();
	 	     	      // Stored as progress plus one, matching the label, so the saved size is at
	 	     	      // least 1.
	 	     	      cprefs5.putInt("distanceringsize", ringsize+1);
	 	     	      EditorCompat.applyEditor(cprefs5);	 	     	      
	 	     	      
	 	    		  int ringdistance = 50+sbDist.getProgress()*50;
		 	     	  SharedPreferences.Editor cprefs7 = PreferenceManager.getDefaultSharedPreferences(DisplayPrefs.this).edit();
		 	     	  cprefs7.putInt("distanceringdistance", ringdistance);
		 	     	  EditorCompat.applyEditor(cprefs7);	 	     	      
		 	     	  
					  // The unit comes from the checked button, not from the holder. Any id other
					  // than feet, including no selection (-1), stores 0 for meters.
					  int sel=rgroup.getCheckedRadioButtonId();
					  int value;
					  switch (sel) {
					  case R.id.radioButtonFeet:
						    value=1;
							break;
					  default:
						    value=0;	        
					  }
					  	SharedPreferences.Editor cprefs6 = PreferenceManager.getDefaultSharedPreferences(DisplayPrefs.this).edit();
		 	     	    cprefs6.putInt("distanceringunit", value);
		 	     	    EditorCompat.applyEditor(cprefs6);	 	     	      
		 	     	    dialog.cancel();
				}
				});
	 	         
	 	        builder.show();		
	 	        	return true; 
	 	        } 
 	    });        
       
       // The fields carry the views and the saveok flag into the dialog callbacks; saveok is
       // reused for two successive checkbox values.
       this.findPreference("boat_prefs").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	EditText etDir;
        	EditText etSpeed;
        	EditText polarFile;
        	boolean saveok;
        	CheckBox usePolarCheck;
        	CheckBox genPolarCheck;
        	
	 	        @Override
	 	        public boolean onPreferenceClick(Preference preference) { 
	 	        	LayoutInflater factory = LayoutInflater.from(DisplayPrefs.this);
	 	        	View dialogView = factory.inflate(R.layout.dialog_boatpref, null);
	 	        	AlertDialog.Builder builder = new AlertDialog.Builder(DisplayPrefs.this);
	 	        	builder.setTitle(R.string.boatsetting);
	 	        	builder.setView(dialogView);
	 	        	builder.create();
					etDir = (EditText)dialogView.findViewById(R.id.dir_edit);
					etSpeed = (EditText)dialogView.findViewById(R.id.speed_edit);
					usePolarCheck = (CheckBox)dialogView.findViewById(R.id.usePolar);
					genPolarCheck = (CheckBox)dialogView.findViewById(R.id.genPolar);
					polarFile = (EditText)dialogView.findViewById(R.id.polar_edit);
					
	 	        	etDir.setText(""+AppSettings.getBoatBestAngle(DisplayPrefs.this));	
	 	        	etSpeed.setText(""+AppSettings.getBoatBestSpeed(DisplayPrefs.this));		 	        	
	 	        	polarFile.setText(AppSettings.getPolarFile(DisplayPrefs.this));
	 	        	usePolarCheck.setChecked(AppSettings.isUsePolarData(DisplayPrefs.this));
	 	        	genPolarCheck.setChecked(AppSettings.isGenPolarData(DisplayPrefs.this));
	 	         builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	 				@Override
	 				public void onClick(DialogInterface dialog, int which) {
	 					   try{
	 						   	// Both numbers are parsed before any write, so a non-numeric angle
	 						   	// or speed throws and skips every write below, including the
	 						   	// checkboxes and the polar file.
	 						   	float bestangle=Float.parseFloat(etDir.getText().toString().trim());
	 						   	float bestspeed=Float.parseFloat(etSpeed.getText().toString().trim());	 		 	        	  

	 				    	  // Bounds are exclusive: an angle of 45 is stored, while 20 or 89 is
	 				    	  // dropped and the other fields are still saved.
	 				    	  if(bestangle>20 && bestangle < 89){
	 				    	  SharedPreferences.Editor cprefs3 = PreferenceManager.getDefaultSharedPreferences(DisplayPrefs.this).edit();
	 				    	    cprefs3.putFloat("boatbestangle", bestangle);
	 				    	    EditorCompat.applyEditor(cprefs3);	 	     	      
	 				    	  }
	 				    	  // A speed of exactly 1 or less is not stored; 1.5 is.
	 				    	  if(bestspeed>1){
	 				    	  SharedPreferences.Editor cprefs4 = PreferenceManager.getDefaultSharedPreferences(DisplayPrefs.this).edit();
	 				    	  cprefs4.putFloat("boatbestspeed", bestspeed);
	 				    	  EditorCompat.applyEditor(cprefs4);	 	     	      
	 				    	  }
	 				    	  if(usePolarCheck.isChecked())
	 				    		  saveok = true;
	 				    	 else
	 				    		 saveok = false;
	 		 	        	  SharedPreferences.Editor cprefs5 = PreferenceManager.getDefaultSharedPreferences(DisplayPrefs.this).edit();
		 		 	    	  cprefs5.putBoolean("usepolardata", saveok);
		 		 	    	  EditorCompat.applyEditor(cprefs5);	 	     	      
	 		 	        	
	 		 	        	if(genPolarCheck.isChecked())
	 		 	        		saveok=true;
	 		 	        	else
	 		 	        		saveok=false;
	 		 	        	  SharedPreferences.Editor cprefs6 = PreferenceManager.getDefaultSharedPreferences(DisplayPrefs.this).edit();
			 		 	      cprefs6.putBoolean("genpolardata", saveok);
			 		 	      EditorCompat.applyEditor(cprefs6);	 	     	      
			 		 	      
	 	    		       
	 	    		       
			 		 	      SharedPreferences.Editor cprefs7 = PreferenceManager.getDefaultSharedPreferences(DisplayPrefs.this).edit();
				 		 	  // This editor is applied directly rather than through EditorCompat,
				 		 	  // and the path text is stored without any check, empty text
				 		 	  // included.
				 		 	  cprefs7.putString("polarfile", polarFile.getText().toString()).apply();
			 		 	      // Called last, after every write of this handler.
			 		 	      LaylineCalculator.loadSettings();
	 						   
	 					   }catch(NumberFormatException e){
	 					      
	 					   }			
	 		  		}
	 			});  
	 			// Cancel discards the edits, since nothing is written while the dialog is open.
	 			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	 				@Override
	 				public void onClick(DialogInterface dialog, int which) {
	 					dialog.cancel();			
	 		  		}
	 		  	}); 
	 	        builder.show();		
	 	        	return true; 
	 	        	}
 	    });	    
       
       this.findPreference("boat_messureprefs").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	EditText lengthEdit;
        	EditText widthEdit;
        	EditText heightEdit;
        	EditText draftEdit;
        	
        	
	 	        @Override
	 	        public boolean onPreferenceClick(Preference preference) { 
	 	        	LayoutInflater factory = LayoutInflater.from(DisplayPrefs.this);
	 	        	View dialogView = factory.inflate(R.layout.dialog_boatmessure, null);
	 	        	AlertDialog.Builder builder = new AlertDialog.Builder(DisplayPrefs.this);
	 	        	builder.setTitle(R.string.boatsetting);
	 	        	builder.setView(dialogView);
	 	            builder.create();
					lengthEdit = (EditText)dialogView.findViewById(R.id.length_edit);
					widthEdit = (EditText)dialogView.findViewById(R.id.width_edit);
					heightEdit = (EditText)dialogView.findViewById(R.id.height_edit);
					draftEdit = (EditText)dialogView.findViewById(R.id.draft_edit);

	 	        	// Fields show the stored floats as text. An empty or non-numeric field on OK
	 	        	// aborts all four writes.
	 	        	lengthEdit.setText(""+AppSettings.getBoatLength(DisplayPrefs.this));	
	 	        	widthEdit.setText(""+AppSettings.getBoatWidth(DisplayPrefs.this));		 	        	
	 	        	heightEdit.setText(""+AppSettings.getBoatHeight(DisplayPrefs.this));	
	 	        	draftEdit.setText(""+AppSettings.getBoatDraft(DisplayPrefs.this));		 		 	        	

	 	         builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	 				@Override
	 				public void onClick(DialogInterface dialog, int which) {
	 					   try{
	 						   	float length=Float.parseFloat(lengthEdit.getText().toString().trim());
	 						   	float width=Float.parseFloat(widthEdit.getText().toString().trim());	 		 	        	  
	 				    	    float height=Float.parseFloat(heightEdit.getText().toString().trim());	
	 				    	    float draft=Float.parseFloat(draftEdit.getText().toString().trim());
	 				    	  // Length and width are stored only when length exceeds width. Length
	 				    	  // 10 with width 3.5 saves both; width 12 with length 10 saves
	 				    	  // neither.
	 				    	  if(length>width && length > 1){
	 				    	  SharedPreferences.Editor cprefs3 = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext()).edit();
	 				    	    cprefs3.putFloat("boat_length", length);
	 				    	    EditorCompat.applyEditor(cprefs3);	 	     	      
	 				    	  }
	 				    	  if(length>width && width > 1){
	 				    	  SharedPreferences.Editor cprefs4 = PreferenceManager.getDefaultSharedPreferences(DisplayPrefs.this).edit();
	 				    	  cprefs4.putFloat("boat_width", width);
	 				    	  EditorCompat.applyEditor(cprefs4);	 	     	      
	 				    	  }
	 				    	  // Height must exceed 0.5 and draft 0.1. Each is checked on its own,
	 				    	  // so a bad height does not block the draft.
	 				    	  if(height >0.5){
	 				    	  SharedPreferences.Editor cprefs5 = PreferenceManager.getDefaultSharedPreferences(DisplayPrefs.this).edit();
	 		 		 	      cprefs5.putFloat("boat_height", height);
	 		 	     	      EditorCompat.applyEditor(cprefs5);	 	     	      
	 				    	  }
	 				    	  if(draft >0.1f){
		    					  SharedPreferences.Editor cprefs6 = PreferenceManager.getDefaultSharedPreferences(DisplayPrefs.this).edit();
				 		 	      cprefs6.putFloat("boat_draft", draft);
				 		 	      EditorCompat.applyEditor(cprefs6);	 	     	      			 		 	
	 				    	  }
	 				    	  
						   
	 					   }catch(NumberFormatException e){
	 					      
	 					   }			
	 		  		}
	 			});  
	 			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	 				@Override
	 				public void onClick(DialogInterface dialog, int which) {
	 					dialog.cancel();			
	 		  		}
	 		  	}); 
	 	          
	 	        builder.show();		
	 	        	return true; 
	 	        } 
	    });	        
       
       this.findPreference("calculatespeed").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() { 
	        @Override
	        public boolean onPreferenceClick(Preference preference) { 
	        	startActivity(new Intent(SynoVia.getAppContext(), SpeedPrefs.class));
	        	return true; 
	        } 
	    }); 
	    
       ListPreference profileView = (ListPreference) findPreference("profileview_list");
       // Runs only while the active GPS source has useWind off. The list is then rebuilt from the
       // resource arrays.
       if(!SynoVia.getActiveGpsSource().useWind){
    	   // Copies the labels and values from the resource arrays into CharSequence arrays sized
    	   // by the labels, so the values array needs at least as many items.
    	   ArrayList<String> entryValuesTmp=new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.entryvalues_list_profileview)));
    	   ArrayList<String> entriesTmp=new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.entries_list_profileview)));
    	   CharSequence[] lentries=new CharSequence[entriesTmp.size()];
    	   CharSequence[] lentriesv=new CharSequence[entriesTmp.size()];
    	   for(int i=0;i<entriesTmp.size();i++){
    		   lentries[i]=entriesTmp.get(i);
    		   lentriesv[i]=entryValuesTmp.get(i);
    	   }
    	   profileView.setEntries(lentries);
    	   profileView.setEntryValues(lentriesv);
    	   // The stored position is used only when it indexes an existing value. For example,
    	   // position 7 with five values falls back to index 0.
    	   profileView.setValueIndex((AppSettings.getProfileViewPosition(DisplayPrefs.this)<entryValuesTmp.size())?AppSettings.getProfileViewPosition(DisplayPrefs.this):0);
       }
        
    }		
    
    
	@Override 
	public void onPause() {
		super.onPause();
	}	    

}
