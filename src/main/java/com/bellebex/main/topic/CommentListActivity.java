/*
 * Lists all comments handed over by the previous screen. onCreate gets the shared Couchbase
 * database, asks PicassoAgent for a Picasso tied to it and sets the list layout. It then runs
 * initView for the header and initData to pull the comment list out of the Intent and set the
 * adapter. CommentListAdapter builds each view_comment row from commentList by position, drawing
 * the avatar as a circle through that Picasso and filling in author, time and text.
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
import com.bellebex.main.dataobject.CASocialCommentData;
import com.bellebex.main.dataobject.CIBusinessIdentityData;
import com.bellebex.main.dataobject.CISocialIdentityData;
import com.bellebex.main.picture.CircleTransform;
import com.bellebex.main.util.DisplayUtils;
import com.couchbase.lite.Database;
import com.squareup.picasso.Picasso;
import com.weimi.viewlib.photoview.CircleImage;

import info.calraro.modules.CouchbaseManager;
import info.calraro.modules.PicassoAgent;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/*
 *全部评论列表
 * */
public class CommentListActivity extends BaseActivity {

	private static final String TAG = "CommentListActivity";
	private ListView listView;
	private View mBack;
	private TextView mQueding;
	private TextView mTitle;

	private Database allDatabase;
	private ArrayList<CASocialCommentData> commentList;
	private Picasso picasso;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//获取数据库
		allDatabase = CouchbaseManager.getInstance(this).getAllHello();

		picasso = PicassoAgent.getInstance(getApplication(),allDatabase).getPicasso();

		// setContentView comes first so initView can find views, and initView runs before initData
		// because initData sets the adapter on listView.
		setContentView(R.layout.activity_comment_list);
		initView();
		initData();
	}

	private void initData() {
		// Expects an ArrayList of CASocialCommentData under "comment_list"; the unchecked cast
		// accepts any Serializable, and if the extra is missing, commentList is still null when
		// the list asks getCount.
		Serializable temp = getIntent().getSerializableExtra("comment_list");
		commentList = (ArrayList<CASocialCommentData>) temp;
		listView.setAdapter(new CommentListAdapter());
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.listView);

		mQueding = (TextView) findViewById(R.id.table_layout_publish);
		mQueding.setVisibility(View.GONE);
		mTitle =(TextView)findViewById(R.id.table_layout_title);
		mTitle.setText("全部评论");
		mBack = findViewById(R.id.table_layout_cancel);
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	private class CommentListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// The row count equals the number of comments; getItem and getItemId below return
			// placeholders, so rows are identified only by position in getView.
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
			CASocialCommentData commentData=commentList.get(i);
			View commentView;
			if (convertView != null) {
				commentView=convertView;
			}else{
				commentView=View.inflate(CommentListActivity.this,R.layout.view_comment,null);
			}
			CircleImage usericon = (CircleImage)commentView.findViewById(R.id.comment_view_user_icon);
			TextView userName =(TextView)commentView.findViewById(R.id.comment_view_user_name);
			TextView userTitle =(TextView)commentView.findViewById(R.id.comment_view_user_detail);
			TextView commentTime =(TextView)commentView.findViewById(R.id.comment_view_comment_time);
			TextView content =(TextView)commentView.findViewById(R.id.comment_view_comment_content);

			String userImagePath="cbl_att://"+commentData.getAction_docid()+"/bigphoto_s.jpg";

			picasso.load(userImagePath)
					.transform(new CircleTransform(DisplayUtils.dpToPx(CommentListActivity.this, 35.0F)))
					.into(usericon);

			// createtimelong is treated as epoch milliseconds and printed with minute precision in
			// the device's default time zone.
			commentTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(commentData.getCreatetimelong())));
			content.setText(commentData.getText());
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
