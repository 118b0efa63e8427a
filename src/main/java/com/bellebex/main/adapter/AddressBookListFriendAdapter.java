package com.bellebex.main.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.main.R;
import com.bellebex.main.picture.CircleTransform;
import com.bellebex.main.util.DisplayUtils;
import com.couchbase.lite.Database;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import info.calraro.modules.CouchbaseManager;
import info.calraro.modules.PicassoAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class AddressBookListFriendAdapter extends BaseAdapter implements View.OnClickListener{

	private static String TAG = "AddressBookListFriendAdapter";

	private LayoutInflater inflater;
	private Context context;
	private ArrayList<HashMap<String, Object>> data;
	private Database database;
	private Picasso picasso;
	private ClickListener listener;

	/**
	 * Receives the clicked number2 view from onClick; the adapter passes no position with it.
	 */
	public interface ClickListener {
		public void  click(View scrore);
	}


	/**
	 * listener must be non-null, because onClick calls it without a check.
	 */
	public AddressBookListFriendAdapter(Context context, ArrayList<HashMap<String, Object>> data,ClickListener listener) {
		this.context = context;
		this.data = data;
		inflater = LayoutInflater.from(context);
		this.listener = listener;
		database = CouchbaseManager.getInstance(this.context).getAllHello();
		picasso = PicassoAgent.getInstance(this.context, database).getPicasso();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2)
	{
		ViewHolder holder = null;
		if (convertView == null) {
			// 装载布局组装适配器
			convertView = inflater.inflate(R.layout.address_book_listview_item, null);
			holder = new ViewHolder();
			// 设置控件集合
			holder.icon = (ImageView) convertView.findViewById(R.id.address_book_litview_item_icon);
			holder.name = (TextView) convertView.findViewById(R.id.address_book_litview_item_name);
			holder.message2 = (TextView) convertView.findViewById(R.id.address_book_litview_item_message2);
			holder.number = (TextView) convertView.findViewById(R.id.address_book_litview_item_number);
			holder.number2 = (TextView) convertView.findViewById(R.id.address_book_litview_item_number2);
			holder.news = (TextView) convertView.findViewById(R.id.address_book_litview_item_news);
			convertView.setTag(holder);
		}else {
			
			Log.d(TAG, "convertView != null");

			holder = (ViewHolder) convertView.getTag();
		}

			if (data != null && !data.isEmpty()) {
				Log.d(TAG + "===", data.get(position).toString());

				try {
					// Prefers the user_identity_docid document's photo when it exists locally,
					// else uses the friendid document. A missing key throws inside the try, so the
					// row keeps its previous icon.
					if (database.getExistingDocument(data.get(position).get("user_identity_docid").toString()) != null) {
						// Drawn as an 80dp circle with no memory caching, so each bind loads the
						// attachment again.
						picasso.load("cbl_att://" + data.get(position).get("user_identity_docid").toString() + "/bigphoto_s.jpg")
						.transform(new CircleTransform(DisplayUtils.dpToPx(context, 80.0F)))
						.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(holder.icon);
					} else {
						picasso.load("cbl_att://" + data.get(position).get("friendid").toString() + "/bigphoto_s.jpg")
						.transform(new CircleTransform(DisplayUtils.dpToPx(context, 80.0F)))
						.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(holder.icon);
					}
				} catch (Exception e) {
					Log.i(TAG, "加载头像出错~");
				}

				// Concatenation shows a missing field as the text "null".
				holder.name.setText("" + data.get(position).get("name"));

				holder.message2.setText("" + data.get(position).get("message"));
				holder.number.setText("" + data.get(position).get("meetingnum"));
				convertView.setTag(holder);
			}

		// These run on every bind, outside the data check, so each recycled row is reset to hide
		// number2 and show news.
		holder.number2.setVisibility(View.GONE);
		holder.news.setVisibility(View.VISIBLE);
		// The adapter handles the click itself and hands the view to listener, so one shared
		// listener serves all rows.
		holder.number2.setOnClickListener(this);

		return convertView;
	}

	// 得到item的id
	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	// 这个item代表单条数据
	@Override
	public Object getItem(int arg0) {
		return data.get(arg0);
	}


	// 返回数据集合的大小
	@Override
	public int getCount() {
		return data.size();
	}


	/**
	 * Caches a row's child views once per inflated row through setTag.
	 */
	static class ViewHolder {
		// 存放控件
		public TextView name;
		public TextView number;
		public TextView news;
		public TextView message2;
		public TextView number2;
		public ImageView icon;

	}

	@Override
	public void onClick(View v) {
		listener.click(v);
	}


}
