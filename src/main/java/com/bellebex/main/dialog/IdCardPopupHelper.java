/*
 * Builds and shows the same two-cell id card grid as IdCardDialog, but through AlertDialog.Builder
 * with the dialog style instead of a subclass.
 */
package com.bellebex.main.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.GridView;

import com.bellebex.main.R;
import com.bellebex.main.adapter.IdCardGridAdapter;

import java.util.ArrayList;
import java.util.List;

public class IdCardPopupHelper{
	private Context context;
	private List<String> items;
	public IdCardPopupHelper(Context context){
		this.context=context;
	}
	/**
	 * The Builder constructor that takes a theme needs API level 11, hence the lint suppression.
	 */
	@SuppressLint("NewApi")
	public void showIdCardPopup(Context context) {
		// The dialog is built with the context passed to this method, not the one stored by the
		// constructor. Each call creates and shows a new dialog and replaces items.
		AlertDialog.Builder builder=new AlertDialog.Builder(context, R.style.dialog);
		View buttoview = (View)View.inflate(context, R.layout.idcard_popview,null);
		GridView gridView = (GridView) buttoview.findViewById(R.id.idcard_popview_gridView);
		items = new ArrayList<String>();
		for (int i = 0; i < 2; i++) {
			items.add("");
		}
		IdCardGridAdapter adapter = new IdCardGridAdapter(context, items);
		gridView.setAdapter(adapter);
		builder.setView(buttoview);
		AlertDialog alertDialog= builder.create();
		alertDialog.show();	
	}
	
}
