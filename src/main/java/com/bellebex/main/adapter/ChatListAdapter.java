/*
 * Supplies chat rows to a ListView from a list of maps, inflating chat_litview_item and caching
 * its child views in a ViewHolder. getView only inflates or reuses a row and looks up its views.
 * It sets no text or image, so each row shows the layout's own content whatever the map at that
 * position holds. Count and items come straight from data, which must be non-null.
 */
package com.bellebex.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.main.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatListAdapter extends BaseAdapter {

	private LayoutInflater inflater;//可以根据布局文件实例化View   
	private Context context;
	private ArrayList<HashMap<String, Object>> data;

	public ChatListAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
		this.context = context;
		this.data = data;
		inflater = LayoutInflater.from(context);
	}

	// 返回数据集合的大小
	@Override
	public int getCount() {
		return data.size();
	}

	// 这个item代表单条数据
	@Override
	public Object getItem(int arg0) {
		return data.get(arg0);
	}

	// 得到item的id
	@Override
	public long getItemId(int arg0) {
		// The id is the position itself.
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;	
		// A recycled row already carries its holder as the tag, so findViewById runs only once per
		// inflated row.
		if (convertView == null) {
			//装载布局组装适配器
			convertView = inflater.inflate(R.layout.chat_litview_item,null);
			holder = new ViewHolder();
			//设置控件集合
			holder.icon = (ImageView)convertView.findViewById(R.id.chat_litview_item_icon);
			holder.name = (TextView) convertView.findViewById(R.id.chat_litview_item_name);		
			holder.message = (TextView) convertView.findViewById(R.id.chat_litview_item_message);
			holder.message2 = (TextView) convertView.findViewById(R.id.chat_litview_item_message2);
			holder.time = (TextView) convertView.findViewById(R.id.chat_litview_item_time);
			holder.number = (TextView) convertView.findViewById(R.id.chat_litview_item_number);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		return convertView;
	}
	
	static class ViewHolder{
		//存放控件
		public TextView name;
		public TextView message;
		public TextView message2;
		public TextView time;
		public TextView number;
		public ImageView icon;

	}
	

}
