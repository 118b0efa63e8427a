/*
 * Shows an AlertDialog containing the select_datetime_picker_view layout, with a title and cancel
 * and confirm buttons. Each call builds a new dialog and keeps the builder in a public field.
 */
package com.bellebex.main.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;

import com.bellebex.main.R;

public class TimePickerHelper {
	public Context context;
	public LayoutInflater inflater;
	public AlertDialog.Builder dialogBuilder;

	public TimePickerHelper(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void dismiss() {

	}

	public void showTimePickerDialog() {
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle("选择时间");
		dialogBuilder.setView(inflater.inflate(
				R.layout.select_datetime_picker_view, null));

		dialogBuilder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {

					// Both button listeners are empty, so either button only closes the dialog and
					// the picked value is not read.
					@Override
					public void onClick(DialogInterface arg0, int arg1) {

					}
				});
		dialogBuilder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}

				});
		// show the alert dialog
		dialogBuilder.show();
	}
}
