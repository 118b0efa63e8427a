/*
 * Shows one project card's detail page and lets the current user like, save, comment on, invest
 * in, report, cooperate with or join it. Card data comes from the local Couchbase database through
 * GetCardAT. When a network is available, onCreate first asks MyApp to fetch card actions and only
 * loads once update receives FINISHED_GET_CARD_ACTION_MSG; offline, it loads at once. Only after
 * GetCardAT succeeds do initView and setCardDetail run, in that order, so the view fields and the
 * card, identity and list fields are filled before the action handlers use them. Each user action
 * calls toggleCardAction on a worker thread, and its callbacks post numbered messages to
 * saveHandle, which updates counts, icons and lists on the main thread. A second handler debounces
 * pull-monitoring notices from MyApp with a six-second delayed message and the shared flag
 * MyApp.monitorPullActionFlag.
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
import com.bellebex.main.data.business.UserSessionApi;
import com.bellebex.main.service.callback.StartCallbackAdapter;
import com.bellebex.main.card.impl.CardService;
import com.bellebex.main.service.cardaction.CardActionService;
import com.bellebex.main.docstore.LuckyDocApi;
import com.bellebex.main.d.identity.IdentityDoc;
import com.bellebex.main.dataobject.CACommonActionData;
import com.bellebex.main.dataobject.CAPCooperateData;
import com.bellebex.main.dataobject.CAPInvestData;
import com.bellebex.main.dataobject.CAPJoinData;
import com.bellebex.main.dataobject.CAPReportData;
import com.bellebex.main.dataobject.CASocialCommentData;
import com.bellebex.main.dataobject.CASocialFavoriteData;
import com.bellebex.main.dataobject.CASocialLikeData;
import com.bellebex.main.dataobject.CCProjectCardData;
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
 * Acts as the click listener for every action control bound in initView, and as a ChangeListener
 * of MyApp so that update receives application notices while the page is subscribed.
 */
public class ProjectActivityLQ extends BaseActivity implements View.OnClickListener, ChangeListener{
    private final static String TAG = "ProjectActivityLQ";
    /**
     * Message codes for the handler field, not saveHandle. Codes 1, 2, 3 and 5 are posted from
     * update, one per application notice. MON_PULL_ACTION_LTEND is only posted as a delayed
     * message by doScheduleMonitorPullAction.
     */
    private final static int HANDLE_FINISHED_GET_CARD_ACTION = 1;
    private final static int HANDLE_MONITOR_PULL_ACTION = 2;
    private final static int HANDLE_CANCEL_MONITOR_PULL_ACTION = 3;
    private final static int MON_PULL_ACTION_LTEND = 4;
    private final static int HANDLE_MONITOR_PULL_ACTION_LT_END = 5;

    /**
     * These view fields are all bound in initView. Until the first successful load they are null,
     * so no code that touches them may run before GetCardAT finishes.
     */
    private TextView tvActivityContent, tvTime, tvProjectIndustry, tvUserName, tvUserDetail;
    private TextView tvMeetingCount, tvInvestCount, tvReportCount, tvJoinCount, tvCooperateCount;
    private TextView tvProjectIntroduceInRoll, tvCompanyNameInRoll, tvCompanyIntroduceInRoll, tvTeamMemberCountInRoll, tvCompanyCeoNameInRoll;
    private ImageView ivLikeButton,ivUserIcon, ivFavoriteButton;
    private View rlInvestButton, rlReportButton, rlCooperateButton, rlJoinButton, rlInputComment;
    private EditText edComment;
    private View tvGotoAllInvest, tvGotoAllReport, tvGotoAllCooperate, tvGotoAllJoin;
    private TextView tvGotoCommentList;
    private View ivActionBarBackButton;
    private View llFavoriteButton, llLikeButton, llCommentButton;
    private TextView tvActionBarTitle;
    private RelativeLayout rlCommentMain;
    private LinearLayout llMain;
    private TextView tvFavoriteCount, tvCommentCount, tvLikeCount, tvCommentCountInList;
    private TextView tvProjectTeamMemberCount, tvInvestCountInRoll, tvReportCountInRoll, tvCooperateCountInRoll, tvJoinCountInRoll;
    private TextView tvFinancingInRoll, tvCompanyPositionInRoll;
    private ViewPager viewPager;
    private ViewGroup group;
    /**
     * tips holds the page-indicator dots, one per card picture, and is recreated by setCardDetail
     * on each load.
     */
    private ImageView[] tips, mImageViews;
    /**
     * Each container shows at most five preview rows for its list. Each container is cleared and
     * refilled by its init*List method.
     */
    private ViewGroup llInvestContainer, llReportContainer, llCooperateContainer, llJoinContainer;
    private LinearLayout llCommentContentContainer;
    /**
     * Raw screen X of the touch-down and of the latest move event, in pixels. Their difference is
     * the swipe distance that is compared with XDISTANCE_MIN.
     */
    private float xDown, xMove;
    /**
     * Obtained lazily on the first touch event and recycled on ACTION_UP, so it is null between
     * gestures.
     */
    private VelocityTracker mVelocityTracker;
    /**
     * Thresholds for swipe-to-close, checked during one move event: the horizontal speed in pixels
     * per second and the rightward distance in pixels must both be exceeded.
     */
    private static final int XSPEED_MIN = 200;
    private static final int XDISTANCE_MIN = 150;
    /**
     * Shared by the initial load, every action button and both handlers. Code that dismisses it
     * also sets it to null, and code that shows it first checks for null, so the field refers to
     * at most one dialog at a time.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Document id of the card, read from the launching Intent's cardId extra. It keys the card
     * load, every action data object and the card-image attachment URIs.
     */
    private String cardId;
    private Database allDatabase;
    private Picasso picasso;
    private MyApp myApp;
    /**
     * Service objects created through ServiceFactory. Each is initialised or has its database
     * opened in onCreate before any load starts.
     */
    private IdentityDoc identityDoc;
    private CardService cardDoc;
    /**
     * Identity of the card's owner, filled by GetCardAT. It supplies the avatar and name when the
     * owner's identity document is missing locally, and the user id passed on when the avatar is
     * tapped.
     */
    private CICommonIdentityData cardIDData;
    private UserSessionApi userDoc;
    /**
     * The current user's default identity, filled by GetCardAT. Every like, save, comment, invest,
     * report, cooperate and join data object is built from it.
     */
    private CICommonIdentityData myselfIDData;
    private LuckyDocApi iLuckyDoc;
    private CardActionService cardActionDoc;
    /**
     * Display count string for the card owner, computed in GetCardAT and shown in the meeting
     * count view.
     */
    private String luckyNumStr;
    private CCProjectCardData cardData;
    /**
     * Working copies of the card's lists. Each is replaced by an empty list when the card has
     * none, so that saveHandle and addNewComment can insert into it. The goto-all buttons pass
     * these same lists to the full list screens.
     */
    private ArrayList<CASocialCommentData> commentDataList;
    private ArrayList<CAPCooperateData> cooperateList;
    private ArrayList<CAPInvestData> investList;
    private ArrayList<CAPJoinData> joinList;
    private ArrayList<CAPReportData> reportList;

