/*
 * Shows one activity card, named by the "cardId" intent extra, and lets the signed-in identity
 * like, favourite, enroll in, comment on or sponsor it. Loading runs through GetCardAT. It starts
 * at once when offline; when online it starts after the MyApp observer delivers
 * "FINISHED_GET_CARD_ACTION_MSG". Its result fills cardData, myselfIDData, cardIDData and
 * luckyNumStr, and only then do initView and setCardDetail run, in that order. Each user action
 * runs on a plain thread, and its callbacks post numbered messages to saveHandle, which updates
 * counters, icons and lists on the main thread. A second handler turns observer strings into
 * pull-monitor steps, which share MyApp.monitorPullActionFlag with the event-bus subscriber that
 * closes the loading dialog.
 */
package com.bellebex.main.topic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bellebex.main.Logger;
import com.bellebex.main.R;
import com.bellebex.main.action.ActionNumberStore;
import com.bellebex.main.action.IdentityStore;
import com.bellebex.main.base.BaseActivity;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.service.callback.StartCallbackAdapter;
import com.bellebex.main.card.impl.CardService;
import com.bellebex.main.service.cardaction.CardActionService;
import com.bellebex.main.d.identity.IdentityDoc;
import com.bellebex.main.docstore.LuckyDocApi;
import com.bellebex.main.data.business.UserSessionApi;
import com.bellebex.main.dataobject.CAAEnrollData;
import com.bellebex.main.dataobject.CAAFeeSupportData;
import com.bellebex.main.dataobject.CACommonActionData;
import com.bellebex.main.dataobject.CASocialCommentData;
import com.bellebex.main.dataobject.CASocialFavoriteData;
import com.bellebex.main.dataobject.CASocialLikeData;
import com.bellebex.main.dataobject.CCActivityCardData;
import com.bellebex.main.dataobject.CIBusinessIdentityData;
import com.bellebex.main.dataobject.CICommonIdentityData;
import com.bellebex.main.dataobject.CISocialIdentityData;
import com.bellebex.main.picture.CircleTransform;
import com.bellebex.main.util.DisplayUtils;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.weimi.viewlib.photoview.CircleImage;

import info.calraro.MyApp;
import info.calraro.hash.ChangeListener;
import info.calraro.hash.Subscribable;
import info.calraro.hash.TimeAgo;
import info.calraro.log.CoreLogWriter;
import info.calraro.modules.CouchbaseManager;
import info.calraro.modules.OttoBus;
import info.calraro.modules.PicassoAgent;
import info.calraro.service.database.events.MonPullActionLTEndEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as its own click listener for the buttons wired in initView, and as a ChangeListener
 * whose update method receives string messages from MyApp while registered.
 */
public class HuoDongActivityLQ extends BaseActivity implements View.OnClickListener, ChangeListener {
	private static final String TAG = "HuoDongActivityLQ";
	private MyApp myApp;
	private TextView tvActionBarTitle;
	private Bus eventBus;
	private LuckyDocApi iLuckyDoc;
	private UserSessionApi userDoc;
	private ImageView ivActionBarBack;
	private Database allDatabase;
	private Picasso picasso;
	/**
	 * Document id of the card shown; it is also the card id given to every action data object
	 * built on this screen.
	 */
	private String cardId;
	private CardService cardDoc;
	private CardActionService cardActionDoc;
	private IdentityDoc identityDoc;
	private TextView tvTime;
	private ImageView ivUserIcon;
	private TextView tvUserName;
	private TextView tvUserDetail;
	private TextView tvMeetingCount;
	private TextView tvActivityContent;
	private TextView tvActivityPosition;
	private TextView tvGotoAllFreeSupport;
	private TextView tvGotoAllEnroll;
	private TextView tvFreeSupportCount;
	private TextView tvEnrollCount;
	private TextView tvActivityTime;
	private TextView tvActivityTimeInRoll;
	private TextView tvActivityPositionInRoll;
	private TextView tvActivityCostInRoll;
	private TextView tvActivityIllustrationInRoll;
	private TextView tvFreeSupportCountInRoll;
	private TextView tvEnrollCountInRoll;
	private TextView tvFavoriteCount;
	private ImageView ivFavoriteButton;
	private TextView tvCommentCount;
	private TextView tvLikeCount;
	private ImageView ivLikeButton;

	private View rlFreeSupportButton;
	private View rlEnrollButton;
	private View llFavoriteButton;
	private View llCommentButton;
	private View llLikeButton;
	private TextView tvGotoCommentList;
	private LinearLayout llCommentContentContainer;
	private TextView tvCommentCountInList;
	private LinearLayout llFreeSupportContainer;
	private LinearLayout llEnrollContainer;
	private View rlInputFreeSupport;
	private EditText edFreeSupport;
	private View rlInputComment;
	private EditText edComment;
	private View vFreeSupportLine;

	/**
	 * Full lists behind the preview containers. Each preview shows at most five rows, and the
	 * whole list is passed to the matching list activity.
	 */
	private ArrayList<CASocialCommentData> commentDataList;
	private ArrayList<CAAFeeSupportData> freeSupportList;
	private ArrayList<CAAEnrollData> enrollList;

	private RelativeLayout rlCommentMain;
	private RelativeLayout rlFreeSupportMain;

	private ViewPager viewPager;
	private ViewGroup group;
	/**
	 * One indicator dot per card picture, kept in step with the pager in onPageScrolled.
	 */
	private ImageView[] tips;
	private ImageView[] mImageViews;
	private LinearLayout llMain;
	private float xDown;
	private float xMove;
	private VelocityTracker mVelocityTracker;
	private static final int XDISTANCE_MIN = 150; // 滑动的最小距离
	private static final int XSPEED_MIN = 200; // 滑动的最小速度
	/**
	 * The one loading dialog shared by loading, posting and the event subscriber. Every closer
	 * sets it to null, so the next show creates a fresh dialog and repeated closes do nothing.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Filled by GetCardAT.doInBackground and null until a load succeeds. initView, setCardDetail
	 * and the like and favourite cases of saveHandle read it unchecked, so they must run only
	 * after a successful load.
	 */
	private CCActivityCardData cardData;
	/**
	 * Identity of the card owner. It is used when the owner's identity document is not in the
	 * local database, and it supplies the user_id passed to the profile screen.
	 */
	private CICommonIdentityData cardIDData;

	/**
	 * Default identity of the signed-in profile; every action posted from this screen is made in
	 * its name.
	 */
	private CICommonIdentityData myselfIDData;

