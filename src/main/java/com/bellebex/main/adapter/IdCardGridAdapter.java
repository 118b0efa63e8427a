/*
 * Supplies grid cells for a list of card names, inflating idcard_popview_gridview_item and caching
 * its check box, icon and text views in a ViewHolder. getView inflates or reuses a cell and
 * attaches a check-change listener. It sets no text from cardNames, so cells show the layout's own
 * content. Count and items come directly from cardNames, which must be non-null.
 */
package com.bellebex.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.main.R;

import java.util.List;

public class IdCardGridAdapter extends BaseAdapter {
	
	private Context context;
	private List<String> cardNames;
	private LayoutInflater inflater;//可以根据布局文件实例化View
	
	public IdCardGridAdapter(Context context, List<String> cardNames) {
		super();
		this.context = context;
		this.cardNames = cardNames;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return cardNames.size();
	}

	@Override
	public Object getItem(int position) {
		return cardNames.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;	
		// Views are looked up only when a cell is first inflated; recycled cells bring their
		// holder in the tag.
		if (convertView == null) {
			//装载布局组装适配器
			convertView = inflater.inflate(R.layout.idcard_popview_gridview_item,null);
			holder = new ViewHolder();
			//设置控件集合
			holder.icon = (ImageView)convertView.findViewById(R.id.idcard_popview_gridview_item_icon);
			holder.checkBox = (CheckBox)convertView.findViewById(R.id.idcard_popview_gridview_item_checkBox);
			holder.cardName = (TextView)convertView.findViewById(R.id.idcard_popview_gridview_item_cardname);
			holder.userName = (TextView)convertView.findViewById(R.id.idcard_popview_gridview_item_username);
			holder.userMessage = (TextView)convertView.findViewById(R.id.idcard_popview_gridview_item_usermessage);
			holder.message = (TextView)convertView.findViewById(R.id.idcard_popview_gridview_item_message);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Set on every bind, so a recycled cell drops whatever listener its earlier position had.
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});
		
		return convertView;
	}
	
	/**
	 * As a non-static inner class, each holder keeps a reference to its enclosing adapter.
	 */
	public class ViewHolder{
		//存放控件
		public CheckBox checkBox;
		public TextView cardName;
		public TextView userName;
		public TextView userMessage;
		public TextView message;
		public ImageView icon;

	}
}