    /**
     * Otto bus: registered in onCreate and unregistered in onDestroy. It delivers
     * MonPullActionLTEndEvent to onEvent.
     */
    private Bus eventBus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, otherwise the window rejects the feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project);
        myApp = (MyApp) getApplication();
        // Subscribes here as well as in onResume. The listener is then in place before
        // sendGetCardAction below, so update can receive the finished notice.
        myApp.addObserver2(this);
        allDatabase = CouchbaseManager.getInstance(this).getAllHello();
        picasso = PicassoAgent.getInstance(getApplication(), allDatabase).getPicasso();
        cardId = getIntent().getStringExtra("cardId");
        MyApp.currentKey = cardId;
        // Each service's init or open call must complete before GetCardAT calls into it on the
        // background thread.
        cardDoc = (CardService) ServiceFactory.create(CardService.class);
        cardDoc.init(this);
        userDoc = (UserSessionApi) ServiceFactory.create(UserSessionApi.class);
        identityDoc = (IdentityDoc) ServiceFactory.create(IdentityDoc.class);
        identityDoc.initDatabases(this);
        iLuckyDoc = (LuckyDocApi) ServiceFactory.create(LuckyDocApi.class);
        iLuckyDoc.openDatabase(this);
        cardActionDoc = (CardActionService) ServiceFactory.create(CardActionService.class);
        cardActionDoc.init(this);

        eventBus = OttoBus.getInstance().getOttoBus();
        eventBus.register(this);

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (isOnline()) {
            // Online path. GetCardAT is not started here; handler starts it once MyApp reports
            // that the card actions have been fetched.
            progressDialog = ProgressDialog.show(this, "请稍等", "网络下载中...", true);
            myApp.sendGetCardAction();
        } else {
            progressDialog = ProgressDialog.show(this, "请稍等", "数据加载中...", true);
            // Offline path. The card is read straight from the local database with no download
            // first.
            new GetCardAT(allDatabase, cardId).execute();
        }
    }

    @Subscribe
    public void onEvent(MonPullActionLTEndEvent event) {
        if(MyApp.monitorPullActionFlag){
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Binds every view field and click listener. It needs cardData already loaded, because it
     * reads the saved and liked flags to choose the initial icons and count colours. It runs again
     * on each reload. findViewById returns the same views each time, and setting a listener
     * replaces the earlier one, so nothing is doubled.
     */
    private void initView() {
        llMain = (LinearLayout) findViewById(R.id.main_ll);
        rlCommentMain = (RelativeLayout) findViewById(R.id.rl_input_comment_blank);
        // Tapping the blank area around the comment box closes the box, clears the draft and hides
        // the keyboard, but only while the box is visible.
        rlCommentMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rlInputComment.getVisibility() == View.VISIBLE) {
                    dismissAllInput();
                }
            }
        });
        viewPager = (ViewPager)findViewById(R.id.viewPager);
        group = (ViewGroup)findViewById(R.id.viewGroup);
        tvActionBarTitle = (TextView)findViewById(R.id.tv_action_bar_title);
        tvActivityContent = (TextView) findViewById(R.id.tv_activity_content);
        tvTime = (TextView) findViewById(R.id.tv_time);
        tvProjectTeamMemberCount = (TextView) findViewById(R.id.tv_project_team_member_count);
        tvProjectIndustry = (TextView) findViewById(R.id.tv_project_industry);
        ivUserIcon = (ImageView) findViewById(R.id.iv_user_icon);
        tvUserName = (TextView) findViewById(R.id.tv_user_name);
        tvUserDetail = (TextView) findViewById(R.id.tv_user_detail);
        tvMeetingCount = (TextView)findViewById(R.id.tv_meeting_count);
        tvInvestCount = (TextView)findViewById(R.id.tv_invest_count);
        tvReportCount = (TextView)findViewById(R.id.tv_report_count);
        tvCooperateCount = (TextView) findViewById(R.id.tv_cooperate_count);
        tvJoinCount = (TextView)findViewById(R.id.tv_join_count);
        tvProjectIntroduceInRoll = (TextView)findViewById(R.id.tv_project_introduce_in_roll);
        tvCompanyNameInRoll = (TextView) findViewById(R.id.tv_company_name_in_roll);
        tvCompanyIntroduceInRoll = (TextView) findViewById(R.id.tv_company_introduce_in_roll);
        tvTeamMemberCountInRoll = (TextView) findViewById(R.id.tv_team_member_count_in_roll);
        tvCompanyCeoNameInRoll = (TextView) findViewById(R.id.tv_company_ceo_name_in_roll);
        tvFinancingInRoll = (TextView) findViewById(R.id.tv_financing_in_roll);
        tvCompanyPositionInRoll = (TextView) findViewById(R.id.tv_company_position_in_roll);
        tvInvestCountInRoll = (TextView)findViewById(R.id.tv_invest_count_in_roll);
        tvReportCountInRoll = (TextView)findViewById(R.id.tv_report_count_in_roll);
        tvCooperateCountInRoll = (TextView) findViewById(R.id.tv_cooperate_count_in_roll);
        tvJoinCountInRoll = (TextView)findViewById(R.id.tv_join_count_in_roll);
        tvFavoriteCount = (TextView) findViewById(R.id.tv_favorite_count);
        ivFavoriteButton = (ImageView) findViewById(R.id.iv_1);
        tvCommentCount = (TextView) findViewById(R.id.tv_comment_count);
        tvLikeCount = (TextView) findViewById(R.id.tv_like_count);
        ivLikeButton = (ImageView) findViewById(R.id.iv_like_button);
        tvCommentCountInList = (TextView) findViewById(R.id.tv_comment_count_in_list);
        llCommentContentContainer = (LinearLayout)findViewById(R.id.ll_comment_content_container);
        edComment = (EditText)findViewById(R.id.ed_comment);
        rlInputComment = findViewById(R.id.rl_input_comment);
        rlInvestButton = findViewById(R.id.rl_invest_button);
        rlReportButton = findViewById(R.id.rl_report_button);
        rlCooperateButton = findViewById(R.id.rl_cooperate_button);
        rlJoinButton = findViewById(R.id.rl_join_button);
        tvGotoAllInvest = findViewById(R.id.tv_goto_all_invest);
        tvGotoAllReport = findViewById(R.id.tv_goto_all_report);
        tvGotoAllCooperate = findViewById(R.id.tv_goto_all_cooperate);
        tvGotoAllJoin = findViewById(R.id.tv_goto_all_join);
        tvGotoCommentList = (TextView) findViewById(R.id.tv_goto_comment_list);
        ivActionBarBackButton = findViewById(R.id.iv_action_bar_back_button);
        llFavoriteButton = findViewById(R.id.ll_favorite_button);
        llCommentButton = findViewById(R.id.ll_comment_button);
        llLikeButton = findViewById(R.id.ll_like_button);
        llInvestContainer = (ViewGroup) findViewById(R.id.ll_invest_container);
        llReportContainer = (ViewGroup) findViewById(R.id.ll_report_container);
        llCooperateContainer = (ViewGroup) findViewById(R.id.ll_cooperate_container);
        llJoinContainer = (ViewGroup) findViewById(R.id.ll_join_container);
        // Only the saved and liked states change the icon here. When a flag is false, the icon and
        // colour stay as the layout defines them.
        if (cardData.isSavecheckit()) {
            ivFavoriteButton.setBackgroundResource(R.drawable.icon_favorited);
            tvFavoriteCount.setTextColor(getResources().getColor(R.color.ed_color));
        }
        if (cardData.isLikecheckit()) {
            ivLikeButton.setBackgroundResource(R.drawable.icon_liked);
            tvLikeCount.setTextColor(getResources().getColor(R.color.ed_color));
        }

        // A fast swipe to the right closes the page
        llMain.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event, including ACTION_DOWN, is fed to the tracker, so the velocity
                // reflects the whole gesture so far.
                createVelocityTracker(event);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        xDown = event.getRawX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        xMove = event.getRawX();
                        // The distance is positive only for a rightward drag, so a leftward swipe
                        // never closes the page even though getScrollVelocity returns an absolute
                        // value. Example: down at x=100 and a move to x=280 at 350 px/s gives
                        // distance 180 > 150 and speed 350 > 200, so finish runs.
                        int distanceX = (int) (xMove - xDown);
                        int xSpeed = getScrollVelocity();
                        if(distanceX > XDISTANCE_MIN && xSpeed > XSPEED_MIN) {
                            finish();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Recycling on ACTION_UP means the next gesture starts with a fresh
                        // tracker from createVelocityTracker.
                        recycleVelocityTracker();
                        break;
                }
                // Returning true consumes each event on the main layout, so the following move and
                // up events of the gesture keep arriving at this listener.
                return true;
            }
        });

        // All of these route to onClick, which chooses the action by view id.
        ivUserIcon.setOnClickListener(this);
        rlInvestButton.setOnClickListener(this);
        rlReportButton.setOnClickListener(this);
        rlCooperateButton.setOnClickListener(this);
        rlJoinButton.setOnClickListener(this);
        tvGotoAllInvest.setOnClickListener(this);
        tvGotoAllReport.setOnClickListener(this);
        tvGotoAllCooperate.setOnClickListener(this);
        tvGotoAllJoin.setOnClickListener(this);
        ivActionBarBackButton.setOnClickListener(this);
        llFavoriteButton.setOnClickListener(this);
        llCommentButton.setOnClickListener(this);
        llLikeButton.setOnClickListener(this);
        findViewById(R.id.btn_commit_comment).setOnClickListener(this);
        findViewById(R.id.tv_goto_comment_list).setOnClickListener(this);
    }

    /**
     * Obtains a pooled tracker on first use and records the event. It must run before
     * getScrollVelocity in each event, so the tracker exists when velocity is read.
     */
    private void createVelocityTracker(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
    }

    /**
     * Releases the tracker back to the pool. Clearing the field makes createVelocityTracker obtain
     * a new one for the next gesture.
     */
    private void recycleVelocityTracker() {
        mVelocityTracker.recycle();
        mVelocityTracker = null;
    }

    /**
     * A units value of 1000 makes getXVelocity return pixels per second. The sign is dropped, so
     * direction is judged only by the distance check in the touch listener.
     */
    private int getScrollVelocity() {
        mVelocityTracker.computeCurrentVelocity(1000);
        int velocity = (int) mVelocityTracker.getXVelocity();
        return Math.abs(velocity);
    }

    /**
     * Fills every detail view from cardData, the owner identity and luckyNumStr, and rebuilds the
     * image pager, the page dots and the five preview lists. It runs after initView on each
     * successful load. Containers that are only appended to are cleared first, so a reload does
     * not duplicate rows.
     */
    private void setCardDetail() {
        tvActionBarTitle.setText("项目详情");
        List<String> picturesPath = cardData.getPicturespath();
        TopicImagesAdapter images = new TopicImagesAdapter(this, cardId, picturesPath);
        // Old dots are removed so that a reload with a different picture count shows the right
        // number.
        group.removeAllViews();
        // One 6-by-6 pixel dot per picture path. The first dot starts highlighted to match page 0.
        tips = new ImageView[picturesPath.size()];
        for(int i = 0; i < tips.length; i++) {
            ImageView iv = new ImageView(this);
            iv.setLayoutParams(new ViewGroup.LayoutParams(6,6));
            tips[i] = iv;

            if(i == 0) {
                tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
            }else {
                tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Margins are in pixels, not dp, so the dot spacing varies with screen density.
            layoutParams.leftMargin = 5;
            layoutParams.bottomMargin = 80;
            layoutParams.rightMargin = 5;
            group.addView(iv, layoutParams);
        }

        mImageViews = new ImageView[picturesPath.size()];
        for(int i = 0; i < mImageViews.length; i++) {
            ImageView imageView = new ImageView(this);
            mImageViews[i] = imageView;
            imageView.setLayoutParams(new ViewPager.LayoutParams());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            picasso.load("cbl_att://" + cardData.getCard_id() + "/cardimage" + i + ".jpg").into(imageView);
        }

        // The pager pages come from TopicImagesAdapter over the same picture paths, so the number
        // of dots matches the number of pages.
        viewPager.setAdapter(images);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // arg0 is the index of the page at the left edge during a scroll. Example with
                // three pages: dragging forward from page 0 keeps arg0 at 0 until page 1 settles.
                // Dragging back from page 1 makes arg0 0 as soon as page 0 comes into view.
                for(int i = 0; i < tips.length; i++) {
                    if(i == arg0) {
                        tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
                    }else {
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

        // TimeAgo compares the card's creation time with now, both in milliseconds since the
        // epoch, and produces the relative-time label.
        Long now = GregorianCalendar.getInstance().getTimeInMillis();
        TimeAgo timeAgo = new TimeAgo(cardData.getCreatetimelong(), now);
        tvTime.setText(timeAgo.describe());
        // Prefers the owner's identity document in the local database. Each property read from it
        // must be present, because toString is called on the returned value.
        Document identityDocument = allDatabase.getExistingDocument(cardData.getIdentity_id());
        if (identityDocument != null) {
            picasso
                    .load("cbl_att://" + cardData.getIdentity_id() + "/bigphoto_s.jpg")
                    .transform(new CircleTransform(DisplayUtils.dpToPx(this, 35.0F)))
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(ivUserIcon);
            // identitytype is matched as a string here. Any value other than BUSINESS or SOCIAL
            // leaves the name and detail views unchanged.
            String identitytype = identityDocument.getProperty("identitytype").toString();
            switch (identitytype) {
                case "BUSINESS":
                    tvUserName.setText(identityDocument.getProperty("name").toString());
                    // Business owners show "company/position", built from two separate document
                    // properties.
                    tvUserDetail.setText(identityDocument.getProperty("company").toString() + "/" + identityDocument.getProperty("position").toString());
                    break;
                case "SOCIAL":
                    tvUserName.setText(identityDocument.getProperty("nickname").toString());
                    tvUserDetail.setText(identityDocument.getProperty("slogan").toString());
                    break;
            }

        } else {
            // Fallback when the identity document is absent. cardIDData's type enum decides which
            // subclass it is cast to, so its runtime class must match that type.
            picasso
                    .load("cbl_att://" + cardIDData.getIdentityid() + "/bigphoto_s.jpg")
                    .transform(new CircleTransform(DisplayUtils.dpToPx(this, 35.0F))).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(ivUserIcon);
            switch (cardIDData.getIdentitytype()) {
                case BUSINESS:
                    CIBusinessIdentityData ownIdentityData = (CIBusinessIdentityData) cardIDData;
                    tvUserName.setText(ownIdentityData.getName());
                    tvUserDetail.setText(ownIdentityData.getCompanyposition());
                    break;
                case SOCIAL:
                    CISocialIdentityData ownIdentityData1 = (CISocialIdentityData) cardIDData;
                    tvUserName.setText(ownIdentityData1.getNickname());
                    tvUserDetail.setText(ownIdentityData1.getSlogan());
                    break;
            }
        }
        // luckyNumStr was computed in GetCardAT from the card owner's user id.
        tvMeetingCount.setText(luckyNumStr);
        // Each count is written to both the header view and the in-roll view. saveHandle and
        // addNewComment later parse these texts back with Integer.parseInt, so they must stay
        // plain integers.
        tvInvestCount.setText(String.valueOf(cardData.getInvestnumber()));
        tvInvestCountInRoll.setText(String.valueOf(cardData.getInvestnumber()));
        tvCooperateCount.setText(String.valueOf(cardData.getCooperatenumber()));
        tvCooperateCountInRoll.setText(String.valueOf(cardData.getCooperatenumber()));
        tvReportCount.setText(String.valueOf(cardData.getReportnumber()));
        tvReportCountInRoll.setText(String.valueOf(cardData.getReportnumber()));
        tvJoinCount.setText(String.valueOf(cardData.getJoinnumber()));
        tvJoinCountInRoll.setText(String.valueOf(cardData.getJoinnumber()));
        tvProjectIntroduceInRoll.setText(cardData.getText());
        tvActivityContent.setText(cardData.getProjectname());
        tvProjectIndustry.setText(cardData.getIndustrycategory());
        tvCompanyNameInRoll.setText(cardData.getCompany());
        tvCompanyIntroduceInRoll.setText(cardData.getCompany());
        tvTeamMemberCountInRoll.setText(cardData.getDesofteam());
        tvCompanyIntroduceInRoll.setText(cardData.getDesofteam());
        tvProjectTeamMemberCount.setText(cardData.getDesofteam());
        tvCompanyCeoNameInRoll.setText(cardData.getCeo());
        tvFinancingInRoll.setText(cardData.getFinishedinvestphase());
        tvCompanyPositionInRoll.setText(cardData.getLocation());

        // The favourite, comment and like counts are the starting values that saveHandle and
        // addNewComment adjust by one without reloading.
        tvFavoriteCount.setText(String.valueOf(cardData.getSavenumber()));
        tvCommentCount.setText(String.valueOf(cardData.getCommentnumber()));
        tvCommentCountInList.setText(String.valueOf(cardData.getCommentnumber()));
        tvLikeCount.setText(String.valueOf(cardData.getSupportnumber()));
        // A null list from the card becomes an empty list, so later inserts at index 0 in
        // saveHandle and addNewComment can run.
        commentDataList = cardData.getCommentList();
        if (commentDataList == null) {
            commentDataList = new ArrayList<>();
        }
        // initComment only appends, so the comment container is cleared here first. The other
        // init*List methods clear their own containers.
        llCommentContentContainer.removeAllViews();
        initComment();
        cooperateList = cardData.getCooperatelist();
        if (cooperateList == null) {
            cooperateList = new ArrayList<>();
        }
        initCooperateList();
        investList = cardData.getInvestlist();
        if (investList == null) {
            investList = new ArrayList<>();
        }
        initInvestList();
        joinList = cardData.getJoinlist();
        if (joinList == null) {
            joinList = new ArrayList<>();
        }
        initJoinList();
        reportList = cardData.getReportlist();
        if (reportList == null) {
            reportList = new ArrayList<>();
        }
        initReportList();


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_user_icon:
                Intent userIntent = new Intent();
                userIntent.setClass(this, ManDetailsActivityLQ.class);
                // The user id comes from cardIDData, which is filled only after GetCardAT
                // succeeds; the icon has no listener before initView.
                userIntent.putExtra("user_id", cardIDData.getUser_id());
                startActivity(userIntent);
                break;
            case R.id.ll_favorite_button:
                // ProgressDialog.show already displays a new dialog. The extra show call matters
                // only when the field still holds a dialog from an earlier action.
                if (progressDialog == null) {
                    progressDialog = ProgressDialog.show(ProjectActivityLQ.this, "请稍等", "发布中...", true);
                    progressDialog.show();
                } else {
                    progressDialog.show();
                }
                doPostSaveInThread();
                HashMap<String, String> map = new HashMap<>();
                map.put("type", "save");
                MobclickAgent.onEvent(this, "project_action", map);
                break;
            case R.id.ll_like_button:
                if (progressDialog == null) {
                    progressDialog = ProgressDialog.show(ProjectActivityLQ.this, "请稍等", "发布中...", true);
                    progressDialog.show();
                } else {
                    progressDialog.show();
                }
                doPostLikeInThread();
                HashMap<String, String> map0 = new HashMap<>();
                map0.put("type", "zan");
                MobclickAgent.onEvent(this, "project_action", map0);
                break;
            case R.id.ll_comment_button:
                showCommentInput();
                break;
            case R.id.tv_goto_comment_list:
                Intent commentIntent = new Intent(this,CommentListActivity.class);
                // The ArrayList goes in as a Serializable extra, so its comment objects must be
                // serializable for CommentListActivity to receive them.
                commentIntent.putExtra("comment_list", commentDataList);
                startActivity(commentIntent);
                break;
            case R.id.btn_commit_comment:
                // A blank draft shows a toast and sends nothing, but the analytics event below is
                // recorded either way.
                if (checkComment()) {
                    if (progressDialog == null) {
                        progressDialog = ProgressDialog.show(ProjectActivityLQ.this, "请稍等", "发布中...", true);
                        progressDialog.show();
                    } else {
                        progressDialog.show();
                    }
                    doPostCommentInThread();
                }
                HashMap<String, String> map1 = new HashMap<>();
                map1.put("type", "commitcomment");
                MobclickAgent.onEvent(this, "project_action", map1);
                break;
            case R.id.rl_invest_button:
                if (progressDialog == null) {
                    progressDialog = ProgressDialog.show(ProjectActivityLQ.this, "请稍等", "发布中...", true);
                    progressDialog.show();
                } else {
                    progressDialog.show();
                }
                doPostInvestInThread();
                HashMap<String, String> map2 = new HashMap<>();
                map2.put("type", "invest");
                MobclickAgent.onEvent(this, "project_action", map2);
                break;
            case R.id.rl_report_button:
                if (progressDialog == null) {
                    progressDialog = ProgressDialog.show(ProjectActivityLQ.this, "请稍等", "发布中...", true);
                    progressDialog.show();
                } else {
                    progressDialog.show();
                }
                doPostReportInThread();
                HashMap<String, String> map3 = new HashMap<>();
                map3.put("type", "report");
                MobclickAgent.onEvent(this, "project_action", map3);
                break;
            case R.id.rl_cooperate_button:
                if (progressDialog == null) {
                    progressDialog = ProgressDialog.show(ProjectActivityLQ.this, "请稍等", "发布中...", true);
                    progressDialog.show();
                } else {
                    progressDialog.show();
                }
                doPostCooperateInThread();
                HashMap<String, String> map4 = new HashMap<>();
                map4.put("type", "cooperate");
                MobclickAgent.onEvent(this, "project_action", map4);
                break;
            case R.id.rl_join_button:
                if (progressDialog == null) {
                    progressDialog = ProgressDialog.show(ProjectActivityLQ.this, "请稍等", "发布中...", true);
                    progressDialog.show();
                } else {
                    progressDialog.show();
                }
                doPostJoinInThread();
                HashMap<String, String> map5 = new HashMap<>();
                map5.put("type", "join");
                MobclickAgent.onEvent(this, "project_action", map5);
                break;
            case R.id.tv_goto_all_invest:
                goToAllInvest();
                break;
            case R.id.tv_goto_all_report:
                goToAllReport();
                break;
            case R.id.tv_goto_all_cooperate:
                goToAllCooperate();
                break;
            case R.id.tv_goto_all_join:
                goToAllJoin();
                break;
            case R.id.iv_action_bar_back_button:
                finish();
                break;
        }
    }

    /**
     * Passes the working joinList, which already reflects joins and leaves applied by saveHandle
     * since the last load.
     */
    private void goToAllJoin() {
        Intent intent = new Intent(this, JoinListActivity.class);
        intent.putExtra("join_list", joinList);
        startActivity(intent);
    }

    /**
     * Passes the working cooperateList, including local changes made by saveHandle after toggles.
     */
    private void goToAllCooperate() {
        Intent intent = new Intent(this, CooperateListActivity.class);
        intent.putExtra("cooperate_list", cooperateList);
        startActivity(intent);
    }

    /**
     * Passes the working reportList, including local changes made by saveHandle after toggles.
     */
    private void goToAllReport() {
        Intent intent = new Intent(this, ReportListActivity.class);
        intent.putExtra("report_list", reportList);
        startActivity(intent);
    }

    /**
     * Passes the working investList, including local changes made by saveHandle after toggles.
     */
    private void goToAllInvest() {
        Intent intent = new Intent(this, InvestListActivity.class);
        intent.putExtra("invest_list", investList);
        startActivity(intent);
    }

    /**
     * TextUtils.isEmpty is true only for null or a zero-length string, so a draft made only of
     * spaces passes and is posted.
     */
    private boolean checkComment() {
        boolean result = false;
        if (!TextUtils.isEmpty(edComment.getText().toString())) {
            result =  true;
        }else{
            Toast.makeText(this, "评论内容不能为空", Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    /**
     * Runs postLike off the main thread. The finally block posts message 0 even when postLike
     * throws, so the dialog is still dismissed after a failure.
     */
    private void doPostLikeInThread() {
        new Thread() {
            @Override
            public void run() {
                try {
                    postLike();
                } catch (Exception e) {
                    CoreLogWriter.logException(e);
                } finally {
                    Message m = new Message();
                    m.what = 0;
                    saveHandle.sendMessage(m);
                }

            }
        }.start();
    }

    /**
     * Toggles the like through toggleCardAction. saveHandle treats message 2 as switching the like
     * off and message 3 as switching it on. Message 0 may arrive both from onFinish and from the
     * thread's finally block; the null check in saveHandle makes the second dismissal do nothing.
     */
    private void postLike() {
        CASocialLikeData data = new CASocialLikeData(myselfIDData, cardId);
        cardActionDoc.toggleCardAction(data, new StartCallbackAdapter() {
            @Override
            public void onSuccess() {
                // After any successful toggle, asks MyApp to refresh action counts.
                myApp.sendUpdateActionNumForI();
            }

            @Override
            public void onSuccessReturn(String object) {

            }

            @Override
            public void onFailure(String info) {
                Message m = new Message();
                m.what = 1;
                saveHandle.sendMessage(m);
            }

            @Override
            public void onDelSuccess() {
                Message m = new Message();
                m.what = 2;
                saveHandle.sendMessage(m);
            }

            @Override
            public void onAddSuccess() {
                Message m = new Message();
                m.what = 3;
                saveHandle.sendMessage(m);
            }

            @Override
            public void onFinish() {
                Message m = new Message();
                m.what = 0;
                saveHandle.sendMessage(m);
            }
        });
    }

    /**
     * Same thread pattern as doPostLikeInThread, for the favourite toggle: message 0 always
     * follows, whatever postSave does.
     */
    private void doPostSaveInThread() {
        new Thread() {
            @Override
            public void run() {
                try {
                    postSave();
                } catch (Exception e) {
                    CoreLogWriter.logException(e);
                } finally {
                    Message m = new Message();
                    m.what = 0;
                    saveHandle.sendMessage(m);
                }

            }
        }.start();
    }

    /**
     * Toggles the favourite. Message 5 switches the saved state off and message 6 switches it on;
     * saveHandle updates cardData's saved flag, the icon and the count to match.
     */
    private void postSave() {
        CASocialFavoriteData data = new CASocialFavoriteData(myselfIDData, cardId);
        cardActionDoc.toggleCardAction(data, new StartCallbackAdapter() {
            @Override
            public void onSuccess() {
                myApp.sendUpdateActionNumForI();
            }

            @Override
            public void onSuccessReturn(String object) {

            }

            @Override
            public void onFailure(String info) {
                // Shows the failure text from the callback as a toast before posting message 4.
                Toast.makeText(ProjectActivityLQ.this, info, Toast.LENGTH_SHORT).show();
                Message m = new Message();
                m.what = 4;
                saveHandle.sendMessage(m);
            }

            @Override
            public void onDelSuccess() {
                Message m = new Message();
                m.what = 5;
                saveHandle.sendMessage(m);
            }

            @Override
            public void onAddSuccess() {
                Message m = new Message();
                m.what = 6;
                saveHandle.sendMessage(m);
            }

            @Override
            public void onFinish() {
                Message m = new Message();
                m.what = 0;
                saveHandle.sendMessage(m);
            }
        });
    }

    /**
     * Same thread pattern as the other actions; message 0 dismisses the dialog after postComment
     * returns or throws.
     */
    private void doPostCommentInThread() {
        new Thread() {
            @Override
            public void run() {
                try {
                    postComment();
                } catch (Exception e) {
                    CoreLogWriter.logException(e);
                } finally {
                    Message m = new Message();
                    m.what = 0;
                    saveHandle.sendMessage(m);
                }

            }
        }.start();
    }

    /**
     * Sends the draft text as a comment. The string from onSuccessReturn travels to saveHandle as
     * message 7 and becomes the new comment's action document id.
     */
    private void postComment() {
        CASocialCommentData data = new CASocialCommentData(myselfIDData, cardId);
        data.setText(edComment.getText().toString());
        cardActionDoc.toggleCardAction(data, new StartCallbackAdapter() {
            @Override
            public void onSuccess() {
                myApp.sendUpdateActionNumForI();
            }

            @Override
            public void onSuccessReturn(String object) {
                Message m = new Message();
                m.what = 7;
                m.obj = object;
                saveHandle.sendMessage(m);
            }

            @Override
            public void onFailure(String info) {
                Message m = new Message();
                m.what = 8;
                saveHandle.sendMessage(m);
            }

            // Comments have no add or remove outcome here; the result arrives through
            // onSuccessReturn instead.
            @Override
            public void onDelSuccess() {

            }

            @Override
            public void onAddSuccess() {

            }

            @Override
            public void onFinish() {
                Message m = new Message();
                m.what = 0;
                saveHandle.sendMessage(m);
            }
        });
    }

    /**
     * Resets the draft through dismissAllInput before showing the box, then focuses the edit text
     * and toggles the soft keyboard, which opens it because it was just hidden.
     */
    private void showCommentInput() {
        dismissAllInput();
        rlInputComment.setVisibility(View.VISIBLE);
        edComment.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE
        );
        inputMethodManager.toggleSoftInput(0,
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Clears the draft, hides the comment box and closes the keyboard using the box's window
     * token. It is used both before showing the box and after a comment is posted.
     */
    private void dismissAllInput() {
        edComment.setText("");
        rlInputComment.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rlInputComment.getWindowToken(), 0);
    }

    /**
     * Puts the new comment first, redraws up to five comment rows and adds one to both comment
     * counts by parsing their current text. Example: counts showing 4 become 5, and the new
     * comment pushes the fifth one out of the preview.
     */
    private void addNewComment(CASocialCommentData commentData) {
        commentDataList.add(0, commentData);
        // Clears the rows without requesting a layout; the addView calls in initComment then
        // request one.
        llCommentContentContainer.removeAllViewsInLayout();
        initComment();
        tvCommentCount.setText(String.valueOf(Integer.parseInt(tvCommentCount.getText().toString()) + 1));
        tvCommentCountInList.setText(String.valueOf(Integer.parseInt(tvCommentCountInList.getText().toString()) + 1));
    }

    /**
     * Created on the main thread along with the activity, so every message from the worker threads
     * and toggle callbacks is handled on the UI thread. Codes: 0 dismisses the dialog; 2 and 3
     * turn the like off and on; 5 and 6 turn the favourite off and on; 7 adds a posted comment;
     * 10/11, 13/14, 16/17 and 19/20 remove and add the join, cooperate, report and invest entries.
     * Codes not listed fall through with no effect.
     */
    Handler saveHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Clearing the field after dismissing lets the next action create a new
                    // dialog, and makes any extra message 0 do nothing.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    break;
                case 2:
                    // The flag check makes a repeated message harmless: only the first one flips
                    // the state and changes the count.
                    if (cardData.isLikecheckit()) {
                        cardData.setLikecheckit(false);
                        int focusNum = Integer.parseInt(tvLikeCount.getText().toString()) - 1;
                        // A count already at 0 stays 0 rather than showing -1. Example: 0 - 1 = -1
                        // fails the test, so "0" is written.
                        tvLikeCount.setText(focusNum > -1 ? String.valueOf(focusNum) : "0");
                        ivLikeButton.setBackgroundResource(R.drawable.icon_like);
                        tvLikeCount.setTextColor(getResources().getColor(R.color.gray_ds));
                    }
                    break;
                case 3:
                    if (!cardData.isLikecheckit()) {
                        cardData.setLikecheckit(true);
                        // Adds one to the displayed like count, then switches the icon and text
                        // colour to the liked look.
                        int focusNum = Integer.parseInt(tvLikeCount.getText().toString()) + 1;
                        tvLikeCount.setText(String.valueOf(focusNum));
                        ivLikeButton.setBackgroundResource(R.drawable.icon_liked);
                        tvLikeCount.setTextColor(getResources().getColor(R.color.ed_color));
                    }
                    break;
                case 5:
                    if (cardData.isSavecheckit()) {
                        cardData.setSavecheckit(false);
                        // Same floor at 0 as the like count, applied to the favourite count.
                        int focusNum = Integer.parseInt(tvFavoriteCount.getText().toString()) - 1;
                        tvFavoriteCount.setText(focusNum > -1 ? String.valueOf(focusNum) : "0");
                        ivFavoriteButton.setBackgroundResource(R.drawable.icon_favorite);
                        tvFavoriteCount.setTextColor(getResources().getColor(R.color.gray_ds));
                    }
                    break;
                case 6:
                    if (!cardData.isSavecheckit()) {
                        cardData.setSavecheckit(true);
                        int focusNum = Integer.parseInt(tvFavoriteCount.getText().toString()) + 1;
                        tvFavoriteCount.setText(String.valueOf(focusNum));
                        ivFavoriteButton.setBackgroundResource(R.drawable.icon_favorited);
                        tvFavoriteCount.setTextColor(getResources().getColor(R.color.ed_color));
                    }
                    break;
                case 7:
                    // Built from the edit text before dismissAllInput clears it. Doing those two
                    // steps the other way round would add a comment with empty text.
                    CASocialCommentData commentData = new CASocialCommentData(myselfIDData, cardId);
                    commentData.setText(edComment.getText().toString());
                    commentData.setAction_docid((String) msg.obj);
                    addNewComment(commentData);
                    dismissAllInput();
                    break;
                case 10:
                    // Decrements both join counts with a floor at 0, then removes the current
                    // user's own entry from joinList and redraws the preview. Example: 3 becomes
                    // 2, and 1 becomes 0.
                    int dropJoinCount = Integer.parseInt(tvJoinCount.getText().toString()) - 1;
                    tvJoinCount.setText(dropJoinCount > 0 ? String.valueOf(dropJoinCount) : "0");
                    tvJoinCountInRoll.setText(dropJoinCount > 0 ? String.valueOf(dropJoinCount) : "0");
                    updateLocalJoinList(joinList, myselfIDData);
                    initJoinList();
                    break;
                case 11:
                    // Puts the current user at the top of joinList and adds one to both counts.
                    // Because the preview shows the first five entries, the new entry is always
                    // among them.
                    CAPJoinData joinData = new CAPJoinData(myselfIDData, cardId);
                    int addJoinCount = Integer.parseInt(tvJoinCount.getText().toString()) + 1;
                    tvJoinCount.setText(String.valueOf(addJoinCount));
                    tvJoinCountInRoll.setText(String.valueOf(addJoinCount));
                    joinList.add(0, joinData);
                    initJoinList();
                    break;
                case 13:
                    // Same remove-and-floor handling as code 10, for cooperate.
                    int dropCooperateCount = Integer.parseInt(tvCooperateCount.getText().toString()) - 1;
                    tvCooperateCount.setText(dropCooperateCount > 0 ? String.valueOf(dropCooperateCount) : "0");
                    tvCooperateCountInRoll.setText(dropCooperateCount > 0 ? String.valueOf(dropCooperateCount) : "0");
                    updateLocalCooperateList(cooperateList, myselfIDData);
                    initCooperateList();
                    break;
                case 14:
                    // Same add-at-top handling as code 11, for cooperate.
                    CAPCooperateData cooperateData = new CAPCooperateData(myselfIDData, cardId);
                    int addCooperateCount = Integer.parseInt(tvCooperateCount.getText().toString()) + 1;
                    tvCooperateCount.setText(String.valueOf(addCooperateCount));
                    tvCooperateCountInRoll.setText(String.valueOf(addCooperateCount));
                    cooperateList.add(0, cooperateData);
                    initCooperateList();
                    break;
                case 16:
                    // Same remove-and-floor handling as code 10, for report.
                    int dropReportCount = Integer.parseInt(tvReportCount.getText().toString()) - 1;
                    tvReportCount.setText(dropReportCount > 0 ? String.valueOf(dropReportCount) : "0");
                    tvReportCountInRoll.setText(dropReportCount > 0 ? String.valueOf(dropReportCount) : "0");
                    updateLocalReportList(reportList, myselfIDData);
                    initReportList();
                    break;
                case 17:
                    // Same add-at-top handling as code 11, for report.
                    CAPReportData reportData = new CAPReportData(myselfIDData, cardId);
                    int addReportCount = Integer.parseInt(tvReportCount.getText().toString()) + 1;
                    tvReportCount.setText(String.valueOf(addReportCount));
                    tvReportCountInRoll.setText(String.valueOf(addReportCount));
                    reportList.add(0, reportData);
                    initReportList();
                    break;
                case 19:
                    // Same remove-and-floor handling as code 10, for invest.
                    int dropInvestCount = Integer.parseInt(tvInvestCount.getText().toString()) - 1;
                    tvInvestCount.setText(dropInvestCount > 0 ? String.valueOf(dropInvestCount) : "0");
                    tvInvestCountInRoll.setText(dropInvestCount > 0 ? String.valueOf(dropInvestCount) : "0");
                    updateLocalInvestList(investList, myselfIDData);
                    initInvestList();
                    break;
                case 20:
                    // Same add-at-top handling as code 11, for invest.
                    CAPInvestData investData = new CAPInvestData(myselfIDData, cardId);
                    int addInvestCount = Integer.parseInt(tvInvestCount.getText().toString()) + 1;
                    tvInvestCount.setText(String.valueOf(addInvestCount));
                    tvInvestCountInRoll.setText(String.valueOf(addInvestCount));
                    investList.add(0, investData);
                    initInvestList();
                    break;
            }
        }
    };

    /**
     * Removes the first entry whose identity user id equals the current user's, and changes
     * nothing if none matches. Example: entries by users A, self and B stop the loop at count 1,
     * and index 1 is removed. The loop breaks before the removal, so the list is never changed
     * while it is being iterated.
     */
    private void updateLocalJoinList(ArrayList<CAPJoinData> joinList, CICommonIdentityData myselfIDData) {
        int count = 0;
        boolean existed = false;
        for (CACommonActionData data : joinList) {
            if (data.getIdentityData().getUser_id().equals(myselfIDData.getUser_id())) {
                existed = true;
                break;
            }
            count++;
        }
        if (existed) {
            joinList.remove(count);
        }
    }

    /**
     * Same thread pattern as the other actions, running postJoin and always posting message 0.
     */
    private void doPostJoinInThread() {
        new Thread() {
            @Override
            public void run() {
                try {
                    postJoin();
                } catch (Exception e) {
                    CoreLogWriter.logException(e);
                } finally {
                    Message m = new Message();
                    m.what = 0;
                    saveHandle.sendMessage(m);
                }

            }
        }.start();
    }

    /**
     * Toggles the join: message 10 removes the user and 11 adds the user, each handled in
     * saveHandle.
     */
    private void postJoin() {
        CAPJoinData data = new CAPJoinData(myselfIDData, cardId);
        cardActionDoc.toggleCardAction(data, new StartCallbackAdapter() {
            @Override
            public void onSuccess() {
                myApp.sendUpdateActionNumForI();
            }

            @Override
            public void onSuccessReturn(String object) {

            }

            @Override
            public void onFailure(String info) {
                Message m = new Message();
                m.what = 9;
                saveHandle.sendMessage(m);
            }

            @Override
            public void onDelSuccess() {
                Message m = new Message();
                m.what = 10;
                saveHandle.sendMessage(m);
            }

            @Override
            public void onAddSuccess() {
                Message m = new Message();
                m.what = 11;
                saveHandle.sendMessage(m);
            }

            @Override
            public void onFinish() {
                Message m = new Message();
                m.what = 0;
                saveHandle.sendMessage(m);
            }
        });
    }

    /**
     * Same rule as updateLocalJoinList: removes only the first cooperate entry that matches the
     * current user's user id.
     */
    private void updateLocalCooperateList(ArrayList<CAPCooperateData> cooperateList, CICommonIdentityData myselfIDData) {
        int count = 0;
        boolean existed = false;
        for (CACommonActionData data : cooperateList) {
            if (data.getIdentityData().getUser_id().equals(myselfIDData.getUser_id())) {
                existed = true;
                break;
            }
            count++;
        }
        if (existed) {
            cooperateList.remove(count);
        }
    }

    /**
     * Same thread pattern as the other actions, running postCooperate and always posting message
     * 0.
     */
    private void doPostCooperateInThread() {
        new Thread() {
            @Override
            public void run() {
                try {
                    postCooperate();
                } catch (Exception e) {
                    CoreLogWriter.logException(e);
                } finally {
                    Message m = new Message();
                    m.what = 0;
                    saveHandle.sendMessage(m);
                }

            }
        }.start();
    }

    /**
     * Toggles the cooperate action: message 13 removes the user and 14 adds the user.
     */
    private void postCooperate() {
        CAPCooperateData data = new CAPCooperateData(myselfIDData, cardId);
        cardActionDoc.toggleCardAction(data, new StartCallbackAdapter() {
            @Override
            public void onSuccess() {
                myApp.sendUpdateActionNumForI();
            }

            @Override
            public void onSuccessReturn(String object) {

            }

            @Override
            public void onFailure(String info) {
                Message m = new Message();
                m.what = 12;
                saveHandle.sendMessage(m);
            }

            @Override
            public void onDelSuccess() {
                Message m = new Message();
                m.what = 13;
                saveHandle.sendMessage(m);
            }

            @Override
            public void onAddSuccess() {
                Message m = new Message();
                m.what = 14;
                saveHandle.sendMessage(m);
            }

            @Override
            public void onFinish() {
                Message m = new Message();
                m.what = 0;
                saveHandle.sendMessage(m);
            }
        });
    }

    /**
     * Same rule as updateLocalJoinList: removes only the first report entry that matches the
     * current user's user id.
     */
    private void updateLocalReportList(ArrayList<CAPReportData> reportList, CICommonIdentityData myselfIDData) {
        int count = 0;
        boolean existed = false;
        for (CACommonActionData data : reportList) {
            if (data.getIdentityData().getUser_id().equals(myselfIDData.getUser_id())) {
                existed = true;
                break;
            }
            count++;
        }
        if (existed) {
            reportList.remove(count);
        }
    }

    /**
     * Same thread pattern as the other actions, running postReport and always posting message 0.
     */
    private void doPostReportInThread() {
        new Thread() {
            @Override
            public void run() {
                try {
                    postReport();
                } catch (Exception e) {
                    CoreLogWriter.logException(e);
                } finally {
                    Message m = new Message();
                    m.what = 0;
                    saveHandle.sendMessage(m);
                }

            }
        }.start();
    }

    /**
     * Toggles the report action: message 16 removes the user and 17 adds the user.
     */
    private void postReport() {
        CAPReportData data = new CAPReportData(myselfIDData, cardId);
        cardActionDoc.toggleCardAction(data, new StartCallbackAdapter() {
            @Override
            public void onSuccess() {
                myApp.sendUpdateActionNumForI();
            }

            @Override
            public void onSuccessReturn(String object) {

            }

            @Override
            public void onFailure(String info) {
                Message m = new Message();
                m.what = 15;
                saveHandle.sendMessage(m);
            }

            @Override
            public void onDelSuccess() {
                Message m = new Message();
                m.what = 16;
                saveHandle.sendMessage(m);
            }

            @Override
            public void onAddSuccess() {
                Message m = new Message();
                m.what = 17;
                saveHandle.sendMessage(m);
            }

            @Override
            public void onFinish() {
                Message m = new Message();
                m.what = 0;
                saveHandle.sendMessage(m);
            }
        });
    }

    /**
     * Same rule as updateLocalJoinList: removes only the first invest entry that matches the
     * current user's user id.
     */
    private void updateLocalInvestList(ArrayList<CAPInvestData> investList, CICommonIdentityData myselfIDData) {
        int count = 0;
        boolean existed = false;
        for (CACommonActionData data : investList) {
            if (data.getIdentityData().getUser_id().equals(myselfIDData.getUser_id())) {
                existed = true;
                break;
            }
            count++;
        }
        if (existed) {
            investList.remove(count);
        }
    }

    /**
     * Same thread pattern as the other actions, running postInvest and always posting message 0.
     */
    private void doPostInvestInThread() {
        new Thread() {
            @Override
            public void run() {
                try {
                    postInvest();
                } catch (Exception e) {
                    CoreLogWriter.logException(e);
                } finally {
                    Message m = new Message();
                    m.what = 0;
                    saveHandle.sendMessage(m);
                }

            }
        }.start();
    }

    /**
     * Toggles the invest action: message 19 removes the user and 20 adds the user.
     */
    private void postInvest() {
        CAPInvestData data = new CAPInvestData(myselfIDData, cardId);
        cardActionDoc.toggleCardAction(data, new StartCallbackAdapter() {
            @Override
            public void onSuccess() {
                myApp.sendUpdateActionNumForI();
            }

            @Override
            public void onSuccessReturn(String object) {

            }

            @Override
            public void onFailure(String info) {
                Message m = new Message();
                m.what = 18;
                saveHandle.sendMessage(m);
            }

            @Override
            public void onDelSuccess() {
                Message m = new Message();
                m.what = 19;
                saveHandle.sendMessage(m);
            }

            @Override
            public void onAddSuccess() {
                Message m = new Message();
                m.what = 20;
                saveHandle.sendMessage(m);
            }

            @Override
            public void onFinish() {
                Message m = new Message();
                m.what = 0;
                saveHandle.sendMessage(m);
            }
        });
    }

    private CACommonActionData getCommonActionData() {
        CACommonActionData result = new CACommonActionData();
        CICommonIdentityData myselfIDData = identityDoc.getOwnIdentity(ProjectActivityLQ.this);
        result.setIdentityData(myselfIDData);
        result.setCard_docid(cardId);
        return result;
    }

    /**
     * Shows up to five comments, and shows the link to the full list only when there are more than
     * five. The loop always asks for five indexes. With fewer comments, get throws
     * IndexOutOfBoundsException, which the empty catch absorbs, so the loop ends after the last
     * real comment. Example: with 3 comments, rows 0 to 2 are added, then get(3) throws.
     */
    private void initComment() {
        if (commentDataList == null || commentDataList.size() == 0) {
            tvGotoCommentList.setVisibility(View.INVISIBLE);
            return;
        }
        if (commentDataList.size() > 5) {
            tvGotoCommentList.setVisibility(View.VISIBLE);
        } else {
            tvGotoCommentList.setVisibility(View.INVISIBLE);
        }
        try {
            for (int i = 0; i < 5; i++) {
                llCommentContentContainer.addView(getCommentViewByCommentData(commentDataList.get(i)));
            }
        } catch (Exception e) {

        }
    }

    /**
     * Same preview rule as initComment, but it clears its own container first, so it can be called
     * after every change to reportList.
     */
    private void initReportList() {
        llReportContainer.removeAllViews();
        if (reportList == null || reportList.size() == 0) {
            tvGotoAllReport.setVisibility(View.INVISIBLE);
            return;
        }
        if (reportList.size() > 5) {
            tvGotoAllReport.setVisibility(View.VISIBLE);
        } else {
            tvGotoAllReport.setVisibility(View.INVISIBLE);
        }
        try {
            for (int i = 0; i < 5; i++) {
                llReportContainer.addView(getReportViewByReportData(reportList.get(i)));
            }
        } catch (Exception e) {

        }
    }

    /**
     * Same five-row preview for joinList. It clears its container first, because saveHandle calls
     * it after each join or leave.
     */
    private void initJoinList() {
        llJoinContainer.removeAllViews();
        if (joinList == null || joinList.size() == 0) {
            tvGotoAllJoin.setVisibility(View.INVISIBLE);
            return;
        }
        if (joinList.size() > 5) {
            tvGotoAllJoin.setVisibility(View.VISIBLE);
        } else {
            tvGotoAllJoin.setVisibility(View.INVISIBLE);
        }
        try {
            for (int i = 0; i < 5; i++) {
                llJoinContainer.addView(getJoinViewByJoinData(joinList.get(i)));
            }
        } catch (Exception e) {

        }
    }

    /**
     * Same five-row preview for investList. It clears its container first, because saveHandle
     * calls it after each toggle.
     */
    private void initInvestList() {
        llInvestContainer.removeAllViews();
        if (investList == null || investList.size() == 0) {
            tvGotoAllInvest.setVisibility(View.INVISIBLE);
            return;
        }
        if (investList.size() > 5) {
            tvGotoAllInvest.setVisibility(View.VISIBLE);
        } else {
            tvGotoAllInvest.setVisibility(View.INVISIBLE);
        }
        try {
            for (int i = 0; i < 5; i++) {
                llInvestContainer.addView(getInvestViewByInvestData(investList.get(i)));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same five-row preview for cooperateList. It clears its container first, because saveHandle
     * calls it after each toggle.
     */
    private void initCooperateList() {
        llCooperateContainer.removeAllViews();
        if (cooperateList == null || cooperateList.size() == 0) {
            tvGotoAllCooperate.setVisibility(View.INVISIBLE);
            return;
        }
        if (cooperateList.size() > 5) {
            tvGotoAllCooperate.setVisibility(View.VISIBLE);
        } else {
            tvGotoAllCooperate.setVisibility(View.INVISIBLE);
        }
        try {
            for (int i = 0; i < 5; i++) {
                llCooperateContainer.addView(getCooperateViewByCooperateData(cooperateList.get(i)));
            }
        } catch (Exception e) {

        }
    }

    /**
     * Builds a name-and-detail row for one invest entry. It prefers the local identity document
     * and falls back to the identity object carried in the action data; no avatar is loaded for
     * these rows.
     */
    private View getInvestViewByInvestData(CAPInvestData data) {
        View view = View.inflate(this, R.layout.view_comment_simple, null);
        TextView tvUserName = (TextView) view.findViewById(R.id.comment_view_user_name);
        TextView tvUserDetail = (TextView) view.findViewById(R.id.comment_view_user_detail);
        Document identityDocument = allDatabase.getExistingDocument(data.getIdentityData().getIdentityid());
        if (identityDocument != null) {
            String identitytype = identityDocument.getProperty("identitytype").toString();
            switch (identitytype) {
                case "BUSINESS":
                    tvUserName.setText(identityDocument.getProperty("name").toString());
                    tvUserDetail.setText(identityDocument.getProperty("company").toString() + "/" + identityDocument.getProperty("position").toString());
                    break;
                case "SOCIAL":
                    tvUserName.setText(identityDocument.getProperty("nickname").toString());
                    tvUserDetail.setText(identityDocument.getProperty("slogan").toString());
                    break;
            }
        } else {
            switch (data.getIdentityData().getIdentitytype()) {
                case BUSINESS:
                    CIBusinessIdentityData ownIdentityData = (CIBusinessIdentityData) data.getIdentityData();
                    tvUserName.setText(ownIdentityData.getName());
                    tvUserDetail.setText(ownIdentityData.getCompanyposition());
                    break;
                case SOCIAL:
                    CISocialIdentityData ownIdentityData1 = (CISocialIdentityData) data.getIdentityData();
                    tvUserName.setText(ownIdentityData1.getNickname());
                    tvUserDetail.setText(ownIdentityData1.getSlogan());
                    break;
            }

        }
        return view;
    }


    /**
     * Same row building as getInvestViewByInvestData, for a cooperate entry.
     */
    private View getCooperateViewByCooperateData(CAPCooperateData data) {
        View view = View.inflate(this, R.layout.view_comment_simple, null);
        TextView tvUserName = (TextView) view.findViewById(R.id.comment_view_user_name);
        TextView tvUserDetail = (TextView) view.findViewById(R.id.comment_view_user_detail);
        Document identityDocument = allDatabase.getExistingDocument(data.getIdentityData().getIdentityid());
        if (identityDocument != null) {
            String identitytype = identityDocument.getProperty("identitytype").toString();
            switch (identitytype) {
                case "BUSINESS":
                    tvUserName.setText(identityDocument.getProperty("name").toString());
                    tvUserDetail.setText(identityDocument.getProperty("company").toString() + "/" + identityDocument.getProperty("position").toString());
                    break;
                case "SOCIAL":
                    tvUserName.setText(identityDocument.getProperty("nickname").toString());
                    tvUserDetail.setText(identityDocument.getProperty("slogan").toString());
                    break;
            }
        } else {
            switch (data.getIdentityData().getIdentitytype()) {
                case BUSINESS:
                    CIBusinessIdentityData ownIdentityData = (CIBusinessIdentityData) data.getIdentityData();
                    tvUserName.setText(ownIdentityData.getName());
                    tvUserDetail.setText(ownIdentityData.getCompanyposition());
                    break;
                case SOCIAL:
                    CISocialIdentityData ownIdentityData1 = (CISocialIdentityData) data.getIdentityData();
                    tvUserName.setText(ownIdentityData1.getNickname());
                    tvUserDetail.setText(ownIdentityData1.getSlogan());
                    break;
            }

        }
        return view;
    }

    /**
     * Same row building as getInvestViewByInvestData, for a report entry.
     */
    private View getReportViewByReportData(CAPReportData data) {
        View view = View.inflate(this, R.layout.view_comment_simple, null);
        TextView tvUserName = (TextView) view.findViewById(R.id.comment_view_user_name);
        TextView tvUserDetail = (TextView) view.findViewById(R.id.comment_view_user_detail);
        Document identityDocument = allDatabase.getExistingDocument(data.getIdentityData().getIdentityid());
        if (identityDocument != null) {
            String identitytype = identityDocument.getProperty("identitytype").toString();
            switch (identitytype) {
                case "BUSINESS":
                    tvUserName.setText(identityDocument.getProperty("name").toString());
                    tvUserDetail.setText(identityDocument.getProperty("company").toString() + "/" + identityDocument.getProperty("position").toString());
                    break;
                case "SOCIAL":
                    tvUserName.setText(identityDocument.getProperty("nickname").toString());
                    tvUserDetail.setText(identityDocument.getProperty("slogan").toString());
                    break;
            }
        } else {
            switch (data.getIdentityData().getIdentitytype()) {
                case BUSINESS:
                    CIBusinessIdentityData ownIdentityData = (CIBusinessIdentityData) data.getIdentityData();
                    tvUserName.setText(ownIdentityData.getName());
                    tvUserDetail.setText(ownIdentityData.getCompanyposition());
                    break;
                case SOCIAL:
                    CISocialIdentityData ownIdentityData1 = (CISocialIdentityData) data.getIdentityData();
                    tvUserName.setText(ownIdentityData1.getNickname());
                    tvUserDetail.setText(ownIdentityData1.getSlogan());
                    break;
            }

        }
        return view;
    }

    /**
     * Same row building as getInvestViewByInvestData, for a join entry.
     */
    private View getJoinViewByJoinData(CAPJoinData data) {
        View view = View.inflate(this, R.layout.view_comment_simple, null);
        TextView tvUserName = (TextView) view.findViewById(R.id.comment_view_user_name);
        TextView tvUserDetail = (TextView) view.findViewById(R.id.comment_view_user_detail);
        Document identityDocument = allDatabase.getExistingDocument(data.getIdentityData().getIdentityid());
        if (identityDocument != null) {
            String identitytype = identityDocument.getProperty("identitytype").toString();
            switch (identitytype) {
                case "BUSINESS":
                    tvUserName.setText(identityDocument.getProperty("name").toString());
                    tvUserDetail.setText(identityDocument.getProperty("company").toString() + "/" + identityDocument.getProperty("position").toString());
                    break;
                case "SOCIAL":
                    tvUserName.setText(identityDocument.getProperty("nickname").toString());
                    tvUserDetail.setText(identityDocument.getProperty("slogan").toString());
                    break;
            }
        } else {
            switch (data.getIdentityData().getIdentitytype()) {
                case BUSINESS:
                    CIBusinessIdentityData ownIdentityData = (CIBusinessIdentityData) data.getIdentityData();
                    tvUserName.setText(ownIdentityData.getName());
                    tvUserDetail.setText(ownIdentityData.getCompanyposition());
                    break;
                case SOCIAL:
                    CISocialIdentityData ownIdentityData1 = (CISocialIdentityData) data.getIdentityData();
                    tvUserName.setText(ownIdentityData1.getNickname());
                    tvUserDetail.setText(ownIdentityData1.getSlogan());
                    break;
            }

        }
        return view;
    }

    /**
     * Builds a full comment row with avatar, name, detail, time and text. Identity details follow
     * the same document-first, data-fallback rule as the other rows. With a local document, the
     * avatar is the commenter's identity photo attachment, loaded with Picasso's memory cache
     * bypassed.
     */
    private View getCommentViewByCommentData(CASocialCommentData data) {
        View view = View.inflate(this, R.layout.view_comment, null);
        CircleImage ivUserIcon = (CircleImage) view.findViewById(R.id.comment_view_user_icon);
        TextView tvUserName = (TextView) view.findViewById(R.id.comment_view_user_name);
        TextView tvUserDetail = (TextView) view.findViewById(R.id.comment_view_user_detail);
        TextView tvTime = (TextView) view.findViewById(R.id.comment_view_comment_time);
        TextView tvContent = (TextView) view.findViewById(R.id.comment_view_comment_content);

        Document identityDocument = allDatabase.getExistingDocument(data.getIdentityData().getIdentityid());
        if (identityDocument != null) {
            picasso
                    .load("cbl_att://" + data.getIdentityData().getIdentityid() + "/bigphoto_s.jpg")
                    .transform(new CircleTransform(DisplayUtils.dpToPx(this, 35.0F)))
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(ivUserIcon);
            String identitytype = identityDocument.getProperty("identitytype").toString();
            switch (identitytype) {
                case "BUSINESS":
                    tvUserName.setText(identityDocument.getProperty("name").toString());
                    tvUserDetail.setText(identityDocument.getProperty("company").toString() + "/" + identityDocument.getProperty("position").toString());
                    break;
                case "SOCIAL":
                    tvUserName.setText(identityDocument.getProperty("nickname").toString());
                    tvUserDetail.setText(identityDocument.getProperty("slogan").toString());
                    break;
            }
        } else {
            picasso
                    .load("cbl_att://" + data.getAction_docid() + "/bigphoto_s.jpg")
                    .transform(new CircleTransform(DisplayUtils.dpToPx(this, 35.0F))).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(ivUserIcon);
            switch (data.getIdentityData().getIdentitytype()) {
                case BUSINESS:
                    CIBusinessIdentityData ownIdentityData = (CIBusinessIdentityData) data.getIdentityData();
                    tvUserName.setText(ownIdentityData.getName());
                    tvUserDetail.setText(ownIdentityData.getCompanyposition());
                    break;
                case SOCIAL:
                    CISocialIdentityData ownIdentityData1 = (CISocialIdentityData) data.getIdentityData();
                    tvUserName.setText(ownIdentityData1.getNickname());
                    tvUserDetail.setText(ownIdentityData1.getSlogan());
                    break;
            }
        }

        long createTime = data.getCreatetimelong();
        // SimpleDateFormat uses the device's default locale and time zone. HH gives a 24-hour
        // clock.
        SimpleDateFormat sdfFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String dateModified = sdfFormat.format(new Date(createTime));
        tvTime.setText(dateModified);
        tvContent.setText(data.getText());
        return view;
    }

    /**
     * Loads all the data the page needs off the main thread and, on success, builds the views on
     * the main thread. It writes the activity's fields directly, so initView and setCardDetail
     * must run only after it finishes, which onPostExecute ensures. A new instance runs for each
     * reload notice.
     */
    public class GetCardAT extends AsyncTask<Void,Void,Boolean>{

        private Database database;
        private String cardid;

        public GetCardAT(Database database, String cardid) {
            this.database = database;
            this.cardid = cardid;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean flagSuccessful ;
            try {
                // The steps run in order, each using earlier results. Any exception, including one
                // from a missing default identity, makes the result false and leaves the page
                // unbuilt; the dialog is still dismissed.
                cardData = cardDoc.getProjectCard(database, cardid);
                ActionNumberStore.saveNumberDocument(database, cardData);
                // The current user's default identity is found by the logged-in user id in
                // MyApp.profileData, then loaded by its document id.
                myselfIDData = identityDoc.getIdentityByDocId(IdentityStore.getDefaultByUserId(database, MyApp.profileData.getUser_id()).getId());
                cardIDData = cardDoc.getIdentity(database, cardid);
                luckyNumStr = iLuckyDoc.getDisplayCount(cardData.getUser_id());
                flagSuccessful = cardData != null ? true : false;
            }catch(Exception e) {
                e.printStackTrace();
                CoreLogWriter.logException(e);
                flagSuccessful = false;
            }
            return flagSuccessful;
        }

        @Override
        protected void onPostExecute(Boolean booleanFlag) {
            super.onPostExecute(booleanFlag);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if(booleanFlag) {
                initView();
                setCardDetail();
            }

        }
    }


    @Override
    public void update(Subscribable o, Object updateInfo) {
        Logger.log(TAG, "update(" + updateInfo + ")");
        String s = (String) updateInfo;
        if (s.equals("FINISHED_GET_CARD_ACTION_MSG")) {
            Message msg = handler.obtainMessage(HANDLE_FINISHED_GET_CARD_ACTION);
            handler.sendMessage(msg);
        }
        if (s.equals("MONITOR_PULL_ACTION")) {
            Message msg = handler.obtainMessage(HANDLE_MONITOR_PULL_ACTION);
            handler.sendMessage(msg);
        }
        if (s.equals("CANCEL_MONITOR_PULL_ACTION")) {
            Message msg = handler.obtainMessage(HANDLE_CANCEL_MONITOR_PULL_ACTION);
            handler.sendMessage(msg);
        }
        if (s.equals("MONITOR_PULL_ACTION_LT_END")) {
            Message msg = handler.obtainMessage(HANDLE_MONITOR_PULL_ACTION_LT_END);
            handler.sendMessage(msg);
        }
    }

    /**
     * Main-thread handler for application notices and for the delayed pull-monitor timer.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_FINISHED_GET_CARD_ACTION:
                    // Reuses the dialog if one is still held, otherwise shows a new one, then
                    // reloads the card from the local database.
                    if (progressDialog != null) {
                        progressDialog.setMessage("数据读取中");
                    }else{
                        progressDialog = ProgressDialog.show(ProjectActivityLQ.this, "请稍等", "数据加载中...", true);
                    }
                    new GetCardAT(allDatabase, cardId).execute();
                    break;
                case HANDLE_MONITOR_PULL_ACTION:
                    doScheduleMonitorPullAction();
                    break;
                case HANDLE_CANCEL_MONITOR_PULL_ACTION:
                    doCancelMonPullActionEnd();
                    break;
                case HANDLE_MONITOR_PULL_ACTION_LT_END:
                    doMonPullActionLTEnd();
                    break;
                case MON_PULL_ACTION_LTEND:
                    // The end action runs before the flag is cleared, so it sees the flag as set
                    // unless doCancelMonPullActionEnd ran while the timer was pending.
                    doMonPullActionLTEndAction();
                    MyApp.monitorPullActionFlag = false;
                    break;
            }
        }
    };

    // Restarts the delayed end-of-pull check
    public void doScheduleMonitorPullAction() {
        Logger.log(TAG, "zzf5.1: doScheduleMonitorPullAction()");
        // Cancelling first drops any pending timer and clears the flag, so the flag must be set
        // again after posting. Each new MONITOR_PULL_ACTION within six seconds pushes the deadline
        // back. Example: notices at 0 s and 4 s fire the end check at 10 s.
        doCancelMonPullActionEnd();
        Message msg = handler.obtainMessage(MON_PULL_ACTION_LTEND);
        handler.sendMessageDelayed(msg, 6000L);
        MyApp.monitorPullActionFlag = true;
    }

    /**
     * Clears the flag and removes the pending timer, so neither onEvent nor
     * doMonPullActionLTEndAction acts on the current pull.
     */
    public void doCancelMonPullActionEnd() {
        Logger.log(TAG, "doCancelMonPullActionEnd()");
        MyApp.monitorPullActionFlag = false;
        handler.removeMessages(MON_PULL_ACTION_LTEND);
    }

    /**
     * Forwards the end notice to MyApp only while the flag is set, so a cancelled pull sends
     * nothing.
     */
    public void doMonPullActionLTEndAction() {
        if(MyApp.monitorPullActionFlag){
            myApp.sendMonitorPullActionLtEnd();
        }
    }

    /**
     * Handles the MONITOR_PULL_ACTION_LT_END notice by asking MyApp to send its
     * finished-get-card-action notice.
     */
    public void doMonPullActionLTEnd() {
        myApp.sendFinishedGetCardAction();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with removeObserver in onPause, so update receives no notices while another screen
        // is in front.
        myApp.addObserver2(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        myApp.removeObserver(this);
    }

    @Override
    protected void onDestroy() {
        // Unregisters from the Otto bus joined in onCreate, so the bus stops delivering events to
        // this activity once it is destroyed.
        eventBus.unregister(this);
        super.onDestroy();
    }

    /**
     * True only when an active network exists and reports itself connected. With no active
     * network, getActiveNetworkInfo returns null and the result is false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }
}