	/**
	 * Text shown in tvMeetingCount, taken from iLuckyDoc.getDisplayCount for the card's user_id.
	 */
	private String luckyNumStr;
	/**
	 * Created on the main thread, so handleMessage runs there; worker threads and service
	 * callbacks post here instead of touching views. Code 0 closes the dialog. Codes 2/3 unset or
	 * set the like, and 5/6 do the same for the favourite. Codes 7 and 12 add a comment or a
	 * sponsorship, and 10 and 11 remove or add the user's enrollment. Failure codes 1, 4, 8, 9 and
	 * 13 change nothing here.
	 */
	Handler saveHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int count;
			switch (msg.what) {
				case 0:
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					break;
				case 1:
					break;
				case 2:
					// The checked-state test turns a repeated code 2 into a no-op. Example: label
					// "5" becomes "4"; label "0" would give -1, which is shown as "0".
					if (cardData.isLikecheckit()) {
						cardData.setLikecheckit(false);
						// 赞数减一
						count = Integer.parseInt(tvLikeCount.getText().toString()) - 1;
						tvLikeCount.setText(count > -1 ? String.valueOf(count) : "0");
						ivLikeButton.setBackgroundResource(R.drawable.icon_like);
						tvLikeCount.setTextColor(getResources().getColor(R.color.gray_ds));
					}
					break;
				case 3:
					if (!cardData.isLikecheckit()) {
						cardData.setLikecheckit(true);
						// 赞数加一
						count = Integer.parseInt(tvLikeCount.getText().toString()) + 1;
						tvLikeCount.setText(String.valueOf(count));
						ivLikeButton.setBackgroundResource(R.drawable.icon_liked);
						tvLikeCount.setTextColor(getResources().getColor(R.color.ed_color));
					}
					break;
				case 4:
					break;
				case 5:
					// Same scheme as the like cases above, applied to the favourite icon and
					// count.
					if (cardData.isSavecheckit()) {
						cardData.setSavecheckit(false);
						// 收藏数减一
						count = Integer.parseInt(tvFavoriteCount.getText()
								.toString()) - 1;
						tvFavoriteCount.setText(count > -1 ? String.valueOf(count) : "0");
						ivFavoriteButton.setBackgroundResource(R.drawable.icon_favorite);
						tvFavoriteCount.setTextColor(getResources().getColor(R.color.gray_ds));
					}
					break;
				case 6:
					if (!cardData.isSavecheckit()) {
						cardData.setSavecheckit(true);
						//收藏数加一
						count = Integer.parseInt(tvFavoriteCount.getText()
								.toString()) + 1;
						tvFavoriteCount.setText(String.valueOf(count));
						ivFavoriteButton.setBackgroundResource(R.drawable.icon_favorited);
						tvFavoriteCount.setTextColor(getResources().getColor(R.color.ed_color));
					}
					break;
				case 7:
					// The comment is rebuilt locally instead of being reread from storage. The
					// editor still holds the posted text at this point and is cleared only by
					// dismissAllInput below. msg.obj carries the new action document id from
					// onSuccessReturn.
					CASocialCommentData commentData = new CASocialCommentData(myselfIDData, cardId);
					commentData.setText(edComment.getText().toString());
					commentData.setAction_docid((String) msg.obj);
					addNewComment(commentData);
					dismissAllInput();
					break;
				case 8:
					break;
				case 9:
					break;
				case 10:
					// Only identity and card are filled in, which is enough because delOldEnroll
					// matches existing entries by user_id alone.
					CAAEnrollData enrollData = new CAAEnrollData(myselfIDData, cardId);
					delOldEnroll(enrollData);
					break;
				case 11:
					CAAEnrollData enrollData2 = new CAAEnrollData(myselfIDData, cardId);
					addNewEnroll(enrollData2);
					break;
				case 12:
					// The text is copied here, before dismissAllInput empties the editor two lines
					// below.
					CAAFeeSupportData freeSupportData = new CAAFeeSupportData(myselfIDData, cardId);
					freeSupportData.setText(edFreeSupport.getText().toString());
					freeSupportData.setAction_docid((String) msg.obj);
					dismissAllInput();
					addNewFreeSupport(freeSupportData);
					break;
				case 13:
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_huodong);

