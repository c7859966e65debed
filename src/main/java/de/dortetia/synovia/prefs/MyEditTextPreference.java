/*
 * Edit-text preference that shows its current value in a TextView placed in a custom widget
 * layout. setValue keeps the text in a field, so a value set before the view exists still appears
 * when onBindView finds the TextView.
 */
package de.dortetia.synovia.prefs;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import de.dortetia.synovia.sailtimer.R;

public class MyEditTextPreference extends EditTextPreference 
{
	public String value;
	public TextView widgetView;
	
	public MyEditTextPreference(final Context context) 
	{
		// The one-argument form passes a null attribute set and defStyle 0 to the three-argument
		// constructor.
		this(context, null, 0);
	}

	public MyEditTextPreference(final Context context, final AttributeSet attrs) 
	{
		super(context, attrs);
		setWidgetLayoutResource(R.layout.preference_widget_mypreference);
	}

	public MyEditTextPreference(final Context context, final AttributeSet attrs, final int defStyle) 
	{
		super(context, attrs, defStyle);
		setWidgetLayoutResource(R.layout.preference_widget_mypreference);
	}
	
	public void setValue(String data) 
	{
		this.value = data;
		// Before the widget is bound, only the field changes: no change listener is asked and no
		// refresh happens. After binding, a listener that rejects the value stops the refresh, but
		// the text is already shown.
		if(widgetView != null) 
		{
			widgetView.setText(data);
			if(!callChangeListener(data))
				return;
			notifyChanged();
		}
	}
	
	@Override
	public void onBindView(View view) 
	{
		super.onBindView(view);
		
		widgetView = (TextView) view.findViewById(R.id.mypreference_widget);
		if(widgetView != null) 
			widgetView.setText(value);
	}
}
