/*
 * Builds a file dialog from the file_dialog layout. It has a name field prefilled with the given
 * file name, group and favorite radio buttons, a mail checkbox and two spinners. OK reports the
 * field text and the state of every control to the callback, and Cancel calls onCancel. The name
 * field is also kept in a static field, which the OK handler reads back when clicked.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import de.dortetia.synovia.sailtimer.R;

import java.util.ArrayList;

public class FileDialogFactory {

	/**
	 * Holds the name field of the most recently built dialog; each call overwrites it, so after
	 * two dialogs are built, OK on the first reports the second one's text.
	 */
	public static EditText inputField;

	/**
	 * Receives the user's choices; one of the two methods runs per button press.
	 */
	public interface FileDialogCallback {
		void onConfirm(String fileName, boolean withGroup, boolean withFav, boolean sendMail, int mailChoice, int formatChoice);

		void onCancel();
	}

	public static AlertDialog createFileDialog(Activity activity, String title, String hint,
											   boolean withGroup, String fileName,
											   ArrayList<String> mailChoices,
											   final FileDialogCallback callback, String path, String extension,
											   final int withFavorites, final int index) {
		final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		final View layout = inflater.inflate(R.layout.file_dialog, null);
		EditText editText = layout.findViewById(R.id.input);
		editText.setText(fileName);
		FileDialogFactory.inputField = editText;
		final CheckBox mailCheck = layout.findViewById(R.id.send_mail);
		final RadioButton rButtonWithGroup = layout.findViewById(R.id.rbwithgrp);
		final RadioButton rButtonWithFav = layout.findViewById(R.id.rbwithfav);
		// When hidden, both radio buttons still report their checked state to the callback.
		if (!withGroup) {
			rButtonWithGroup.setVisibility(View.GONE);
			rButtonWithFav.setVisibility(View.GONE);
		}
		final Spinner sendTo = layout.findViewById(R.id.send_to);
		final Spinner format = layout.findViewById(R.id.format_to);
		// The mailChoices list fills the format spinner; sendTo gets no adapter here.
		ArrayAdapter formatAdapter = new ArrayAdapter<String>(activity, R.layout.spinner_row_text, mailChoices);
		format.setAdapter(formatAdapter);
		// withFavorites sets the initial format position; e.g. 1 preselects the second entry of
		// mailChoices.
		format.setSelection(withFavorites);
		builder.setView(layout);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				callback.onConfirm(inputField.getText().toString(), rButtonWithGroup.isChecked(), rButtonWithFav.isChecked(), mailCheck.isChecked(), sendTo.getSelectedItemPosition(), format.getSelectedItemPosition());
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				callback.onCancel();
			}
		});
		// The dialog is returned unshown; the caller must show it.
		return builder.create();
	}
}
