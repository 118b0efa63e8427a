/*
 * Shows the list of reports passed in through the starting intent, one row per report, reusing the
 * comment list screen and the comment row layout. onCreate builds the views, then reads the
 * serialized list and attaches ReportListAdapter to the ListView. Each row shows an avatar, a
 * name, a detail line and a formatted time. Which fields fill the name and detail lines depends on
 * the identity type. The title bar shows a fixed title, hides its publish button, and its back
 * control closes the screen.
 */
package com.bellebex.main.topic;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bellebex.main.R;
import com.bellebex.main.base.BaseActivity;
import com.bellebex.main.dataobject.CAPReportData;
import com.bellebex.main.dataobject.CIBusinessIdentityData;
import com.bellebex.main.dataobject.CISocialIdentityData;
import com.bellebex.main.picture.CircleTransform;
import com.bellebex.main.util.DisplayUtils;
import com.squareup.picasso.Picasso;
import com.weimi.viewlib.photoview.CircleImage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ReportListActivity extends BaseActivity {

	private ListView listView;
	/**
	 * Filled from the "report_list" intent extra in initData; getCount and getView read it
	 * directly, so the intent must carry that extra before the list is drawn.
	 */
	private ArrayList<CAPReportData> reportDatas;
	private Picasso picasso;

	private TextView mTitle;
	private TextView mQueding;
	private View mBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.picasso = Picasso.with(this);
		setContentView(R.layout.activity_comment_list);
		// initView must run first: initData hands the adapter to listView, which only initView
		// looks up.
		initView();
		initData();
	}

	private void initData() {
		reportDatas = (ArrayList<CAPReportData>) getIntent()
				.getSerializableExtra("report_list");

		listView.setAdapter(new ReportListAdapter());
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.listView);
		mQueding = (TextView) findViewById(R.id.table_layout_publish);
		// The shared title bar's publish button is hidden here; only the back control is wired,
		// and it finishes this activity.
		mQueding.setVisibility(View.GONE);
		mTitle = (TextView) findViewById(R.id.table_layout_title);
		mTitle.setText("全部报道");
		mBack = findViewById(R.id.table_layout_cancel);
		mBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ReportListActivity.this.finish();
			}
		});
	}

	private class ReportListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return reportDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CAPReportData data = reportDatas.get(position);

			// A recycled row keeps its inflated layout, but the child views are still looked up on
			// every call because no holder is stored.
			if (convertView == null)
				convertView = View.inflate(ReportListActivity.this,
						R.layout.view_comment, null);
			CircleImage iv_user_icon = (CircleImage) convertView
					.findViewById(R.id.comment_view_user_icon);
			TextView tv_user_name = (TextView) convertView
					.findViewById(R.id.comment_view_user_name);
			TextView tv_user_detail = (TextView) convertView
					.findViewById(R.id.comment_view_user_detail);
			TextView comment_view_comment_time = (TextView) convertView
					.findViewById(R.id.comment_view_comment_time);
			TextView comment_view_comment_content = (TextView) convertView
					.findViewById(R.id.comment_view_comment_content);

			// The avatar is loaded asynchronously into the row's icon through a CircleTransform
			// built with 35dp converted to pixels for the screen's density.
			String url = data.getIdentityData().getBigphotorespathsmall();
			picasso.load(url)
					.transform(new CircleTransform(DisplayUtils.dpToPx(ReportListActivity.this, 35F)))
					.into(iv_user_icon);

			// The pattern gives year-month-day and 24-hour hours:minutes, taken from the
			// millisecond timestamp in the device's default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			comment_view_comment_time.setText(sdf.format(new Date(data
					.getCreatetimelong())));

			// The identity type decides which subclass the identity is cast to. Business
			// identities show their name and company position, social ones their nickname and
			// slogan, and any other type sets neither text.
			switch (data.getIdentityData().getIdentitytype()) {
			case BUSINESS:
				CIBusinessIdentityData business = (CIBusinessIdentityData) data
						.getIdentityData();
				tv_user_name.setText(business.getName());
				tv_user_detail.setText(business.getCompanyposition());
				break;
			case SOCIAL:
				CISocialIdentityData social = (CISocialIdentityData) data
						.getIdentityData();
				tv_user_name.setText(social.getNickname());
				tv_user_detail.setText(social.getSlogan());
				break;
			default:
				break;
			}
			return convertView;
		}
	}
}
