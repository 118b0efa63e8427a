/*
 * AlertDialog that shows the idcard_popview layout with a grid of two cells, each backed by an
 * empty string handed to IdCardGridAdapter.
 */
package com.bellebex.main.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.GridView;

import com.bellebex.main.R;
import com.bellebex.main.adapter.IdCardGridAdapter;

import java.util.ArrayList;
import java.util.List;

public class IdCardDialog extends AlertDialog {
	private GridView gridView;
	private List<String> items;
	public CheckBox checkBox;

	public IdCardDialog(Context context, int theme) {
		super(context, theme);
		
	}

	public IdCardDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content is set in onCreate, so the grid exists only after the dialog is first shown.
		setContentView(R.layout.idcard_popview);
		gridView = (GridView) findViewById(R.id.idcard_popview_gridView);
		items = new ArrayList<String>();
		// The length of the list fixes the cell count; the strings themselves are empty.
		for (int i = 0; i < 2; i++) {
			items.add("");
		}
		IdCardGridAdapter adapter = new IdCardGridAdapter(getContext(), items);
		gridView.setAdapter(adapter);
	}
	
}
