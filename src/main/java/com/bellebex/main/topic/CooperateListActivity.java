/*
 * Shows the full list of cooperation entries passed in through the Intent. Unlike the comment and
 * answer lists, it uses the plain Picasso.with singleton and takes each avatar location straight
 * from the entry's identity data. onCreate sets the layout, initView configures the header, and
 * initData reads the list and attaches CooperateListAdapter, which renders each entry into a
 * view_comment row.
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
import com.bellebex.main.dataobject.CAPCooperateData;
import com.bellebex.main.dataobject.CIBusinessIdentityData;
import com.bellebex.main.dataobject.CISocialIdentityData;
import com.bellebex.main.picture.CircleTransform;
import com.bellebex.main.util.DisplayUtils;
import com.squareup.picasso.Picasso;
import com.weimi.viewlib.photoview.CircleImage;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/*
 * 全部合作列表展示页
 * */
public class CooperateListActivity extends BaseActivity {

	private ListView listView;
	private View mBack;
	private TextView mQueding;
	private TextView mTitle;

	private ArrayList<CAPCooperateData> commentList;
	private Picasso picasso;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		picasso = Picasso.with(this);

		// The layout must be set before initView looks up views, and listView must be found before
		// initData sets the adapter.
		setContentView(R.layout.activity_comment_list);
		initView();
		initData();
	}

	private void initData() {
		// Requires an ArrayList of CAPCooperateData under "cooperate_list"; commentList holds
		// cooperate entries despite its name, and it stays null if the extra is absent.
		Serializable temp = getIntent().getSerializableExtra("cooperate_list");
		commentList = (ArrayList<CAPCooperateData>) temp;
		listView.setAdapter(new CooperateListAdapter());
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.listView);

		mQueding = (TextView) findViewById(R.id.table_layout_publish);
		mQueding.setVisibility(View.GONE);
		mTitle =(TextView)findViewById(R.id.table_layout_title);
		mTitle.setText("全部合作");
		mBack = findViewById(R.id.table_layout_cancel);
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	private class CooperateListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return commentList.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup viewGroup) {
			CAPCooperateData commentData=commentList.get(i);
			View commentView;
			// A recycled convertView is reused instead of inflating view_comment again; the child
			// views are still looked up anew for every position.
			if (convertView != null) {
				commentView=convertView;
			}else{
				commentView=View.inflate(CooperateListActivity.this,R.layout.view_comment,null);
			}
			CircleImage usericon = (CircleImage)commentView.findViewById(R.id.comment_view_user_icon);
			TextView userName =(TextView)commentView.findViewById(R.id.comment_view_user_name);
			TextView userTitle =(TextView)commentView.findViewById(R.id.comment_view_user_detail);
			TextView commentTime =(TextView)commentView.findViewById(R.id.comment_view_comment_time);
			TextView content =(TextView)commentView.findViewById(R.id.comment_view_comment_content);


			// The path comes from getBigphotorespathsmall on the identity data, so each entry must
			// carry identity data; Picasso resolves whatever scheme that string uses.
			String userImagePath=commentData.getIdentityData().getBigphotorespathsmall();

			picasso.load(userImagePath)
					.transform(new CircleTransform(DisplayUtils.dpToPx(CooperateListActivity.this, 35.0F)))
					.into(usericon);

			commentTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(commentData.getCreatetimelong())));
			// SOCIAL maps nickname and slogan, and BUSINESS maps name and company position, into
			// the two header lines; identity types outside these two set neither line.
			switch (commentData.getIdentityData().getIdentitytype()){
				case SOCIAL:
					CISocialIdentityData CiSocialIdentityData = (CISocialIdentityData) commentData.getIdentityData();
					userName.setText(CiSocialIdentityData.getNickname());
					userTitle.setText(CiSocialIdentityData.getSlogan());
					break;
				case BUSINESS:
					CIBusinessIdentityData CiBusinessIdentityData = (CIBusinessIdentityData) commentData.getIdentityData();
					userName.setText(CiBusinessIdentityData.getName());
					userTitle.setText(CiBusinessIdentityData.getCompanyposition());
					break;
			}
			return commentView;
		}
	}
}