		myApp = (MyApp) getApplication();
		// Registers this screen for MyApp string messages; they arrive in update.
		myApp.addObserver2(this);
		allDatabase = CouchbaseManager.getInstance(this).getAllHello();
		cardId = getIntent().getStringExtra("cardId");
		MyApp.currentKey = cardId;
		picasso = PicassoAgent.getInstance(this.getApplication(), allDatabase).getPicasso();
		// Each service is made through ServiceFactory and set up with this context before
		// GetCardAT uses it on its background thread.
		cardDoc = (CardService) ServiceFactory.create(CardService.class);
		cardDoc.init(this);
		identityDoc = (IdentityDoc) ServiceFactory.create(IdentityDoc.class);
		identityDoc.initDatabases(this);
		userDoc = (UserSessionApi) ServiceFactory.create(UserSessionApi.class);
		iLuckyDoc = (LuckyDocApi) ServiceFactory.create(LuckyDocApi.class);
		iLuckyDoc.openDatabase(this);
		cardActionDoc = (CardActionService) ServiceFactory.create(CardActionService.class);
		cardActionDoc.init(this);
		eventBus = OttoBus.getInstance().getOttoBus();
		// Registering lets onEvent receive MonPullActionLTEndEvent; onDestroy unregisters.
		eventBus.register(this);

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// 下载topic
		if (isOnline()){
			progressDialog = ProgressDialog.show(HuoDongActivityLQ.this, "请稍等", "网络下载中...", true);
			// When online, the card is not read here. The read starts when update receives
			// FINISHED_GET_CARD_ACTION_MSG and the handler runs GetCardAT.
			myApp.sendGetCardAction();
		} else {
			progressDialog = ProgressDialog.show(HuoDongActivityLQ.this, "请稍等", "数据加载中...", true);
			// When offline, the card is read straight from the local database.
			new GetCardAT(allDatabase, cardId).execute();
		}
	}

	/**
	 * Closes the loading dialog only while the pull monitor window is open, that is while
	 * MyApp.monitorPullActionFlag is true.
	 */
	@Subscribe
	public void onEvent(MonPullActionLTEndEvent event) {
		if (MyApp.monitorPullActionFlag) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	/**
	 * Binds views and listeners. It reads cardData for the initial favourite and like state, so it
	 * runs only from GetCardAT.onPostExecute after a successful load, and before setCardDetail
	 * fills the views found here. A second load runs it again, rebinding the same views.
	 */
	private void initView() {
		llMain = (LinearLayout) findViewById(R.id.main_ll);
		rlCommentMain = (RelativeLayout) findViewById(R.id.rl_input_comment_blank);
		// Tapping the blank area around an open input panel closes both panels and clears their
		// text.
		rlCommentMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rlInputComment.getVisibility() == View.VISIBLE) {
					dismissAllInput();
				}
			}
		});
		rlFreeSupportMain = (RelativeLayout) findViewById(R.id.rl_input_free_support_blank);
		rlFreeSupportMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rlInputFreeSupport.getVisibility() == View.VISIBLE) {
					dismissAllInput();
				}
			}
		});
		tvActionBarTitle = (TextView) findViewById(R.id.tv_action_bar_title);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		group = (ViewGroup) findViewById(R.id.viewGroup);

		tvActivityContent = (TextView) findViewById(R.id.tv_activity_content);
		tvTime = (TextView) findViewById(R.id.tv_time);
		ivUserIcon = (ImageView) findViewById(R.id.iv_user_icon);
		tvUserName = (TextView) findViewById(R.id.tv_user_name);
		tvUserDetail = (TextView) findViewById(R.id.tv_user_detail);
		tvMeetingCount = (TextView) findViewById(R.id.tv_meeting_count);
		tvActivityPosition = (TextView) findViewById(R.id.tv_activity_position);
		tvFreeSupportCount = (TextView) findViewById(R.id.tv_free_support_count);
		tvEnrollCount = (TextView) findViewById(R.id.tv_enroll_count);

		tvActivityTime = (TextView) findViewById(R.id.tv_activity_time);
		tvActivityTimeInRoll = (TextView) findViewById(R.id.tv_activity_time_in_roll);
		tvActivityPositionInRoll = (TextView) findViewById(R.id.tv_activity_position_in_roll);
		tvActivityCostInRoll = (TextView) findViewById(R.id.tv_activity_cost_in_roll);
		tvActivityIllustrationInRoll = (TextView) findViewById(R.id.tv_activity_illustration_in_roll);
		tvFreeSupportCountInRoll = (TextView) findViewById(R.id.tv_free_support_count_in_roll);
		tvEnrollCountInRoll = (TextView) findViewById(R.id.tv_free_enroll_in_roll);
		tvFavoriteCount = (TextView) findViewById(R.id.tv_favorite_count);
		ivFavoriteButton = (ImageView) findViewById(R.id.iv_1);
		tvCommentCount = (TextView) findViewById(R.id.tv_comment_count);
		tvLikeCount = (TextView) findViewById(R.id.tv_like_count);
		ivLikeButton = (ImageView) findViewById(R.id.iv_like_button);

		tvCommentCountInList = (TextView) findViewById(R.id.tv_comment_count_in_list);
		llCommentContentContainer = (LinearLayout) findViewById(R.id.ll_comment_content_container);

		ivActionBarBack = (ImageView) findViewById(R.id.iv_action_bar_back_button);
		tvGotoAllFreeSupport = (TextView) findViewById(R.id.tv_goto_all_fee_support);
		vFreeSupportLine = findViewById(R.id.v_free_support_line);
		tvGotoAllEnroll = (TextView) findViewById(R.id.tv_goto_all_enroll);

		rlFreeSupportButton = findViewById(R.id.rl_free_support_button);
		rlEnrollButton = findViewById(R.id.rl_enroll_button);
		llFavoriteButton = findViewById(R.id.ll_favorite_button);
		llCommentButton = findViewById(R.id.ll_comment_button);
		tvGotoCommentList = (TextView) findViewById(R.id.tv_goto_comment_list);
		llLikeButton = findViewById(R.id.ll_like_button);
		llFreeSupportContainer = (LinearLayout) findViewById(R.id.ll_free_support_container);
		llEnrollContainer = (LinearLayout) findViewById(R.id.ll_enroll_container);
		rlInputComment = findViewById(R.id.rl_input_comment);
		edComment = (EditText) findViewById(R.id.ed_comment);
		rlInputFreeSupport = findViewById(R.id.rl_input_free_support);
		edFreeSupport = (EditText) findViewById(R.id.ed_free_support);

		// Only the checked state is painted here. Unchecked state keeps the layout's default icon
		// and colour, and the counts are set later by setCardDetail.
		if (cardData.isSavecheckit()) {
			ivFavoriteButton.setBackgroundResource(R.drawable.icon_favorited);
			tvFavoriteCount.setTextColor(getResources().getColor(R.color.ed_color));
		}
		if (cardData.isLikecheckit()) {
			ivLikeButton.setBackgroundResource(R.drawable.icon_liked);
			tvLikeCount.setTextColor(getResources().getColor(R.color.ed_color));
		}

		// Closes the screen on a fast rightward swipe over llMain. Example: down at x 100 and a
		// move to x 300 give a distance of 200, above 150, so the screen finishes if the
		// horizontal speed is also above 200 pixels per second. A leftward move gives a negative
		// distance and never qualifies. Returning true consumes every touch on llMain.
		llMain.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every event is added before the switch, so the speed measured on a move includes
				// that move.
				createVelocityTracker(event);
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						xDown = event.getRawX();
						break;
					case MotionEvent.ACTION_MOVE:
						xMove = event.getRawX();
						int distanceX = (int) (xMove - xDown);
						int xSpeed = getScrollVelocity();
						if (distanceX > XDISTANCE_MIN && xSpeed > XSPEED_MIN) {
							HuoDongActivityLQ.this.finish();
						}
						break;
					case MotionEvent.ACTION_UP:
						// The tracker is freed on up; the next gesture's first event creates a new
						// one.
						recycleVelocityTracker();
						break;
				}

				return true;
			}
		});

		// set onClickListener
		ivUserIcon.setOnClickListener(this);
		ivActionBarBack.setOnClickListener(this);
		tvGotoAllFreeSupport.setOnClickListener(this);
		tvGotoAllEnroll.setOnClickListener(this);
		rlFreeSupportButton.setOnClickListener(this);
		rlEnrollButton.setOnClickListener(this);
		llFavoriteButton.setOnClickListener(this);
		llCommentButton.setOnClickListener(this);
		llLikeButton.setOnClickListener(this);
		tvGotoCommentList.setOnClickListener(this);
		findViewById(R.id.btn_commit_comment).setOnClickListener(this);
		findViewById(R.id.btn_commit_fee_support).setOnClickListener(this);
		findViewById(R.id.tv_goto_all_enroll).setOnClickListener(this);
		findViewById(R.id.tv_goto_all_fee_support).setOnClickListener(this);
	}

	// 初始化VelocityTracker对象
	private void createVelocityTracker(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
	}

	// 回收VelocityTracker对象
	private void recycleVelocityTracker() {
		// Runs only on ACTION_UP, after createVelocityTracker has just ensured the tracker exists
		// for that same event.
		mVelocityTracker.recycle();
		mVelocityTracker = null;
	}

	// 获得滑动速度
	private int getScrollVelocity() {
		// A units value of 1000 gives pixels per second. The absolute value makes speed sign-free,
		// so direction is judged only by distanceX.
		mVelocityTracker.computeCurrentVelocity(1000);
		int xVelocity = (int) mVelocityTracker.getXVelocity();
		return Math.abs(xVelocity);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_user_icon:
				Intent intentDetails = new Intent();
				intentDetails.setClass(this, ManDetailsActivityLQ.class);
				// Opens the card owner's profile, keyed by the user_id of cardIDData.
				intentDetails.putExtra("user_id", cardIDData.getUser_id());
				startActivity(intentDetails);
				break;
			case R.id.iv_action_bar_back_button:
				this.finish();
				break;
			case R.id.rl_free_support_button:
				showSupportInput();
				break;
			case R.id.rl_enroll_button:
				// Reuses the shared dialog if one exists, otherwise creates it; the worker
				// thread's code 0 message closes it.
				if (progressDialog == null) {
					progressDialog = ProgressDialog.show(HuoDongActivityLQ.this, "请稍等", "发布中...", true);
					progressDialog.show();
				} else {
					progressDialog.show();
				}
				doPostEnrollInThread();
				//友盟记录报名
				HashMap<String,String> map = new HashMap<String,String>();
				map.put("type", "enroll");
				MobclickAgent.onEvent(this, "huodong_action", map);
				break;
			case R.id.ll_favorite_button:
				if (progressDialog == null) {
					progressDialog = ProgressDialog.show(HuoDongActivityLQ.this, "请稍等", "发布中...", true);
					progressDialog.show();
				} else {
					progressDialog.show();
				}
				doPostSaveInThread();
				//友盟记录收藏
				HashMap<String,String> map1 = new HashMap<String,String>();
				map1.put("type", "save");
				MobclickAgent.onEvent(this, "huodong_action", map1);
				break;
			case R.id.ll_comment_button:
				showCommentInput();
				break;
			case R.id.ll_like_button:
				if (progressDialog == null) {
					progressDialog = ProgressDialog.show(HuoDongActivityLQ.this, "请稍等", "发布中...", true);
					progressDialog.show();
				} else {
					progressDialog.show();
				}
				doPostLikeInThread();
				//友盟记录赞
				HashMap<String,String> map2 = new HashMap<String,String>();
				map2.put("type", "zan");
				MobclickAgent.onEvent(this, "huodong_action", map2);
				break;
			case R.id.tv_goto_comment_list:
				Intent intent = new Intent(this, CommentListActivity.class);
				intent.putExtra("comment_list", commentDataList);
				startActivity(intent);
				break;
			case R.id.btn_commit_comment:
				// Posting happens only when the comment is not empty, but the analytics event
				// below is sent even when the check fails.
				if (checkComment()) {
					if (progressDialog == null) {
						progressDialog = ProgressDialog.show(HuoDongActivityLQ.this, "请稍等", "发布中...", true);
						progressDialog.show();
					} else {
						progressDialog.show();
					}
					doPostCommentInThread();
				}
				//友盟记录评论
				HashMap<String,String> map3 = new HashMap<String,String>();
				map3.put("type", "commitcomment");
				MobclickAgent.onEvent(this, "huodong_action", map3);
				break;
			case R.id.btn_commit_fee_support:
				// Same rule as the comment commit: post only non-empty text, log the tap either
				// way.
				if (checkFreeSupport()) {
					if (progressDialog == null) {
						progressDialog = ProgressDialog.show(HuoDongActivityLQ.this, "请稍等", "发布中...", true);
						progressDialog.show();
					} else {
						progressDialog.show();
					}
					doPostFeeSupportInThread();
				}
				//友盟记录提交赞助
				HashMap<String,String> map4 = new HashMap<String,String>();
				map4.put("type", "commitfeesupport");
				MobclickAgent.onEvent(this, "huodong_action", map4);
				break;
			case R.id.tv_goto_all_enroll:
				goToAllEnroll();
				break;
			case R.id.tv_goto_all_fee_support:
				goToAllFreeSupport();
				break;
			default:
				break;
		}
	}

	private void goToAllFreeSupport() {
		Intent intent = new Intent(this, FreeSupportListActivity.class);
		intent.putExtra("free_support_list", freeSupportList);
		startActivity(intent);
	}

	private void goToAllEnroll() {
		Intent intent = new Intent(this, EnrollListActivity.class);
		intent.putExtra("enroll_list", enrollList);
		startActivity(intent);
	}

	private boolean checkFreeSupport() {
		// TextUtils.isEmpty is true only for empty text, so whitespace-only input passes.
		if (!TextUtils.isEmpty(edFreeSupport.getText().toString())) {
			return true;
		} else {
			Toast.makeText(this, "赞助内容不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	/**
	 * Fills every card view from cardData and rebuilds the three preview lists. It runs after
	 * initView on each successful load, so the containers are emptied before they are refilled.
	 */
	private void setCardDetail() {
		tvActionBarTitle.setText("活动详情");

		// picture
		List<String> pictureList = cardData.getPicturespath();

		// picture
		TopicImagesAdapter picadapter = new TopicImagesAdapter(HuoDongActivityLQ.this, cardId, pictureList);
		group.removeAllViews();
		// One dot per picture, with the first marked focused to match the pager's starting page.
		tips = new ImageView[pictureList.size()];
		ViewGroup.LayoutParams lllp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		for (int i = 0; i < tips.length; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(lllp);
			tips[i] = imageView;
			if (i == 0) {
				tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
			}

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 5;
			layoutParams.bottomMargin = 80;
			layoutParams.rightMargin = 5;
			group.addView(imageView, layoutParams);
		}
		// Loads attachments named cardimage0.jpg, cardimage1.jpg and so on from the card's
		// document, one per picture index, through the Picasso instance built with allDatabase.
		mImageViews = new ImageView[pictureList.size()];
		for (int i = 0; i < mImageViews.length; i++) {
			ImageView imageView = new ImageView(this);
			mImageViews[i] = imageView;
			imageView.setLayoutParams(new ViewPager.LayoutParams());
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			picasso.load("cbl_att://" + this.cardData.getCard_id() + "/cardimage"
					+ i + ".jpg").into(imageView);
		}

		viewPager.setAdapter(picadapter);
		// onPageScrolled's first argument is the position of the page at the left edge. Example:
		// with three pictures, scrolling from page 1 toward page 2 keeps dot 1 focused until page
		// 2 reaches the left edge.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				for (int i = 0; i < tips.length; i++) {
					if (i == arg0) {
						tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
					} else {
						tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
					}
				}
			}

			@Override
			public void onPageSelected(int arg0) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});


		// init time
		Calendar cal = GregorianCalendar.getInstance();
		Long timeNow = cal.getTimeInMillis();
		// Relative creation time, built from the card's creation timestamp and the current time in
		// milliseconds.
		TimeAgo agoTime = new TimeAgo(cardData.getCreatetimelong(), timeNow);
		tvTime.setText(agoTime.describe());

		tvActivityContent.setText(cardData.getActivityname());

		// init card owner identity
		Document userDocument = allDatabase.getExistingDocument(cardData.getIdentity_id());
		if (userDocument != null) {
			picasso.load("cbl_att://" + this.cardData.getIdentity_id() + "/bigphoto_s.jpg").transform(new CircleTransform(DisplayUtils.dpToPx(this, 35.0F))).into(ivUserIcon);
			switch (userDocument.getProperty("identitytype").toString()) {
				case "BUSINESS":
					tvUserName.setText(userDocument.getProperty("name").toString());
					// For business identities the detail line is company and position joined by
					// "/".
					tvUserDetail.setText(userDocument.getProperty("company").toString() + "/"
							+ userDocument.getProperty("position").toString());
					break;
				case "SOCIAL":
					tvUserName.setText(userDocument.getProperty("nickname").toString());
					tvUserDetail.setText(userDocument.getProperty("slogan").toString());
					break;
			}
		} else {
			picasso.load("cbl_att://" + this.cardIDData.getIdentityid() + "/bigphoto_s.jpg").transform(new CircleTransform(DisplayUtils.dpToPx(this, 35.0F))).into(ivUserIcon);
			switch (cardIDData.getIdentitytype()) {
				case BUSINESS:
					CIBusinessIdentityData business = (CIBusinessIdentityData) cardIDData;
					tvUserName.setText(business.getName());
					tvUserDetail.setText(business.getCompanyposition());
					break;
				case SOCIAL:
					CISocialIdentityData social = (CISocialIdentityData) cardIDData;
					tvUserName.setText(social.getNickname());
					tvUserDetail.setText(social.getSlogan());
					break;
			}
		}
		tvMeetingCount.setText(this.luckyNumStr);

		// Counts are shown in two places each, and the saveHandle and add/remove methods update
		// both from their own label text.
		tvFreeSupportCount.setText(String.valueOf(cardData.getFeesupportnumber()));
		tvFreeSupportCountInRoll.setText(String.valueOf(cardData.getFeesupportnumber()));

		tvEnrollCount.setText(String.valueOf(cardData.getEnrollnumber()));
		tvEnrollCountInRoll.setText(String.valueOf(cardData.getEnrollnumber()));

		tvActivityContent.setText(cardData.getActivityname());
		tvActivityTime.setText(cardData.getActivitytime());
		tvActivityTimeInRoll.setText(cardData.getActivitytime());

		tvActivityPosition.setText(cardData.getLocation());
		tvActivityPositionInRoll.setText(cardData.getLocation());
		tvActivityCostInRoll.setText(cardData.getDesoffee());
		tvActivityIllustrationInRoll.setText(cardData.getText());

		// These label values are the base for every later plus-one or minus-one, since that
		// arithmetic parses the label text rather than cardData.
		tvFavoriteCount.setText(String.valueOf(cardData.getSavenumber()));

		tvCommentCount.setText(String.valueOf(cardData.getCommentnumber()));
		tvCommentCountInList.setText(String.valueOf(cardData.getCommentnumber()));

		tvLikeCount.setText(String.valueOf(cardData.getSupportnumber()));

		// A null list becomes an empty one, so the add(0, ...) calls made after a post have a list
		// to insert into.
		commentDataList = cardData.getCommentList();
		if (commentDataList == null) {
			commentDataList = new ArrayList<>();
		}
		llCommentContentContainer.removeAllViews();
		initComment();

		freeSupportList = cardData.getFeesupportlist();
		if (freeSupportList == null) {
			freeSupportList = new ArrayList<>();
		}
		llFreeSupportContainer.removeAllViews();
		initFeeSupport();

		enrollList = cardData.getEnrolllist();
		if (enrollList == null) {
			enrollList = new ArrayList<>();
		}
		llEnrollContainer.removeAllViews();
		initEnroll();

	}

	/**
	 * Runs the like toggle off the main thread. The finally block posts code 0 even if postLike
	 * throws, so the dialog shown by onClick is closed. onFinish also posts 0, and that second
	 * message finds the dialog already null.
	 */
	private void doPostLikeInThread() {
		new Thread() {
			public void run() {
				try {
					postLike();// 向服务器发送数据
				} catch (Exception e) {
					CoreLogWriter.logException(e);
				} finally {
					// 发送msg给handler
					Message msg = new Message();
					msg.what = 0;
					saveHandle.sendMessage(msg);
				}
			}

		}.start();
	}

	private void postLike() {
		CASocialLikeData data = new CASocialLikeData(myselfIDData, cardId);
		// toggleCardAction reports which way the toggle went. onDelSuccess posts 2 and
		// onAddSuccess posts 3, which saveHandle mirrors on the icon and count; onSuccess asks
		// MyApp to refresh action numbers.
		cardActionDoc.toggleCardAction(data, new StartCallbackAdapter() {
			@Override
			public void onSuccess() {
				myApp.sendUpdateActionNumForI();
			}

			@Override
			public void onSuccessReturn(String identityid_docid) {
			}

			@Override
			public void onFailure(String errorString) {
				Message msg = new Message();
				msg.what = 1;
				saveHandle.sendMessage(msg);
			}

			@Override
			public void onFinish() {
				Message msg = new Message();
				msg.what = 0;
				saveHandle.sendMessage(msg);
			}

			@Override
			public void onDelSuccess() {
				Message msg = new Message();
				msg.what = 2;
				saveHandle.sendMessage(msg);
			}

			@Override
			public void onAddSuccess() {
				Message msg = new Message();
				msg.what = 3;
				saveHandle.sendMessage(msg);
			}

		});
	}

	private void doPostSaveInThread() {
		new Thread() {
			public void run() {
				try {
					postSave();// 向服务器发送数据
				} catch (Exception e) {
					CoreLogWriter.logException(e);
				} finally {
					// 发送msg给handler
					Message msg = new Message();
					msg.what = 0;
					saveHandle.sendMessage(msg);
				}
			}

		}.start();
	}

	private void postSave() {
		CASocialFavoriteData data = new CASocialFavoriteData(myselfIDData,
				cardId);
		// Same toggle protocol as postLike, mapped to favourite codes: 5 on removal, 6 on
		// addition, 4 on failure.
		cardActionDoc.toggleCardAction(data, new StartCallbackAdapter() {
			@Override
			public void onSuccess() {
				myApp.sendUpdateActionNumForI();
			}

			@Override
			public void onSuccessReturn(String identityid_docid) {
			}

			@Override
			public void onFailure(String errorString) {
				Message msg = new Message();
				msg.what = 4;
				saveHandle.sendMessage(msg);
			}

			@Override
			public void onFinish() {
				Message msg = new Message();
				msg.what = 0;
				saveHandle.sendMessage(msg);
			}

			@Override
			public void onDelSuccess() {
				Message msg = new Message();
				msg.what = 5;
				saveHandle.sendMessage(msg);
			}

			@Override
			public void onAddSuccess() {
				Message msg = new Message();
				msg.what = 6;
				saveHandle.sendMessage(msg);
			}

		});
	}

	// comment
	private void doPostCommentInThread() {
		new Thread() {
			public void run() {
				try {
					postComment();// 向服务器发送数据
				} catch (Exception e) {
					CoreLogWriter.logException(e);
				} finally {
					// 发送msg给handler
					Message msg = new Message();
					msg.what = 0;
					saveHandle.sendMessage(msg);
				}
			}

		}.start();
	}

	private void postComment() {
		CASocialCommentData data = new CASocialCommentData(myselfIDData, cardId);
		data.setText(edComment.getText().toString());
		// A comment reports its result through onSuccessReturn, which forwards the new action
		// document id as msg.obj under code 7. The add and delete callbacks do nothing here.
		cardActionDoc.toggleCardAction(data, new StartCallbackAdapter() {
			@Override
			public void onSuccess() {
				myApp.sendUpdateActionNumForI();
			}

			@Override
			public void onSuccessReturn(final String actionDocId) {
				// update data list
				Message msg = new Message();
				msg.what = 7;
				msg.obj = actionDocId;
				saveHandle.sendMessage(msg);
			}

			@Override
			public void onFailure(String errorString) {
				Message msg = new Message();
				msg.what = 8;
				saveHandle.sendMessage(msg);
			}

			@Override
			public void onFinish() {
				Message msg = new Message();
				msg.what = 0;
				saveHandle.sendMessage(msg);
			}

			@Override
			public void onDelSuccess() {
			}

			@Override
			public void onAddSuccess() {
			}

		});
	}

	// enroll
	private void doPostEnrollInThread() {
		new Thread() {
			public void run() {
				try {
					postEnroll();// 向服务器发送数据
				} catch (Exception e) {
					CoreLogWriter.logException(e);
				} finally {
					// 发送msg给handler
					Message msg = new Message();
					msg.what = 0;
					saveHandle.sendMessage(msg);
				}
			}

		}.start();
	}

	private void postEnroll() {
		CAAEnrollData data = new CAAEnrollData(myselfIDData, cardId);
		// Enrollment toggles: onAddSuccess posts 11 to add the user's row, onDelSuccess posts 10
		// to remove it, and failure posts 9.
		cardActionDoc.toggleCardAction(data, new StartCallbackAdapter() {
			@Override
			public void onSuccess() {
				myApp.sendUpdateActionNumForI();
			}

			@Override
			public void onFailure(String errorString) {
				Message msg = new Message();
				msg.what = 9;
				saveHandle.sendMessage(msg);
			}

			@Override
			public void onFinish() {
				Message msg = new Message();
				msg.what = 0;
				saveHandle.sendMessage(msg);
			}

			@Override
			public void onAddSuccess() {
				// add new enroll view in layout
				Message msg = new Message();
				msg.what = 11;
				saveHandle.sendMessage(msg);
			}

			@Override
			public void onSuccessReturn(String identityid_docid) {
				// do nothing
			}

			@Override
			public void onDelSuccess() {
				Message msg = new Message();
				msg.what = 10;
				saveHandle.sendMessage(msg);
			}

		});
	}

	// free support
	private void doPostFeeSupportInThread() {
		new Thread() {
			public void run() {
				try {
					postFeeSupport();// 向服务器发送数据
				} catch (Exception e) {
					CoreLogWriter.logException(e);
				} finally {
					// 发送msg给handler
					Message msg = new Message();
					msg.what = 0;
					saveHandle.sendMessage(msg);
				}
			}

		}.start();
	}

	private void postFeeSupport() {
		CAAFeeSupportData data = new CAAFeeSupportData(myselfIDData, cardId);
		data.setText(edFreeSupport.getText().toString());
		// A sponsorship returns its action document id through onSuccessReturn, forwarded under
		// code 12; failure posts 13.
		cardActionDoc.toggleCardAction(data, new StartCallbackAdapter() {
			@Override
			public void onSuccess() {
				myApp.sendUpdateActionNumForI();
			}

			@Override
			public void onSuccessReturn(final String actionDocId) {
				// update data list
				Message msg = new Message();
				msg.what = 12;
				msg.obj = actionDocId;
				saveHandle.sendMessage(msg);
			}

			@Override
			public void onFailure(String errorString) {
				Message msg = new Message();
				msg.what = 13;
				saveHandle.sendMessage(msg);
			}

			@Override
			public void onFinish() {
				Message msg = new Message();
				msg.what = 0;
				saveHandle.sendMessage(msg);
			}

			@Override
			public void onAddSuccess() {
			}

			@Override
			public void onDelSuccess() {
			}

		});
	}

	/**
	 * Builds an action object holding the own identity from identityDoc and this card's id.
	 */
	private CACommonActionData getCommonActionData() {
		CACommonActionData actionData = new CACommonActionData();
		actionData.setIdentityData(identityDoc.getOwnIdentity(this));
		actionData.setCard_docid(cardId);
		return actionData;
	}

	// init view
	private void initComment() {
		// The "more" link appears only with six or more comments. Example: 3 comments hide it and
		// show rows 0 to 2; 8 comments show it and rows 0 to 4.
		if (commentDataList == null || commentDataList.size() == 0) {
			tvGotoCommentList.setVisibility(View.INVISIBLE);
		} else {
			if (commentDataList.size() < 6) {
				tvGotoCommentList.setVisibility(View.INVISIBLE);
			} else {
				tvGotoCommentList.setVisibility(View.VISIBLE);
			}
			// The loop always tries five indexes. With fewer entries, get(i) throws
			// IndexOutOfBoundsException and the catch ends the loop; any other exception ends it
			// the same way.
			for (int i = 0; i < 5; i++) {
				try {
					llCommentContentContainer.addView(getCommentViewByCommentData(commentDataList.get(i)));
				} catch (Exception e) {
					break;
				}
			}
		}
	}

	private void initEnroll() {
		if (enrollList == null || enrollList.size() == 0) {
			tvGotoAllEnroll.setVisibility(View.INVISIBLE);
		} else {
			// Same threshold as initComment: link shown from six entries, at most five rows added.
			if (enrollList.size() < 6) {
				tvGotoAllEnroll.setVisibility(View.INVISIBLE);
			} else {
				tvGotoAllEnroll.setVisibility(View.VISIBLE);
			}
			for (int i = 0; i < 5; i++) {
				try {
					llEnrollContainer.addView(getEnrollViewByEnrollData(enrollList.get(i)));
				} catch (Exception e) {
					break;
				}
			}
		}
	}

	/**
	 * Enrollment rows use the simple layout, with name and detail only and no avatar or time. The
	 * identity lookup follows the same local-document-first rule as setCardDetail.
	 */
	private View getEnrollViewByEnrollData(CAAEnrollData dataForView) {
		View enrollView = View.inflate(this, R.layout.view_comment_simple, null);

		TextView tvUserName = (TextView) enrollView.findViewById(R.id.comment_view_user_name);
		TextView tvDetail = (TextView) enrollView.findViewById(R.id.comment_view_user_detail);

		Document userDocument = allDatabase.getExistingDocument(dataForView.getIdentityData().getIdentityid());
		if (userDocument != null) {
			switch (userDocument.getProperty("identitytype").toString()) {
				case "BUSINESS":
					tvUserName.setText(userDocument.getProperty("name").toString());
					tvDetail.setText(userDocument.getProperty("company").toString() + "/" + userDocument.getProperty("position").toString());
					break;
				case "SOCIAL":
					tvUserName.setText(userDocument.getProperty("nickname").toString());
					tvDetail.setText(userDocument.getProperty("slogan").toString());
					break;
			}
		} else {
			switch (dataForView.getIdentityData().getIdentitytype()) {
				case BUSINESS:
					CIBusinessIdentityData business = (CIBusinessIdentityData) dataForView.getIdentityData();
					tvUserName.setText(business.getName());
					tvDetail.setText(business.getCompanyposition());
					break;
				case SOCIAL:
					CISocialIdentityData social = (CISocialIdentityData) dataForView.getIdentityData();
					tvUserName.setText(social.getNickname());
					tvDetail.setText(social.getSlogan());
					break;
			}
		}

		return enrollView;
	}

	private void initFeeSupport() {
		if (freeSupportList == null || freeSupportList.size() == 0) {
			tvGotoAllFreeSupport.setVisibility(View.INVISIBLE);
		} else {
			int freeSupportSize = freeSupportList.size();
			// Inside this branch the size is at least 1, so for 1 to 5 entries the separator line
			// is hidden and the link too.
			if (freeSupportSize < 6) {
				if (freeSupportSize > 0) {
					vFreeSupportLine.setVisibility(View.GONE);
				} else {
					vFreeSupportLine.setVisibility(View.VISIBLE);
				}
				tvGotoAllFreeSupport.setVisibility(View.INVISIBLE);
			} else {
				tvGotoAllFreeSupport.setVisibility(View.VISIBLE);
			}
			for (int i = 0; i < 5; i++) {
				try {
					llFreeSupportContainer.addView(getFreeSupportViewByFreeSupportData(freeSupportList.get(i)));
				} catch (Exception e) {
					break;
				}
			}
		}
	}

	/**
	 * Builds a full row with avatar, name, detail, time and text. A local identity document gives
	 * the avatar and name; otherwise the avatar is looked up on the action document and the name
	 * comes from the embedded identity.
	 */
	private View getFreeSupportViewByFreeSupportData(CAAFeeSupportData feeSupportData) {
		View commentView = View.inflate(this, R.layout.view_comment, null);
		CircleImage ivIcon = (CircleImage) commentView.findViewById(R.id.comment_view_user_icon);
		TextView tvUserName = (TextView) commentView.findViewById(R.id.comment_view_user_name);
		TextView tvDetail = (TextView) commentView.findViewById(R.id.comment_view_user_detail);
		TextView tvCommentTime = (TextView) commentView.findViewById(R.id.comment_view_comment_time);
		TextView tvContent = (TextView) commentView.findViewById(R.id.comment_view_comment_content);

		Document userDocument = allDatabase.getExistingDocument(feeSupportData.getIdentityData().getIdentityid());
		if (userDocument != null) {
			picasso.load("cbl_att://" + feeSupportData.getIdentityData().getIdentityid() + "/bigphoto_s.jpg")
					.transform(new CircleTransform(DisplayUtils.dpToPx(this, 35.0F))).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(ivIcon);
			switch (userDocument.getProperty("identitytype").toString()) {
				case "BUSINESS":
					tvUserName.setText(userDocument.getProperty("name").toString());
					tvDetail.setText(userDocument.getProperty("company").toString() + "/" + userDocument.getProperty("position").toString());
					break;
				case "SOCIAL":
					tvUserName.setText(userDocument.getProperty("nickname").toString());
					tvDetail.setText(userDocument.getProperty("slogan").toString());
					break;
			}
		} else {
			picasso.load("cbl_att://" + feeSupportData.getAction_docid() + "/bigphoto_s.jpg")
					.transform(new CircleTransform(DisplayUtils.dpToPx(this, 35.0F))).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(ivIcon);
			switch (feeSupportData.getIdentityData().getIdentitytype()) {
				case BUSINESS:
					CIBusinessIdentityData business = (CIBusinessIdentityData) feeSupportData.getIdentityData();
					tvUserName.setText(business.getName());
					tvDetail.setText(business.getCompanyposition());
					break;
				case SOCIAL:
					CISocialIdentityData social = (CISocialIdentityData) feeSupportData.getIdentityData();
					tvUserName.setText(social.getNickname());
					tvDetail.setText(social.getSlogan());
					break;
			}
		}
		// Formats the creation time in the default time zone with a 24-hour clock; five past two
		// in the afternoon shows as "14:05".
		tvCommentTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(feeSupportData.getCreatetimelong().longValue())));
		tvContent.setText(feeSupportData.getText());
		return commentView;
	}

	/**
	 * Same construction as the sponsorship row, applied to a comment.
	 */
	private View getCommentViewByCommentData(CASocialCommentData commentDataForView) {
		View commentView = View.inflate(this, R.layout.view_comment, null);
		CircleImage ivIcon = (CircleImage) commentView.findViewById(R.id.comment_view_user_icon);
		TextView tvUserName = (TextView) commentView.findViewById(R.id.comment_view_user_name);
		TextView tvDetail = (TextView) commentView.findViewById(R.id.comment_view_user_detail);
		TextView tvCommentTime = (TextView) commentView.findViewById(R.id.comment_view_comment_time);
		TextView tvContent = (TextView) commentView.findViewById(R.id.comment_view_comment_content);

		Document userDocument = allDatabase.getExistingDocument(commentDataForView.getIdentityData().getIdentityid());
		if (userDocument != null) {
			picasso.load("cbl_att://" + commentDataForView.getIdentityData().getIdentityid() + "/bigphoto_s.jpg")
					.transform(new CircleTransform(DisplayUtils.dpToPx(this, 35.0F))).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(ivIcon);
			switch (userDocument.getProperty("identitytype").toString()) {
				case "BUSINESS":
					tvUserName.setText(userDocument.getProperty("name").toString());
					tvDetail.setText(userDocument.getProperty("company").toString() + "/" + userDocument.getProperty("position").toString());
					break;
				case "SOCIAL":
					tvUserName.setText(userDocument.getProperty("nickname").toString());
					tvDetail.setText(userDocument.getProperty("slogan").toString());
					break;
			}
		} else {
			picasso.load("cbl_att://" + commentDataForView.getAction_docid() + "/bigphoto_s.jpg")
					.transform(new CircleTransform(DisplayUtils.dpToPx(this, 35.0F))).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(ivIcon);
			switch (commentDataForView.getIdentityData().getIdentitytype()) {
				case BUSINESS:
					CIBusinessIdentityData business = (CIBusinessIdentityData) commentDataForView.getIdentityData();
					tvUserName.setText(business.getName());
					tvDetail.setText(business.getCompanyposition());
					break;
				case SOCIAL:
					CISocialIdentityData social = (CISocialIdentityData) commentDataForView.getIdentityData();
					tvUserName.setText(social.getNickname());
					tvDetail.setText(social.getSlogan());
					break;
			}
		}
		tvCommentTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(commentDataForView.getCreatetimelong().longValue())));
		tvContent.setText(commentDataForView.getText());
		return commentView;
	}

	private boolean checkComment() {
		if (!TextUtils.isEmpty(edComment.getText().toString())) {
			return true;
		} else {
			Toast.makeText(this, "评论内容不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	// show input
	private void showCommentInput() {
		// Closing both panels first keeps only one panel open and clears both editors.
		dismissAllInput();
		rlInputComment.setVisibility(View.VISIBLE);
		edComment.requestFocus();
		InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard state, so it shows the keyboard when it was hidden.
		inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void showSupportInput() {
		dismissAllInput();
		rlInputFreeSupport.setVisibility(View.VISIBLE);
		edFreeSupport.requestFocus();
		InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Clears both editors, so text typed in one panel is lost when the other panel opens or either
	 * is closed.
	 */
	private void dismissAllInput() {
		edComment.setText("");
		edFreeSupport.setText("");
		rlInputComment.setVisibility(View.GONE);
		InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any view attached to the window supplies a valid token for hiding the keyboard.
		inputMethodManager.hideSoftInputFromWindow(rlInputComment.getWindowToken(), 0);
		rlInputFreeSupport.setVisibility(View.GONE);
	}

	private void addNewComment(CASocialCommentData newComment) {
		// The new entry goes to the front so that it falls inside the five-row preview rebuilt
		// next.
		commentDataList.add(0, newComment);
		llCommentContentContainer.removeAllViewsInLayout();
		initComment();
		// Both comment counts rise by one from their current label text.
		tvCommentCount.setText(String.valueOf(Integer.parseInt(tvCommentCount.getText().toString()) + 1));
		tvCommentCountInList.setText(String.valueOf(Integer.parseInt(tvCommentCountInList.getText().toString()) + 1));
	}

	private void addNewFreeSupport(CAAFeeSupportData newFreeSupport) {
		// Same steps as addNewComment, applied to the sponsorship list and its two counts.
		freeSupportList.add(0, newFreeSupport);
		llFreeSupportContainer.removeAllViewsInLayout();
		initFeeSupport();
		tvFreeSupportCount.setText(String.valueOf(Integer
				.parseInt(tvFreeSupportCount.getText().toString()) + 1));
		tvFreeSupportCountInRoll.setText(String.valueOf(Integer
				.parseInt(tvFreeSupportCountInRoll.getText().toString()) + 1));
	}

	private void addNewEnroll(CAAEnrollData newEnroll) {
		enrollList.add(0, newEnroll);
		llEnrollContainer.removeAllViewsInLayout();
		initEnroll();
		tvEnrollCount.setText(String.valueOf(Integer.parseInt(tvEnrollCount
				.getText().toString()) + 1));
		tvEnrollCountInRoll.setText(String.valueOf(Integer
				.parseInt(tvEnrollCountInRoll.getText().toString()) + 1));
	}

	// remove the first entry of the same user from the join list
	private void updateLocalJoinList(ArrayList<CAAEnrollData> joinDataList, CICommonIdentityData identityDataForTest) {
		// Only the first entry whose identity has the same user_id is removed; if none match, the
		// list is unchanged.
		boolean isExist = false;
		int i = 0;
		for (CACommonActionData enrollData : joinDataList) {
			if (enrollData.getIdentityData().getUser_id()
					.equals(identityDataForTest.getUser_id())) {
				isExist = true;
				break;
			}
			i++;
		}
		if (isExist) {
			joinDataList.remove(i);
		}
	}

	// del old enroll
	private void delOldEnroll(CAAEnrollData dataForDel) {
		// Removes the user's row, rebuilds the preview, then lowers both enrollment counts.
		updateLocalJoinList(enrollList, dataForDel.getIdentityData());
		llEnrollContainer.removeAllViews();
		initEnroll();
		// 更新报名数
		if (Integer.parseInt(tvEnrollCount.getText().toString()) - 1 > 0) {
			tvEnrollCount.setText(String.valueOf(Integer.parseInt(tvEnrollCount
					.getText().toString()) - 1));
		} else {
			tvEnrollCount.setText("0");
		}
		if (Integer.parseInt(tvEnrollCountInRoll.getText().toString()) - 1 > 0) {
			tvEnrollCountInRoll.setText(String.valueOf(Integer
					.parseInt(tvEnrollCountInRoll.getText().toString()) - 1));
		} else {
			tvEnrollCountInRoll.setText(String.valueOf("0"));
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open input panel. A null panel means initView has not run yet, so
		// back behaves normally.
		if (rlInputFreeSupport == null || (rlInputFreeSupport.getVisibility() == View.GONE && rlInputComment.getVisibility() == View.GONE)) {
			super.onBackPressed();
		} else {
			dismissAllInput();
		}
	}

	/**
	 * An inner class, so the background step writes straight into the activity's fields, and
	 * onPostExecute builds the views on the main thread.
	 */
	public class GetCardAT extends AsyncTask<Void, Void, Boolean> {
		private Database database;
		private String cardid;

		public GetCardAT(Database database, String cardid) {
			this.database = database;
			this.cardid = cardid;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = false;
			try {

				// The card is read first, and its numbers are then saved to the database through
				// ActionNumberStore.
				cardData = cardDoc.getActivityCard(database, cardid);
				ActionNumberStore.saveNumberDocument(database, cardData);

				// The signed-in user's default identity is found by the profile's user_id, then
				// loaded by its document id.
				myselfIDData = identityDoc.getIdentityByDocId(IdentityStore.getDefaultByUserId(database, MyApp.profileData.getUser_id()).getId());
				cardIDData = cardDoc.getIdentity(database, cardid);
				luckyNumStr = iLuckyDoc
						.getDisplayCount(cardData.getUser_id());
				// Success means only that the card was read and every lookup finished. An
				// exception thrown by a later lookup leaves success false even though cardData is
				// already set.
				success = cardData != null;
			} catch (Exception e) {
				e.printStackTrace();
				CoreLogWriter.logException(e);
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The dialog closes whatever the result; on failure the views stay unbound and the
			// screen shows only its layout.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (result) {
				initView();
				setCardDetail();
			}
		}

	}

	/**
	 * Message codes for the monitor handler. They belong to a different handler from the
	 * saveHandle codes, so equal numbers do not clash.
	 */
	private static final int HANDLE_FINISHED_GET_CARD_ACTION = 1;
	private static final int HANDLE_MONITOR_PULL_ACTION = 2;
	private static final int HANDLE_CANCEL_MONITOR_PULL_ACTION = 3;
	private static final int MON_PULL_ACTION_LTEND = 4;
	private static final int HANDLE_MONITOR_PULL_ACTION_LT_END = 5;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Reuses the open dialog with a new message, or shows a new one, then reads the
				// card again; each run calls initView and setCardDetail again.
				case HANDLE_FINISHED_GET_CARD_ACTION:
					if(progressDialog != null){
						progressDialog.setMessage("数据读取中");
					}else{
						progressDialog = ProgressDialog.show(HuoDongActivityLQ.this, "请稍等", "数据加载中...", true);
					}
					new GetCardAT(allDatabase, cardId).execute();
					break;

				case HANDLE_MONITOR_PULL_ACTION:
					doScheduleMonitorPullAction();
					break;
				case HANDLE_CANCEL_MONITOR_PULL_ACTION:
					doCancelMonPullActionEnd();
					break;
				// The flag is cleared after the step, so doMonPullActionLTEndAction sees true only
				// when the timer fired without being cancelled.
				case MON_PULL_ACTION_LTEND:
					doMonPullActionLTEndAction();
					MyApp.monitorPullActionFlag=false;
					break;
				case HANDLE_MONITOR_PULL_ACTION_LT_END:
					doMonPullActionLTEnd();
					break;
			}
		}
	};


	/**
	 * Forwards known message strings to the handler, so the work runs on the main thread where it
	 * was created. The data must be a String; strings that match none of the tests are ignored.
	 */
	@Override
	public void update(Subscribable observable, Object data) {
		Logger.log(TAG, "update("+data+")");
		// 处理本界面需要处理的消息
		String msg = (String) data;

		if(msg.equals("FINISHED_GET_CARD_ACTION_MSG")){
			Message m = handler.obtainMessage(HANDLE_FINISHED_GET_CARD_ACTION);
			handler.sendMessage(m);
		}

		if(msg.equals("MONITOR_PULL_ACTION")){
			Message m = handler.obtainMessage(HANDLE_MONITOR_PULL_ACTION);
			handler.sendMessage(m);

		}
		if(msg.equals("CANCEL_MONITOR_PULL_ACTION")){
			Message m = handler.obtainMessage(HANDLE_CANCEL_MONITOR_PULL_ACTION);
			handler.sendMessage(m);
		}
		if (msg.equals("MONITOR_PULL_ACTION_LT_END")) {    //监控网络等待时间到了的消息
			Message m = handler.obtainMessage(HANDLE_MONITOR_PULL_ACTION_LT_END);
			handler.sendMessage(m);
		}
	}

	public void doScheduleMonitorPullAction(){
		Logger.log(TAG, "zzf5.1: " + "doScheduleMonitorPullAction()");

		// Cancelling first leaves at most one pending timer, so a repeated MONITOR_PULL_ACTION
		// restarts the six-second wait instead of adding a second one.
		doCancelMonPullActionEnd(); //第一步：先把前面的取消掉.

		Message msg = handler.obtainMessage(MON_PULL_ACTION_LTEND);

		// 1000 * 6 is a 6000 millisecond wait.
		handler.sendMessageDelayed(msg, 1000 * 6);

		MyApp.monitorPullActionFlag = true;

	}

	public void doCancelMonPullActionEnd(){

		Logger.log(TAG, "doCancelMonPullActionEnd()");

		// Clearing the flag also stops onEvent from closing the dialog and stops the timer step
		// from notifying MyApp.
		MyApp.monitorPullActionFlag = false;
		handler.removeMessages(MON_PULL_ACTION_LTEND);

	}

	public void doMonPullActionLTEndAction(){
		if( MyApp.monitorPullActionFlag){
			// Notifies MyApp only when the monitor window is still open, that is, when the timer
			// fired without a cancel.
			myApp.sendMonitorPullActionLtEnd();
		}
	}

	public void doMonPullActionLTEnd(){
		// Asks MyApp to send the finished signal, which update turns into a new card read.
		myApp.sendFinishedGetCardAction();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers again after onPause removed this screen.
		myApp.addObserver2(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While paused, this screen receives no MyApp messages.
		myApp.removeObserver(this);
	}

	@Override
	protected void onDestroy() {
		// Unregistering stops onEvent from firing after the screen is gone.
		eventBus.unregister(this);
		super.onDestroy();
	}

	public boolean isOnline() {
		ConnectivityManager cm =
				(ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which counts as offline.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

}
