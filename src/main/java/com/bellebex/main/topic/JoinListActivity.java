/*
 * Displays a read-only list of join records passed in through the launching Intent, using the same
 * comment-list screen and row layout as the invest list. onCreate sets the layout, initView
 * prepares the title bar, and initData reads the list and attaches an adapter. The adapter's
 * getView fills each row with a round avatar, a formatted creation time, and a name and detail
 * picked by identity type. The adapter uses the joinDatas field directly, so that field has to be
 * set before the adapter is attached.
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
import com.bellebex.main.dataobject.CAPJoinData;
import com.bellebex.main.dataobject.CIBusinessIdentityData;
import com.bellebex.main.dataobject.CISocialIdentityData;
import com.bellebex.main.picture.CircleTransform;
import com.bellebex.main.util.DisplayUtils;
import com.squareup.picasso.Picasso;
import com.weimi.viewlib.photoview.CircleImage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class JoinListActivity extends BaseActivity {

	private Picasso picasso;
	/**
	 * Assigned once from the Intent extra in initData; every adapter call reads it.
	 */
	private ArrayList<CAPJoinData> joinDatas;
	
	private TextView mTitle;
	private ListView listView;
	private View mBack;
	private TextView mQueding;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		picasso = Picasso.with(this);
		
		setContentView(R.layout.activity_comment_list);

		// The order matters: the views initView looks up exist only after setContentView, and
		// initData needs the listView that initView assigns.
		initView();

		initData();
	}

	private void initData() {
		// The caller must supply an ArrayList under "join_list". Without it this field is null,
		// and the list's first getCount call throws.
		joinDatas = (ArrayList<CAPJoinData>) getIntent().getSerializableExtra("join_list");
		listView.setAdapter(new JoinListAdapter());
	}
	
	private class JoinListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return joinDatas.size();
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
			CAPJoinData data = joinDatas.get(position);
			
			// Only a new row inflates the layout; a recycled row keeps its views, and they are
			// refilled below.
			if (convertView == null)
				convertView = View.inflate(JoinListActivity.this, R.layout.view_comment, null);
			
			CircleImage userIcon = (CircleImage) convertView.findViewById(R.id.comment_view_user_icon);
			
			TextView userName = (TextView) convertView.findViewById(R.id.comment_view_user_name);
			
			TextView userDetail = (TextView) convertView.findViewById(R.id.comment_view_user_detail);
			
			TextView commentTime = (TextView) convertView.findViewById(R.id.comment_view_comment_time);
			
			TextView commentContent = (TextView) convertView.findViewById(R.id.comment_view_comment_content);
			
			String urlSmall = data.getIdentityData().getBigphotorespathsmall();
			// The avatar loads in the background from the small photo URL, cropped to a circle
			// whose size is 35 dp in pixels.
			picasso.load(urlSmall)
			.transform(new CircleTransform(DisplayUtils.dpToPx(JoinListActivity.this, 35.0F))).into(userIcon);
			
			// The value is treated as milliseconds since the epoch and formatted in the default
			// time zone, so 60000 becomes 1970-01-01 00:01 under UTC.
			commentTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(data.getCreatetimelong())));
			
			// A SOCIAL type means the object must be a CISocialIdentityData and a BUSINESS type a
			// CIBusinessIdentityData; any other pairing makes the cast throw ClassCastException.
			switch (data.getIdentityData().getIdentitytype()) {
			case SOCIAL:	{
				CISocialIdentityData identityData = (CISocialIdentityData) data.getIdentityData();
				userName.setText(identityData.getNickname());
				userDetail.setText(identityData.getSlogan());
			}	break;
			case BUSINESS:	{
				CIBusinessIdentityData identityData = (CIBusinessIdentityData) data.getIdentityData();
				userName.setText(identityData.getName());
				userDetail.setText(identityData.getCompanyposition());
			}	break;
			default:
				break;
			}

			return convertView;
		}
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.listView);
		
		mQueding = (TextView) findViewById(R.id.table_layout_publish);
		// The publish button in the shared title bar is hidden on this display-only screen.
		mQueding.setVisibility(View.GONE);
		
		mTitle = (TextView) findViewById(R.id.table_layout_title);
		mTitle.setText("全部加入");
		
		mBack = findViewById(R.id.table_layout_cancel);
		// Tapping back finishes this activity.
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
