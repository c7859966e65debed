/*
 * Builds a settings screen at runtime from routing parameters passed in the intent. "PROFILE"
 * gives the category title, and "PARAMS" gives a serialized list of RoutingParam. Each "number"
 * parameter becomes a text field that accepts digits and a decimal point, and each "boolean"
 * becomes a checkbox. Every preference is keyed and titled by the parameter name.
 */
package de.dortetia.synovia.prefs;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

import de.dortetia.synovia.sailtimer.R;

import java.util.ArrayList;

import app.settings.RoutingParam;

public class RoutingParameterDialog extends PreferenceActivity 
{
    public String profile = "";
    public ArrayList<RoutingParam> params;
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setTitle(R.string.routing_title);

        params = new ArrayList<RoutingParam>();
        
        // If reading the extras fails, the error is only printed and params stays the empty list
        // created above.
        try
        {
	        Intent intent = getIntent();        
	        
	        if(intent.hasExtra("PROFILE"))
	        	profile = intent.getStringExtra("PROFILE");        

	        if(intent.hasExtra("PARAMS"))
	        {
	        	Bundle bundle = intent.getExtras();
	        	params = (ArrayList<RoutingParam>)bundle.getSerializable("PARAMS");
	        }
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        
        if(params != null)
        {
        	for(RoutingParam p: params)
        		p.toString();
        }
        
		final PreferenceScreen rootScreen = getPreferenceManager().createPreferenceScreen(this);

		try 
		{
			getResources();
		}
		catch(Exception e) 
		{
			e.printStackTrace();
			setPreferenceScreen(null);
			return;
		}
		
		PreferenceCategory cat = new PreferenceCategory(this);
		// An empty profile falls back to the routing_title text as the category title.
		if(profile.length() > 0)        
			cat.setTitle(profile);
        else
        	cat.setTitle(R.string.routing_title);

		rootScreen.addPreference(cat);

        if(params != null)
        {
        	for(RoutingParam p: params)
        	{
        		Preference pref = null;
        		
        		if(p.type.equals("number"))
        		{
        			EditTextPreference prefText = new EditTextPreference(this);
        			prefText.setDialogTitle(p.name);
        			prefText.setKey(p.name);
        			prefText.setTitle(p.name);
        			prefText.setSummary(p.text);
        	        prefText.setText(p.value);
        	        EditText et = prefText.getEditText();
        	        // Unsigned decimal input: "2.5" can be typed, but a minus sign cannot.
        	        et.setKeyListener(DigitsKeyListener.getInstance(false, true));
        			
        			pref = prefText;
        		}
        		else if(p.type.equals("boolean"))
        		{
        			CheckBoxPreference prefBox = new CheckBoxPreference(this);

        			prefBox.setKey(p.name);
        			prefBox.setTitle(p.name);
        			prefBox.setSummary(p.text);
        			
        			boolean enabled = false;
        			// Only "1" or "true" turns the box on; any other value, "yes" for example,
        			// leaves it off.
        			if(p.value.equals("1"))
        				enabled = true;
        			else if(p.value.equals("true"))
        				enabled = true;
        			
        			// As a default value it only applies when nothing is stored yet under the
        			// parameter's key.
        			prefBox.setDefaultValue(enabled);
        			
        			pref = prefBox;
        		}        		
        		else
        		{
        			// parameters of any other type, lists included, get no preference
        			continue;
        		}
        		
        		cat.addPreference(pref);
        	}
        }
        
		setPreferenceScreen(rootScreen);		

	}	
}
