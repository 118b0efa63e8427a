/*
 * Shows one message card, chosen by the "cardId" intent extra. The card has a picture pager with
 * dot indicators, its text and age, the author, counters and up to five comments; the user can
 * favorite, like or comment on it, or swipe right to close. When a network is active, onCreate
 * asks the app object to fetch card actions and waits for its notification; offline, it reads the
 * local database at once. Either way GetCardAT fills the data fields and then calls initView and
 * setCardDetail. Favorite, like and comment posts run on worker threads and report back to the
 * main thread through saveHandle codes 0–8.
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
import com.bellebex.main.card.impl.CardService;
import com.bellebex.main.d.identity.IdentityDoc;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.data.business.UserSessionApi;
import com.bellebex.main.docstore.LuckyDocApi;
import com.bellebex.main.service.callback.StartCallbackAdapter;
import com.bellebex.main.service.cardaction.CardActionService;
import com.bellebex.main.dataobject.CACommonActionData;
import com.bellebex.main.dataobject.CASocialCommentData;
import com.bellebex.main.dataobject.CASocialFavoriteData;
import com.bellebex.main.dataobject.CASocialLikeData;
import com.bellebex.main.dataobject.CCMessageCardData;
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
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * Implements ChangeListener so the app object can push string notifications into update(); they
 * are registered in onCreate and onResume and removed in onPause.
 */
public class MessageActivityLQ extends BaseActivity implements View.OnClickListener, ChangeListener {

    private static final String TAG = "MessageActivityLQ";

    /**
     * Read from the "cardId" intent extra. It names the card document and is used for attachment
     * paths, action data and the copy in MyApp.currentKey.
     */
    private String cardId;
    private CardService cardDoc;

    private IdentityDoc identityDoc;
    private UserSessionApi userDoc;

    /**
     * These three are filled on a background thread by GetCardAT.doInBackground and stay null
     * until it finishes. Every reader runs after that, because the click listeners are only
     * attached in initView.
     */
    private CICommonIdentityData myselfIDData;
    private CCMessageCardData cardData;
    private CICommonIdentityData cardIDData;

    /**
     * The comments currently shown. addNewComment inserts new ones at index 0, and goToCommentList
     * passes the whole list on.
     */
    private ArrayList<CASocialCommentData> commentDataList;

    private LinearLayout llMain;
    private RelativeLayout rlCommentMain;
    private ViewPager viewPager;
    private ViewGroup group;
    private ImageView ivUserIcon;
    private TextView tvActionBarTitle;
    private TextView tvMessageContent;
    private TextView tvTime;
    private TextView tvGotoCommentList;
    private TextView tvUserName;
    private TextView tvUserDetail;
    private TextView tvMeetingCount;
    private TextView tvFavoriteCount;
    private TextView tvCommentCount;
    private TextView tvCommentCountInList;
    private TextView tvLikeCount;
    private View llFavoriteButton;
    private View llCommentButton;
    private View llLikeButton;
    private LinearLayout llCommentContentContainer;
    private EditText edComment;
    private View rlInputComment;
    private View btnCommitComment;
    /**
     * One dot view per picture. The page listener re-colours them so only the dot at the current
     * position is focused.
     */
    private ImageView[] tips;
    private ImageView[] mImageViews;
    private ImageView ivFavoriteButton;
    private ImageView ivLikeButton;
    private ImageView ivActionBarBack;

    /**
     * The swipe thresholds: distance is in raw screen pixels, and speed is in pixels per second
     * because of computeCurrentVelocity(1000).
     */
    private static final int XDISTANCE_MIN = 150;
    private static final int XSPEED_MIN = 200;
    private float xDown;
    private float xMove;
    private VelocityTracker mVelocityTracker;

    private CardActionService cardActionDoc;

    /**
     * Shared by the initial load, the three post actions and the event handler. Every dismiss also
     * sets it to null, so a null value means no dialog is held.
     */
    private ProgressDialog progressDialog = null;
    private LuckyDocApi iLuckyDoc;
    private String luckyNumStr;
    private Bus eventBus;
    private Picasso picasso;

    /**
     * Codes for the handler field. They are separate from the literal 0–8 codes used by
     * saveHandle.
     */
    private static final int HANDLE_FINISHED_GET_CARD_ACTION = 1;
    private static final int HANDLE_MONITOR_PULL_ACTION = 2;
    private static final int HANDLE_CANCEL_MONITOR_PULL_ACTION = 3;
    private static final int MON_PULL_ACTION_LTEND = 4;
    private static final int HANDLE_MONITOR_PULL_ACTION_LT_END = 5;

    private MyApp myApp;

    private Database allDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, because the platform rejects window features requested
        // after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_activity_message);

        myApp = (MyApp) getApplication();
        // Subscribes to the app's string notifications, which arrive in update().
        myApp.addObserver2(this);

        allDatabase = CouchbaseManager.getInstance(this).getAllHello();

        Intent intent = getIntent();
        cardId = intent.getStringExtra("cardId");
        // Published on a static field of MyApp, so it is visible outside this activity.
        MyApp.currentKey = cardId;


