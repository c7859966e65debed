/*
 * Click handler for the wind type dialog. It maps the checked radio button among five options to a
 * wind type from 0 to 4 and stores it in the map fragment's static field. It then saves the value
 * in settings, copies it into the weather data's refresh count and closes the dialog.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.settings.AppSettings;
import de.dortetia.synovia.display.MapFragmentBase;
import weather.WeatherData;

public class MapTypeSelectListener implements android.view.View.OnClickListener {
	private final RadioGroup group;
	private final RadioButton option0;
	private final RadioButton option1;
	private final RadioButton option2;
	private final RadioButton option3;
	private final RadioButton option4;
	private final Dialog dialog;

	public MapTypeSelectListener(MapFragmentBase mapFragment, RadioGroup group, RadioButton option0, RadioButton option1, RadioButton option2, RadioButton option3, RadioButton option4, Dialog dialog) {
		this.group = group;
		this.option0 = option0;
		this.option1 = option1;
		this.option2 = option2;
		this.option3 = option3;
		this.option4 = option4;
		this.dialog = dialog;
	}

	public void onClick(View v) {
		// If no option is checked, getCheckedRadioButtonId gives -1, so the previous wind type
		// stays and is saved again.
		int selected = group.getCheckedRadioButtonId();
		if (selected == option0.getId()) {
			MapFragmentBase.windType = 0;
		}
		if (selected == option1.getId()) {
			MapFragmentBase.windType = 1;
		}
		if (selected == option2.getId()) {
			MapFragmentBase.windType = 2;
		}
		if (selected == option3.getId()) {
			MapFragmentBase.windType = 3;
		}
		if (selected == option4.getId()) {
			MapFragmentBase.windType = 4;
		}
		AppSettings.setWindType(MapFragmentBase.hostActivity, MapFragmentBase.windType);
		// The weather refresh count is set to the same number as the wind type.
		WeatherData.refreshCount = MapFragmentBase.windType;
		dialog.dismiss();
	}
}