        //----- picasso configured
        picasso = PicassoAgent.getInstance(getApplication(), allDatabase).getPicasso();

        //------------- init data object

        //----- CardDoc init
        cardDoc = (CardService) ServiceFactory.create(CardService.class);
        // Each service comes from ServiceFactory and is initialised with this context here, before
        // GetCardAT or any click handler uses it.
        cardDoc.init(this);

        //----- IdentityDoc init
        identityDoc = (IdentityDoc) ServiceFactory.create(IdentityDoc.class);
        identityDoc.initDatabases(this);

        //----- UserDoc init
        userDoc = (UserSessionApi) ServiceFactory.create(UserSessionApi.class);

        //----- luckyDoc init
        iLuckyDoc = (LuckyDocApi) ServiceFactory.create(LuckyDocApi.class);

        iLuckyDoc.openDatabase(this);

        //----- actionDoc
        cardActionDoc = (CardActionService) ServiceFactory.create(CardActionService.class);
        cardActionDoc.init(this);

        eventBus = OttoBus.getInstance().getOttoBus();

        // Registers for Otto events so onEvent receives MonPullActionLTEndEvent; onDestroy
        // unregisters it.
        eventBus.register(this);

        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Online, the load is started indirectly. Once the app reports
        // FINISHED_GET_CARD_ACTION_MSG through update(), the handler runs GetCardAT. Offline,
        // GetCardAT runs straight away on the local database.
        if (isOnline()) {
            progressDialog = ProgressDialog.show(this, "请稍等", "网络下载中...", true);
            myApp.sendGetCardAction();
        } else {
            progressDialog = ProgressDialog.show(this, "请稍等", "数据加载中...", true);
            new GetCardAT(allDatabase, cardId).execute();
        }
    }

    @Subscribe
    public void onEvent(MonPullActionLTEndEvent event) {
        // The dialog is closed only while the pull-monitor flag is set.
        // doScheduleMonitorPullAction sets it, and a cancel or the fired timeout clears it.
        if (MyApp.monitorPullActionFlag) {
            if (null != progressDialog) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Must run only after GetCardAT has set cardData, because the favorite and like state is read
     * from it here. Attaching the listeners here also keeps taps from reaching onClick before the
     * data exists.
     */
    private void initView() {
        tvActionBarTitle = (TextView) findViewById(R.id.tv_action_bar_title);
        llMain = (LinearLayout) findViewById(R.id.main_ll);
        rlCommentMain = (RelativeLayout) findViewById(R.id.rl_input_comment_blank);
        rlCommentMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the blank area behind the comment panel closes the panel, but only when
                // it is showing.
                if (rlInputComment.getVisibility() == View.VISIBLE) {
                    dismissCommentInput();
                }
            }
        });
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        group = (ViewGroup) findViewById(R.id.viewGroup);
        tvMessageContent = (TextView) findViewById(R.id.tv_message_content);
        tvTime = (TextView) findViewById(R.id.tv_time);
        ivUserIcon = (ImageView) findViewById(R.id.iv_user_icon);
        tvUserName = (TextView) findViewById(R.id.tv_user_name);
        tvUserDetail = (TextView) findViewById(R.id.tv_user_detail);
        tvMeetingCount = (TextView) findViewById(R.id.tv_meeting_count);
        tvFavoriteCount = (TextView) findViewById(R.id.tv_favorite_count);
        tvCommentCount = (TextView) findViewById(R.id.tv_comment_count);
        tvLikeCount = (TextView) findViewById(R.id.tv_like_count);
        tvCommentCountInList = (TextView) findViewById(R.id.tv_comment_count_in_list);
        ivActionBarBack = (ImageView) findViewById(R.id.iv_action_bar_back_button);
        tvGotoCommentList = (TextView) findViewById(R.id.tv_goto_comment_list);
        llFavoriteButton = findViewById(R.id.ll_favorite_button);
        ivFavoriteButton = (ImageView) findViewById(R.id.iv_1);
        llCommentButton = findViewById(R.id.ll_comment_button);
        llLikeButton = findViewById(R.id.ll_like_button);
        ivLikeButton = (ImageView) findViewById(R.id.iv_like_button);
        llCommentContentContainer = (LinearLayout) findViewById(R.id.ll_comment_content_container);
        rlInputComment = findViewById(R.id.rl_input_comment);
        edComment = (EditText) findViewById(R.id.ed_comment);
        btnCommitComment = findViewById(R.id.btn_commit_comment);

        // Sets the starting icon and colour from the card's own flags. Later, saveHandle cases 2,
        // 3, 5 and 6 flip both the flag and the icon together.
        if (cardData.isSavecheckit()) {
            ivFavoriteButton.setBackgroundResource(R.drawable.icon_favorited);
            tvFavoriteCount.setTextColor(getResources().getColor(R.color.ed_color));
        }

        if (cardData.isLikecheckit()) {
            ivLikeButton.setBackgroundResource(R.drawable.icon_liked);
            tvLikeCount.setTextColor(getResources().getColor(R.color.ed_color));
        }

        // a fast swipe to the right closes the activity
        llMain.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each event goes to the tracker before the switch, so the velocity read on a move
                // includes that move.
                createVelocityTracker(event);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        xDown = event.getRawX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        xMove = event.getRawX();
                        // Example: xDown 100 and xMove 300 give a distance of 200, which is over
                        // 150; at 250 px/s, which is over 200, the activity finishes. A leftward
                        // drag gives a negative distance and never closes it, even though the
                        // speed is absolute.
                        int distance = (int) (xMove - xDown);
                        int xSpeed = getScrollVelocity();
                        if (distance > XDISTANCE_MIN && xSpeed > XSPEED_MIN) {
                            MessageActivityLQ.this.finish();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // The tracker is recycled only on ACTION_UP. A move can only follow a down
                        // that created the tracker, so it is non-null whenever getScrollVelocity
                        // runs.
                        recycleVelocityTracker();
                        break;
                }
                // Returning true consumes every touch on llMain, so this listener receives the
                // whole gesture from DOWN through UP.
                return true;
            }
        });

        ivActionBarBack.setOnClickListener(this);
        tvGotoCommentList.setOnClickListener(this);
        llFavoriteButton.setOnClickListener(this);
        llCommentButton.setOnClickListener(this);
        llLikeButton.setOnClickListener(this);
        btnCommitComment.setOnClickListener(this);
        ivUserIcon.setOnClickListener(this);


    }

    /**
     * Lazily obtains one tracker and keeps adding movements to it until recycleVelocityTracker
     * releases it.
     */
    private void createVelocityTracker(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
    }

    /**
     * The caller must have created the tracker first. After this, the next createVelocityTracker
     * call obtains a fresh one.
     */
    private void recycleVelocityTracker() {
        mVelocityTracker.recycle();
        mVelocityTracker = null;
    }

    /**
     * The velocity is taken as an absolute value, so direction is ignored here; the sign check on
     * distance in the touch listener handles direction.
     */
    private int getScrollVelocity() {
        mVelocityTracker.computeCurrentVelocity(1000);
        int velocity = (int) mVelocityTracker.getXVelocity();
        return Math.abs(velocity);
    }

    /**
     * Fills every view from the data GetCardAT loaded. GetCardAT can run again on later
     * notifications, so this method clears its containers before rebuilding.
     */
    private void setCardDetail() {
        tvActionBarTitle.setText("晒详情");

        //picturesset as series
        List<String> picturesset = cardData.getPicturespath();

        TopicImagesAdapter adapter = new TopicImagesAdapter(this,
                cardId,
                picturesset);

        // Removes the dots from an earlier call so they are not duplicated.
        group.removeAllViews();
        // Sizes the arrays to the picture list; an empty list gives no dots. The first dot starts
        // focused, matching the pager's first page.
        tips = new ImageView[picturesset.size()];
        for (int i = 0; i < tips.length; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(6, 6));
            tips[i] = imageView;
            if (i == 0) {
                tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
            } else {
                tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
            }

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // These margins are plain pixel values, not dp.
            layoutParams.leftMargin = 5;
            layoutParams.bottomMargin = 80;
            layoutParams.rightMargin = 5;

            group.addView(imageView, layoutParams);
        }
        //-------------

        //--- mImageViews ---
        mImageViews = new ImageView[picturesset.size()];
        for (int i = 0; i < picturesset.size(); i++) {
            ImageView imageView = new ImageView(this);
            mImageViews[i] = imageView;
            imageView.setLayoutParams(
                    new ViewPager.LayoutParams());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            picasso.load("cbl_att://" + cardData.getCard_id() + "/cardimage" + i + ".jpg")
                    .into(imageView);
        }

        //----------------
        viewPager.setAdapter(adapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Logger.log(TAG, "---in scroll ,position is:" + position);
                // ViewPager reports the leftmost visible page as position during a drag. The
                // focused dot therefore moves to the new page only once it reaches the left edge.
                for (int i = 0; i < tips.length; i++) {
                    if (i == position) {
                        tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
                    } else {
                        tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                Logger.log(TAG, "---in select ,position is：" + position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Elapsed time is measured from the card's creation millis to now, and TimeAgo turns it
        // into display text.
        Long time = (long) GregorianCalendar.getInstance().getTimeInMillis();
        TimeAgo timeAgo = new TimeAgo(cardData.getCreatetimelong(), time);
        tvTime.setText(timeAgo.describe());
        tvMessageContent.setText(cardData.getText());


        // The author is taken first from the raw local document keyed by the card's identity id.
        // Without that document, the code falls back to the typed cardIDData that GetCardAT
        // loaded.
        Document userDoc = allDatabase.getExistingDocument(cardData.getIdentity_id());
        if (null != userDoc) {
            // NO_CACHE and NO_STORE make Picasso skip its memory cache, so the avatar is read from
            // the attachment again on every call.
            picasso.load("cbl_att://" + cardData.getIdentity_id() + "/bigphoto_s.jpg")
                    .transform(new CircleTransform(DisplayUtils.dpToPx(this, 35)))
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(ivUserIcon);

            // The identitytype property chooses which fields fill the name and detail; any other
            // value leaves both views unchanged.
            switch (userDoc.getProperty("identitytype").toString()) {
                case "BUSINESS":
                    tvUserName.setText(userDoc
                            .getProperty("name").toString());
                    tvUserDetail.setText(userDoc
                            .getProperty("company").toString()
                            + "/"
                            + userDoc
                            .getProperty("position").toString());
                    break;
                case "SOCIAL":
                    tvUserName.setText(userDoc
                            .getProperty("nickname").toString());
                    tvUserDetail.setText(userDoc
                            .getProperty("slogan").toString());
                    break;
            }
        } else {


            picasso.load("cbl_att://" + cardIDData.getIdentityid() + "/bigphoto_s.jpg")
                    .transform(new CircleTransform(DisplayUtils.dpToPx(this, 35)))
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(ivUserIcon);
            switch (cardIDData.getIdentitytype()) {
                case BUSINESS:
                    CIBusinessIdentityData businessIdentityData = (CIBusinessIdentityData) cardIDData;
                    tvUserName.setText(businessIdentityData.getName());
                    tvUserDetail.setText(businessIdentityData.getCompanyposition());
                    break;
                case SOCIAL:
                    CISocialIdentityData socialIdentityData = (CISocialIdentityData) cardIDData;
                    tvUserName.setText(socialIdentityData.getNickname());
                    tvUserDetail.setText(socialIdentityData.getSlogan());
                    break;
                default:
                    break;
            }
        }

        // The counters are written as plain integers because saveHandle and addNewComment later
        // parse these TextViews with Integer.parseInt.
        tvMeetingCount.setText(luckyNumStr);
        tvFavoriteCount.setText(String.valueOf(cardData.getSavenumber()));
        tvCommentCount.setText(String.valueOf(cardData.getCommentnumber()));
        tvCommentCountInList.setText(String.valueOf(cardData.getCommentnumber()));
        tvLikeCount.setText(String.valueOf(cardData.getSupportnumber()));

        commentDataList = cardData.getCommentList();

        // An empty list replaces null so that addNewComment can always insert at index 0.
        if (null == commentDataList) {
            commentDataList = new ArrayList<CASocialCommentData>();
        }

        llCommentContentContainer.removeAllViews();
        initComment(commentDataList);
    }

    /**
     * Fills the comment container with up to five rows. The "more" link appears only from six
     * comments up: 3 comments show three rows with no link; 8 comments show five rows and the
     * link.
     */
    private void initComment(List<CASocialCommentData> commentDataList) {
        if (null == commentDataList || commentDataList.size() == 0) {
            tvGotoCommentList.setVisibility(View.INVISIBLE);
            return;
        } else if (commentDataList.size() < 6) {
            tvGotoCommentList.setVisibility(View.INVISIBLE);
        } else {
            tvGotoCommentList.setVisibility(View.VISIBLE);
        }

        // show at most the first five comments
        for (int i = 0; i < 5; i++) {
            // With fewer than five comments, get(i) throws IndexOutOfBoundsException and the break
            // ends the loop. Any other failure while building a row also stops at that row.
            try {
                llCommentContentContainer.addView(getCommentViewByCommentData(commentDataList
                        .get(i)));
            } catch (Exception e) {
                break;
            }
        }

    }

    /**
     * Inflates one comment row. As in setCardDetail, the author comes from the local identity
     * document when it exists, otherwise from the comment's own identity data.
     */
    private View getCommentViewByCommentData(CASocialCommentData data) {
        View v = View.inflate(this, R.layout.view_comment, null);
        CircleImage commentViewUserIcon = (CircleImage) v
                .findViewById(R.id.comment_view_user_icon);
        TextView commentViewUserName = (TextView) v
                .findViewById(R.id.comment_view_user_name);
        TextView commentViewUserDetail = (TextView) v
                .findViewById(R.id.comment_view_user_detail);
        TextView commentViewCommentTime = (TextView) v
                .findViewById(R.id.comment_view_comment_time);
        TextView commentViewCommentContent = (TextView) v
                .findViewById(R.id.comment_view_comment_content);

        // Looks up the commenter's identity document by the identity id embedded in the comment.
        Document userDoc = allDatabase.getExistingDocument(data.getIdentityData().getIdentityid());
        if (null != userDoc) {
            //load avatar to commentViewUserIcon;
            picasso.load("cbl_att://" + data.getIdentityData().getIdentityid() + "/bigphoto_s.jpg")
                    .transform(new CircleTransform(DisplayUtils.dpToPx(this, 35)))
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(commentViewUserIcon);

            switch (userDoc.getProperty("identitytype").toString()) {
                case "BUSINESS":
                    commentViewUserName.setText(userDoc
                            .getProperty("name").toString());
                    commentViewUserDetail.setText(userDoc
                            .getProperty("company").toString()
                            + "/"
                            + userDoc
                            .getProperty("position").toString());
                    break;
                case "SOCIAL":
                    commentViewUserName.setText(userDoc
                            .getProperty("nickname").toString());
                    commentViewUserDetail.setText(userDoc
                            .getProperty("slogan").toString());
                    break;
            }

        } else {
            //load avatar to commentViewUserIcon;
            picasso.load("cbl_att://" + data.getAction_docid() + "/bigphoto_s.jpg")
                    .transform(new CircleTransform(DisplayUtils.dpToPx(this, 35)))
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(commentViewUserIcon);

            switch (data.getIdentityData().getIdentitytype()) {
                case BUSINESS:
                    CIBusinessIdentityData identityData1 = (CIBusinessIdentityData) data
                            .getIdentityData();
                    commentViewUserName.setText(identityData1.getName());
                    commentViewUserDetail.setText(identityData1.getCompanyposition());
                    break;
                case SOCIAL:
                    CISocialIdentityData identityData2 = (CISocialIdentityData) data
                            .getIdentityData();
                    commentViewUserName.setText(identityData2.getNickname());
                    commentViewUserDetail.setText(identityData2.getSlogan());
                    break;
                default:
                    break;
            }
        }

        // Shows an absolute timestamp in the device's default time zone, unlike the relative age
        // used for the card. A new formatter is made on each call.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String time = sdf.format(new Date(data.getCreatetimelong()));
        commentViewCommentTime.setText(time);
        commentViewCommentContent.setText(data.getText());
        return v;
    }

    // make the effect for click button.
    @Override
    public void onClick(View v) {
        // Only the views registered in initView reach this switch.
        switch (v.getId()) {
            case R.id.iv_action_bar_back_button:
                this.finish();
                break;
            case R.id.iv_user_icon:
                Intent intent = new Intent();
                // Opens the author's detail screen, passing the card author's user id as
                // "user_id".
                intent.setClass(MessageActivityLQ.this, ManDetailsActivityLQ.class);
                intent.putExtra("user_id", cardIDData.getUser_id());
                startActivity(intent);

                break;

            case R.id.ll_favorite_button:
                // The progress dialog shows before the worker thread starts; saveHandle code 0
                // closes it.
                if (progressDialog == null) {
                    progressDialog = ProgressDialog.show(this, "请稍等", "发布中...", true);
                    progressDialog.show();
                } else {
                    progressDialog.show();
                }
                doPostSaveInThread();
                HashMap<String, String> hMap = new HashMap<String, String>();
                hMap.put("type", "save");
                // The analytics event is sent as soon as the post is started, whether or not it
                // later succeeds.
                MobclickAgent.onEvent(this, "shai_action", hMap);
                break;

            case R.id.ll_comment_button:
                showCommentInput();
                break;

            case R.id.ll_like_button:
                if (progressDialog == null) {
                    progressDialog = ProgressDialog.show(this, "请稍等", "发布中...", true);
                    progressDialog.show();
                } else {
                    progressDialog.show();
                }
                doPostLikeInThread();
                HashMap<String, String> hMap2 = new HashMap<String, String>();
                hMap2.put("type", "zan");
                MobclickAgent.onEvent(this, "shai_action", hMap2);
                break;
            case R.id.tv_goto_comment_list:
                goToCommentList();
                break;
            case R.id.btn_commit_comment:
                // Empty input shows a toast and posts nothing, but the analytics event below is
                // still sent.
                if (checkComment()) {
                    if (progressDialog == null) {
                        progressDialog = ProgressDialog.show(this, "请稍等", "发布中...", true);
                        progressDialog.show();
                    } else {
                        progressDialog.show();
                    }
                    doPostCommentInThread();
                }
                HashMap<String, String> hMap3 = new HashMap<String, String>();
                hMap3.put("type", "commitcomment");
                MobclickAgent.onEvent(this, "shai_action", hMap3);
                break;
        }
    }

    /**
     * Runs postLike off the main thread. The finally block sends code 0 even when postLike throws,
     * so the dialog is closed. The callback's onFinish also sends 0; the second one finds
     * progressDialog null and does nothing.
     */
    private void doPostLikeInThread() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    postLike();
                } catch (Exception e) {
                    CoreLogWriter.logException(e);
                } finally {
                    Message msg = new Message();
                    msg.what = 0;
                    saveHandle.sendMessage(msg);
                }

            }
        };
        thread.start();
    }

    /**
     * toggleCardAction decides whether to add or remove the like. Its callbacks map onto
     * saveHandle codes: 1 on failure, which changes nothing on screen; 2 on removal; 3 on
     * addition. All UI work goes through the handler.
     */
    private void postLike() {
        final CASocialLikeData data = new CASocialLikeData(myselfIDData, cardId);
        cardActionDoc.toggleCardAction(data, new StartCallbackAdapter() {
            @Override
            public void onSuccess() {
                // After a successful toggle, asks the app to refresh the action numbers.
                myApp.sendUpdateActionNumForI();
            }

            @Override
            public void onSuccessReturn(String action_docid) {
                //do nothing
            }

            @Override
            public void onFailure(String err_Info) {
                Message msg1 = new Message();
                msg1.what = 1;
                saveHandle.sendMessage(msg1);
            }

            @Override
            public void onDelSuccess() {
                Message msg1 = new Message();
                msg1.what = 2;
                saveHandle.sendMessage(msg1);
            }


            @Override
            public void onAddSuccess() {
                Message msg1 = new Message();
                msg1.what = 3;
                saveHandle.sendMessage(msg1);
            }

            @Override
            public void onFinish() {
                Message msg = new Message();
                msg.what = 0;
                saveHandle.sendMessage(msg);
            }
        });
    }

    /**
     * Created in a field initializer while the activity is constructed, so the Handler binds to
     * the main looper and runs these cases on the UI thread, whichever thread sent the message.
     */
    Handler saveHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    break;
                case 1://like failed

                    break;
                case 2://like removed
                    // The flag check makes a second removal report a no-op, so the count is not
                    // lowered twice.
                    if (cardData.isLikecheckit()) {
                        cardData.setLikecheckit(false);

                        // The count is read back from the TextView. Example: the text "0" gives
                        // -1, which is clamped, so "0" is shown.
                        int liketextnow = Integer.parseInt(tvLikeCount.getText().toString()) - 1;
                        tvLikeCount.setText((liketextnow > -1) ? String.valueOf(liketextnow) : "0");
                        ivLikeButton.setBackgroundResource(R.drawable.icon_like);
                        tvLikeCount.setTextColor(getResources().getColor(R.color.gray_ds));
                    }
                    break;
                case 3://like added
                    // Mirrors case 2: the flag check keeps a repeated add report from raising the
                    // count twice.
                    if (!cardData.isLikecheckit()) {
                        cardData.setLikecheckit(true);

                        int liketextnow = Integer.parseInt(tvLikeCount.getText().toString()) + 1;
                        tvLikeCount.setText(String.valueOf(liketextnow));
                        ivLikeButton.setBackgroundResource(R.drawable.icon_liked);
                        tvLikeCount.setTextColor(getResources().getColor(R.color.ed_color));
                    }
                    break;
                case 4://save failed

                    break;
                case 5://favorite removed
                    if (cardData.isSavecheckit()) {
                        cardData.setSavecheckit(false);

                        int favtextnow = Integer.parseInt(tvFavoriteCount.getText().toString()) - 1;
                        tvFavoriteCount.setText((favtextnow > -1) ? String.valueOf(favtextnow) : "0");
                        ivFavoriteButton.setBackgroundResource(R.drawable.icon_favorite);
                        tvFavoriteCount.setTextColor(getResources().getColor(R.color.gray_ds));
                    }
                    break;
                case 6://favorite added
                    if (!cardData.isSavecheckit()) {
                        cardData.setSavecheckit(true);

                        int favtextnow = Integer.parseInt(tvFavoriteCount.getText().toString()) + 1;
                        tvFavoriteCount.setText(String.valueOf(favtextnow));
                        ivFavoriteButton.setBackgroundResource(R.drawable.icon_favorited);
                        tvFavoriteCount.setTextColor(getResources().getColor(R.color.ed_color));
                    }
                    break;
                case 7://when add comment success
                    // The new comment takes its text from the edit box, so it must be built before
                    // dismissCommentInput clears that text. Its action_docid comes from msg.obj,
                    // which postComment sets.
                    CASocialCommentData socialCommentData = new CASocialCommentData(myselfIDData, cardId);
                    socialCommentData.setText(edComment.getText().toString());
                    socialCommentData.setAction_docid((String) msg.obj);
                    addNewComment(socialCommentData);
                    dismissCommentInput();

                    break;
                case 8://when add comment fail
                    break;
            }
            return;
        }

        ;
    };

    /**
     * Same thread pattern as doPostLikeInThread; code 0 is sent from finally and again from
     * onFinish.
     */
    private void doPostSaveInThread() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    postSave();
                } catch (Exception e) {
                    CoreLogWriter.logException(e);
                } finally {
                    Message msg = new Message();
                    msg.what = 0;
                    saveHandle.sendMessage(msg);
                }

            }
        };
        thread.start();
    }

    /**
     * Same toggle pattern as postLike but for favorites, mapping failure, removal and addition to
     * codes 4, 5 and 6.
     */
    private void postSave() {
        final CASocialFavoriteData data = new CASocialFavoriteData(myselfIDData, cardId);
        cardActionDoc.toggleCardAction(data, new StartCallbackAdapter() {
            @Override
            public void onSuccess() {
                myApp.sendUpdateActionNumForI();
            }

            @Override
            public void onSuccessReturn(String action_docid) {
                //do nothing
            }

            @Override
            public void onFailure(String err_Info) {
                Message msg1 = new Message();
                msg1.what = 4;
                saveHandle.sendMessage(msg1);
            }

            @Override
            public void onDelSuccess() {
                Message msg1 = new Message();
                msg1.what = 5;
                saveHandle.sendMessage(msg1);
            }


            @Override
            public void onAddSuccess() {
                Message msg1 = new Message();
                msg1.what = 6;
                saveHandle.sendMessage(msg1);
            }

            @Override
            public void onFinish() {
                Message msg = new Message();
                msg.what = 0;
                saveHandle.sendMessage(msg);
            }
        });
    }

    private boolean checkComment() {
        // TextUtils.isEmpty is true only for zero length, so text made only of spaces still counts
        // as a valid comment.
        if (!TextUtils.isEmpty(edComment.getText().toString())) {
            return true;
        }
        Toast.makeText(this, "评论内容不能为空", Toast.LENGTH_SHORT).show();
        return false;
    }

    private void doPostCommentInThread() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    postComment();
                } catch (Exception e) {
                    CoreLogWriter.logException(e);
                } finally {
                    Message msg = new Message();
                    msg.what = 0;
                    saveHandle.sendMessage(msg);
                }

            }
        };
        thread.start();
    }

    /**
     * Reads the comment text on the worker thread. Success returns the new action's document id as
     * code 7, and failure gives code 8. The add and remove callbacks are left empty for comments.
     */
    private void postComment() {
        final CASocialCommentData data = new CASocialCommentData(myselfIDData, cardId);
        data.setText(edComment.getText().toString());
        cardActionDoc.toggleCardAction(data, new StartCallbackAdapter() {
            @Override
            public void onSuccess() {
                myApp.sendUpdateActionNumForI();
            }

            @Override
            public void onSuccessReturn(String action_docid) {
                Message msg1 = new Message();
                msg1.what = 7;
                msg1.obj = action_docid;
                saveHandle.sendMessage(msg1);
            }

            @Override
            public void onFailure(String err_Info) {
                Message msg1 = new Message();
                msg1.what = 8;
                saveHandle.sendMessage(msg1);
            }

            @Override
            public void onDelSuccess() {
            }


            @Override
            public void onAddSuccess() {
            }

            @Override
            public void onFinish() {
                Message msg = new Message();
                msg.what = 0;
                saveHandle.sendMessage(msg);
            }
        });
    }

    private void goToCommentList() {
        Intent intent = new Intent(this, CommentListActivity.class);
        // The ArrayList is passed through the Serializable overload of putExtra, so every element
        // must serialize when the intent is sent.
        intent.putExtra("comment_list", commentDataList);
        startActivity(intent);
    }

    /**
     * Shows the input panel and focuses the edit box. toggleSoftInput then flips the keyboard
     * state instead of forcing it open.
     */
    private void showCommentInput() {
        rlInputComment.setVisibility(View.VISIBLE);
        edComment.requestFocus();
        InputMethodManager appService = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        appService
                .toggleSoftInput(InputMethodManager.RESULT_UNCHANGED_SHOWN,
                        InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Clears the text, hides the panel and closes the keyboard using the panel's window token.
     */
    private void dismissCommentInput() {
        edComment.setText("");
        rlInputComment.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rlInputComment.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        // The null check covers a back press before initView has run. While the panel is showing,
        // back only hides it; unlike dismissCommentInput, this keeps the typed text and leaves the
        // keyboard alone.
        if (rlInputComment != null && rlInputComment.getVisibility() != View.GONE) {
            rlInputComment.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    private CACommonActionData getCommonActionData() {
        CACommonActionData data = new CACommonActionData();
        data.setIdentityData(identityDoc.getOwnIdentity(this));
        data.setCard_docid(cardId);
        return data;
    }

    /**
     * Puts the newest comment first and rebuilds the five-row view. Once there are more than five
     * comments, the new row pushes the oldest visible one out, and at six the "more" link appears.
     * Both comment counters go up by parsing their current text.
     */
    private void addNewComment(CASocialCommentData data) {
        commentDataList.add(0, data);
        llCommentContentContainer.removeAllViewsInLayout();
        initComment(commentDataList);
        tvCommentCount.setText(String.valueOf(Integer.parseInt(tvCommentCount
                .getText().toString()) + 1));
        tvCommentCountInList
                .setText(String.valueOf(Integer.parseInt(tvCommentCountInList
                        .getText().toString()) + 1));
    }

    /**
     * Inner, non-static task: it writes the activity's data fields in the background and then
     * builds the views on the main thread.
     */
    public class GetCardAT extends AsyncTask<Void, Void, Boolean> {
        private Database database;
        private String cardid;

        public GetCardAT(Database database, String cardid) {
            this.database = database;
            this.cardid = cardid;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            Boolean res = false;

            try {
                // The card is loaded first because the number document and the lucky count below
                // both depend on it.
                cardData = cardDoc.getMessageCard(database, cardid);

                ActionNumberStore.saveNumberDocument(database, cardData);

                // The user's own identity is the default identity document for the logged-in user
                // id in MyApp.profileData.
                myselfIDData = identityDoc
                        .getIdentityByDocId(IdentityStore.getDefaultByUserId(database,
                                        MyApp.profileData.getUser_id())
                                        .getId());

                cardIDData = cardDoc.getIdentity(database, cardid);
                luckyNumStr = iLuckyDoc.getDisplayCount(cardData.getUser_id());

                // The result is true only when a card was loaded. Any exception in the steps above
                // leaves it false.
                res = (null != cardData) ? true : false;

            } catch (Exception e) {
                e.printStackTrace();
                CoreLogWriter.logException(e);
            }

            return res;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The dialog is dismissed whether the load succeeded or not.
            if (null != progressDialog) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // On failure no views are filled and no listeners are attached, so the screen stays
            // inert.
            if (result) {
                initView();
                setCardDetail();
            }
        }
    }

    //===========================
    @Override
    public void update(Subscribable ss, Object data) {
        // Casts the notification object to String and compares it with the four notification
        // names. Each match becomes a handler message, so the work runs on the main thread
        // whichever thread notified.
        Logger.log(TAG, "update(" + data + ")");
        if (((String) data).equals("FINISHED_GET_CARD_ACTION_MSG")) {
            Message msg = handler.obtainMessage(HANDLE_FINISHED_GET_CARD_ACTION);
            handler.sendMessage(msg);
        }

        if (((String) data).equals("MONITOR_PULL_ACTION")) {
            Message msg = handler.obtainMessage(HANDLE_MONITOR_PULL_ACTION);
            handler.sendMessage(msg);
        }

        if (((String) data).equals("CANCEL_MONITOR_PULL_ACTION")) {
            Message msg = handler.obtainMessage(HANDLE_CANCEL_MONITOR_PULL_ACTION);
            handler.sendMessage(msg);
        }

        if (((String) data).equals("MONITOR_PULL_ACTION_LT_END")) {
            Message msg = handler.obtainMessage(HANDLE_MONITOR_PULL_ACTION_LT_END);
            handler.sendMessage(msg);

        }
    }

    // using a message queue to handle progressDialog
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Reuses an open dialog by changing its message, or opens a new one. Then the card
                // is reloaded; each such notification starts another GetCardAT.
                case HANDLE_FINISHED_GET_CARD_ACTION:
                    if (null != progressDialog) {
                        progressDialog.setMessage("数据读取中");
                    } else {
                        progressDialog = ProgressDialog.show(MessageActivityLQ.this, "请稍等", "数据加载中...", true);
                    }
                    new GetCardAT(allDatabase, cardId).execute();
                    break;

                case HANDLE_MONITOR_PULL_ACTION:
                    doScheduleMonitorPullAction();
                    break;
                case HANDLE_CANCEL_MONITOR_PULL_ACTION:
                    doCancelMonPullActionEnd();
                    break;

                // The delayed timeout has fired. Its action runs first, reading the flag while
                // still set, and only then is the flag cleared.
                case MON_PULL_ACTION_LTEND:
                    doMonPullActionLTEndAction();
                    MyApp.monitorPullActionFlag = false;
                    break;

                case HANDLE_MONITOR_PULL_ACTION_LT_END:
                    doMonPullActionLTEnd();

                    break;

            }
        }

        ;
    };

    /**
     * Restarts the 6000 ms timeout: the pending one is cancelled first, then the flag is set after
     * the cancel has cleared it. Example: scheduling at 0 s and again at 4 s makes the timeout
     * fire at 10 s, not 6 s.
     */
    public void doScheduleMonitorPullAction() {
        Logger.log(TAG, "zzf5.1: doScheduleMonitorPullAction()");
        doCancelMonPullActionEnd();
        Message msg = handler.obtainMessage(MON_PULL_ACTION_LTEND);
        handler.sendMessageDelayed(msg, 6000);
        MyApp.monitorPullActionFlag = true;

    }

    /**
     * Clears the flag and drops any pending timeout message, so onEvent stops closing the dialog.
     */
    public void doCancelMonPullActionEnd() {
        Logger.log(TAG, "doCancelMonPullActionEnd()");
        MyApp.monitorPullActionFlag = false;
        handler.removeMessages(MON_PULL_ACTION_LTEND);
    }

    public void doMonPullActionLTEndAction() {
        // The app is notified only if no cancel cleared the flag in the meantime.
        if (MyApp.monitorPullActionFlag) {
            myApp.sendMonitorPullActionLtEnd();
        }
    }

    public void doMonPullActionLTEnd() {
        // Asks the app to send its finished-get-card-action notification.
        myApp.sendFinishedGetCardAction();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-subscribes to the app notifications that onPause removed.
        myApp.addObserver2(this);
    }

    ;

    @Override
    protected void onPause() {
        super.onPause();
        myApp.removeObserver(this);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so the bus stops delivering events to this instance.
        eventBus.unregister(this);
        super.onDestroy();
    }

    ;

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Reports online only when an active network exists and is connected; having no active
        // network counts as offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    ;
}
