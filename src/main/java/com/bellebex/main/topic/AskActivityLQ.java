/*
 * Shows the detail screen for one question card. It loads the card, the viewer's identity and the
 * poster's identity from the local Couchbase database in a background task, then builds the
 * picture pager, the author block, the counters and the first five comments and answers. When
 * online, onCreate asks the application to pull card actions and waits for the
 * "FINISHED_GET_CARD_ACTION_MSG" notification before reading the database; when offline it reads
 * at once. Like, favourite, same-question, comment and answer taps each run toggleCardAction on a
 * worker thread, whose callbacks post numbered messages to saveHandle so counters and lists change
 * on the main thread. A second handler arms and cancels a six-second pull-monitor timer whose
 * state is shared through the static MyApp.monitorPullActionFlag.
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
import com.bellebex.main.d.identity.IdentityDoc;
import com.bellebex.main.docstore.LuckyDocApi;
import com.bellebex.main.dataobject.CACommonActionData;
import com.bellebex.main.dataobject.CAQAnswerData;
import com.bellebex.main.dataobject.CAQSameQuestionData;
import com.bellebex.main.dataobject.CASocialCommentData;
import com.bellebex.main.dataobject.CASocialFavoriteData;
import com.bellebex.main.dataobject.CASocialLikeData;
import com.bellebex.main.dataobject.CCQuestionCardData;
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
 * Implements ChangeListener so the application can push string instructions through update(). It
 * is registered as an observer in onCreate and onResume and removed in onPause, so no instruction
 * is received while the screen is paused.
 */
public class AskActivityLQ extends BaseActivity implements View.OnClickListener, ChangeListener {

    private static final String TAG = "AskActivityLQ";
    /**
     * One dialog is shared by the initial load and every post action. Each dismissal also sets the
     * field to null, so the null checks elsewhere decide whether to create a new dialog or show
     * the existing one again.
     */
    private ProgressDialog progressDialog = null;
    private CardService cardDoc;
    private UserSessionApi userDoc;
    private IdentityDoc identityDoc;
    private CardActionService cardActionDoc;
    private LuckyDocApi iLuckyDoc;
    /**
     * Id of the card document, taken from the "cardId" intent extra. It is used both as the
     * database key when loading and as the card reference on every action this screen posts.
     */
    private String cardId;
    private Database allDatabase;
    private TextView tvActionBarTitle, tvProblemContent, tvTime, tvUserName, tvUserDetail, tvMeetingCount, tvAskForInterestedCount,
            tvAnswerCount, tvFavoriteCount, tvCommentCount, tvGotoCommentList, tvLikeCount, tvGotoAnswerList, tvCommentCountInList, tvAnswerCountInList;
    private ImageView ivActionBarBack;
    private View rlAskForInterestedButton, rlAnswerButton, llFavoriteButton, llCommentButton, llLikeButton;
    private ImageView ivUserIcon, ivFavoriteButton, ivLikeButton;
    private ViewPager viewPager;
    private ImageView[] mImageViews, tips;
    private Picasso picasso;
    private EditText edComment, edAnswer;
    private LinearLayout llCommentContentContainer, llAnswerContentContainer, llMain;
    private ViewGroup group;
    /**
     * Backing list for the comment rows. New comments are inserted at index 0, so the list and the
     * rows built from it run newest first.
     */
    private ArrayList<CASocialCommentData> commentDataList;
    private ArrayList<CAQAnswerData> answerDataList;
    /**
     * Created as a field initializer while the activity is constructed on the main thread, so
     * handleMessage runs there, and worker-thread callbacks can safely touch views through it.
     * Codes handled: 0 dismisses the dialog; 2 and 3 turn the like off and on; 5 and 6 do the same
     * for the favourite; 7 adds a saved comment; 10 and 11 lower and raise the same-question
     * count; 12 adds a saved answer.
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
                case 2:
                    // Flips only when the local flag disagrees with the requested state. A
                    // repeated "off" message therefore cannot lower the count twice.
                    if (cardData.isLikecheckit()) {
                        cardData.setLikecheckit(false);
                        // The displayed text is the running count. It is parsed, changed and
                        // written back, and a drop below zero is shown as "0": text "0" gives -1,
                        // which displays "0".
                        int likeCount = Integer.parseInt(tvLikeCount.getText().toString()) - 1;
                        tvLikeCount.setText(likeCount > -1 ? String.valueOf(likeCount) : "0");
                        ivLikeButton.setBackgroundResource(R.drawable.icon_like);
                        tvLikeCount.setTextColor(getResources().getColor(R.color.gray_ds));
                    }
                    break;
                case 3:
                    if (!cardData.isLikecheckit()) {
                        cardData.setLikecheckit(true);
                        int likeCount = Integer.parseInt(tvLikeCount.getText().toString()) + 1;
                        tvLikeCount.setText(String.valueOf(likeCount));
                        ivLikeButton.setBackgroundResource(R.drawable.icon_liked);
                        tvLikeCount.setTextColor(getResources().getColor(R.color.ed_color));
                    }
                    break;
                case 5:
                    if (cardData.isSavecheckit()) {
                        cardData.setSavecheckit(false);
                        int saveCount = Integer.parseInt(tvFavoriteCount.getText().toString()) - 1;
                        tvFavoriteCount.setText(saveCount > -1 ? String.valueOf(saveCount) : "0");
                        ivFavoriteButton.setBackgroundResource(R.drawable.icon_favorite);
                        tvFavoriteCount.setTextColor(getResources().getColor(R.color.gray_ds));
                    }
                    break;
                case 6:
                    if (!cardData.isSavecheckit()) {
                        cardData.setSavecheckit(true);
                        int saveCount = Integer.parseInt(tvFavoriteCount.getText().toString()) + 1;
                        tvFavoriteCount.setText(String.valueOf(saveCount));
                        ivFavoriteButton.setBackgroundResource(R.drawable.icon_favorited);
                        tvFavoriteCount.setTextColor(getResources().getColor(R.color.ed_color));
                    }
                    break;
                case 7:// 评论成功
                    // Builds the comment locally from the editor, with the document id that
                    // onSuccessReturn delivered in msg.obj. The text must be read before
                    // dismissAllInput runs, because that call empties both editors.
                    CASocialCommentData socialCommentData = new CASocialCommentData(myselfIDData, cardId);
                    socialCommentData.setText(edComment.getText().toString());
                    socialCommentData.setAction_docid((String) msg.obj);
                    addNewComment(socialCommentData);
                    dismissAllInput();
                    break;
                case 10:
                    // Unlike like and favourite, the same-question count has no local flag, so
                    // each message shifts the number. It is clamped at zero as in the other cases.
                    int count = Integer.parseInt(tvAskForInterestedCount.getText().toString()) - 1;
                    tvAskForInterestedCount.setText(count > -1 ? String.valueOf(count) : "0");
                    break;
                case 11:
                    count = Integer.parseInt(tvAskForInterestedCount.getText().toString()) + 1;
                    tvAskForInterestedCount.setText(String.valueOf(count));
                    break;
                case 12:
                    // Same flow as code 7, but for answers: the editor text is read before
                    // dismissAllInput clears it, and msg.obj carries the new answer's document id.
                    CAQAnswerData answerData = new CAQAnswerData(myselfIDData, cardId);
                    answerData.setText(edAnswer.getText().toString());
                    answerData.setAction_docid((String) msg.obj);
                    addNewAnswer(answerData);
                    dismissAllInput();
                    break;
            }
        }
    };
    private CCQuestionCardData cardData;
    private CICommonIdentityData myselfIDData, cardIDData;
    private String luckyNumStr;
    private RelativeLayout rlAskMain, rlCommentMain;
    private View rlInputComment, rlInputAnswer;

    // 手势左滑，关闭界面
    private static final int XSPEED_MIN = 200;
    private static final int XDISTANCE_MIN = 150;
    private float xDown;
    private float xMove;
    private VelocityTracker mVelocityTracker;

    /**
     * Message codes for the notification handler below. They are separate from the bare numbers
     * used by saveHandle. MON_PULL_ACTION_LTEND is the only one sent with a delay, as the monitor
     * timer.
     */
    private static final int HANDLE_FINISHED_GET_CARD_ACTION = 1;
    private static final int HANDLE_MONITOR_PULL_ACTION = 2;
    private static final int HANDLE_CANCEL_MONITOR_PULL_ACTION = 3;
    private static final int MON_PULL_ACTION_LTEND = 4;
    private static final int HANDLE_MONITOR_PULL_ACTION_LT_END = 5;

    /**
     * Receives what update() forwards, so the observer notifications, which may arrive on any
     * thread, are handled on the main thread where dialogs and AsyncTasks must start.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_FINISHED_GET_CARD_ACTION:
                    // The pull has finished. An existing dialog only has its text changed;
                    // otherwise a new dialog is shown. The card is then read from the database,
                    // which now holds the pulled data.
                    if (progressDialog != null) {
                        progressDialog.setMessage("数据读取中...");
                    } else {
                        progressDialog = ProgressDialog.show(AskActivityLQ.this, "请稍等", "数据加载中...", true);
                    }
                    new GetCardAT(allDatabase, cardId).execute();
                    break;
                case HANDLE_MONITOR_PULL_ACTION:
                    // 计划一个监听事件
                    doScheduleMonitorPullAction();
                    break;
                case HANDLE_CANCEL_MONITOR_PULL_ACTION:
                    // 取消监听事件
                    doCancelMonPullActionEnd();
                    break;
                case MON_PULL_ACTION_LTEND:
                    // The timer fired. The end notice is only sent if the flag is still set; then
                    // the flag is cleared, so a second firing would do nothing.
                    doMonPullActionLTEndAction();
                    MyApp.monitorPullActionFlag = false;
                    break;
                case HANDLE_MONITOR_PULL_ACTION_LT_END:
                    doMonPullActionLTEnd();
                    break;
            }
        }
    };

    MyApp myApp = null;
    private Bus eventBus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.card_activity_ask);
        myApp = (MyApp) getApplication();
        // The observer must be registered before sendGetCardAction below, because the reply
        // arrives through update().
        myApp.addObserver2(this);

        allDatabase = CouchbaseManager.getInstance(this).getAllHello();
        cardId = this.getIntent().getStringExtra("cardId");
        // Stores the open card id in the shared static MyApp.currentKey.
        MyApp.currentKey = cardId;
        picasso = PicassoAgent.getInstance(getApplication(), allDatabase).getPicasso();
        cardDoc = ServiceFactory.create(CardService.class);
        cardDoc.init(this);
        identityDoc = ServiceFactory.create(IdentityDoc.class);
        identityDoc.initDatabases(this);
        userDoc = ServiceFactory.create(UserSessionApi.class);
        iLuckyDoc = ServiceFactory.create(LuckyDocApi.class);
        iLuckyDoc.openDatabase(this);
        cardActionDoc = ServiceFactory.create(CardActionService.class);
        cardActionDoc.init(this);
        eventBus = OttoBus.getInstance().getOttoBus();
        // Subscribes this activity to the Otto bus for the onEvent method below. It is
        // unregistered in onDestroy.
        eventBus.register(this);

        // 第一时间检查网络连接， 如果网络已经连接的话，发起拉取动作
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Online, the dialog stays up until the handler's FINISHED_GET_CARD_ACTION case starts
        // GetCardAT. Offline, the locally stored copy of the card is read straight away.
        if (isOnline()) {
            progressDialog = ProgressDialog.show(this, "请稍等", "网络下载中...", true);
            myApp.sendGetCardAction();
        } else {
            progressDialog = ProgressDialog.show(this, "请稍等", "数据加载中...", true);
            new GetCardAT(allDatabase, cardId).execute();
        }
    }

    /**
     * Closes the loading dialog when the pull-monitor end event arrives, but only while monitoring
     * is still flagged as active.
     */
    @Subscribe
    public void onEvent(MonPullActionLTEndEvent event) {
        if (MyApp.monitorPullActionFlag && progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Runs only after GetCardAT succeeds, because it reads the like and favourite flags from
     * cardData. Each successful load calls it again, which looks up the views again and reattaches
     * all listeners.
     */
    private void initView() {
        llMain = (LinearLayout) findViewById(R.id.main_ll);
        rlAskMain = (RelativeLayout) findViewById(R.id.rl_input_answer_blank);
        // A tap on the blank area around the open answer box closes both input panels.
        rlAskMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rlInputAnswer.getVisibility() == View.VISIBLE) {
                    dismissAllInput();
                }
            }
        });
        rlCommentMain = (RelativeLayout) findViewById(R.id.rl_input_comment_blank);
        // A tap on the blank area around the open comment box closes the panels in the same way.
        rlCommentMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rlInputComment.getVisibility() == View.VISIBLE) {
                    dismissAllInput();
                }
            }
        });
        tvActionBarTitle = (TextView) findViewById(R.id.tv_action_bar_title);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        group = (ViewGroup) findViewById(R.id.viewGroup);
        tvProblemContent = (TextView) findViewById(R.id.tv_problem_content);
        tvTime = (TextView) findViewById(R.id.tv_time);
        ivUserIcon = (ImageView) findViewById(R.id.iv_user_icon);
        tvUserName = (TextView) findViewById(R.id.tv_user_name);
        tvUserDetail = (TextView) findViewById(R.id.tv_user_detail);
        tvMeetingCount = (TextView) findViewById(R.id.tv_meeting_count);
        tvAskForInterestedCount = (TextView) findViewById(R.id.tv_ask_for_interested_count);
        tvAnswerCount = (TextView) findViewById(R.id.tv_answer_count);
        tvAnswerCountInList = (TextView) findViewById(R.id.tv_answer_count_in_list);
        tvFavoriteCount = (TextView) findViewById(R.id.tv_favorite_count);
        tvCommentCount = (TextView) findViewById(R.id.tv_comment_count);
        tvLikeCount = (TextView) findViewById(R.id.tv_like_count);
        tvCommentCountInList = (TextView) findViewById(R.id.tv_comment_count_in_list);
        ivActionBarBack = (ImageView) findViewById(R.id.iv_action_bar_back_button);
        tvGotoAnswerList = (TextView) findViewById(R.id.tv_goto_answer_list);
        tvGotoCommentList = (TextView) findViewById(R.id.tv_goto_comment_list);
        rlAskForInterestedButton = findViewById(R.id.rl_ask_for_interested_button);
        rlAnswerButton = findViewById(R.id.rl_answer_button);
        llFavoriteButton = findViewById(R.id.ll_favorite_button);
        ivFavoriteButton = (ImageView) findViewById(R.id.iv_1);
        llCommentButton = findViewById(R.id.ll_comment_button);
        llLikeButton = findViewById(R.id.ll_like_button);
        ivLikeButton = (ImageView) findViewById(R.id.iv_like_button);
        llCommentContentContainer = (LinearLayout) findViewById(R.id.ll_comment_content_container);
        llAnswerContentContainer = (LinearLayout) findViewById(R.id.ll_answer_content_container);
        rlInputAnswer = findViewById(R.id.rl_input_answer);
        rlInputComment = findViewById(R.id.rl_input_comment);
        edAnswer = (EditText) findViewById(R.id.ed_answer);
        edComment = (EditText) findViewById(R.id.ed_comment);

        // Sets the initial icon and colour from the card's flags. saveHandle's guards compare
        // against these same flags, so the icons and flags start out matched.
        if (cardData.isSavecheckit()) {
            ivFavoriteButton.setBackgroundResource(R.drawable.icon_favorited);
            tvFavoriteCount.setTextColor(getResources().getColor(R.color.ed_color));
        }

        if (cardData.isLikecheckit()) {
            ivLikeButton.setBackgroundResource(R.drawable.icon_liked);
            tvLikeCount.setTextColor(getResources().getColor(R.color.ed_color));
        }
        // Swipe-to-close. Returning true consumes every touch on llMain, so MOVE events keep
        // arriving after DOWN. Example: down at x=100, a move at x=300 gives distance 200 > 150;
        // if the tracker reports 250 px/s > 200, the screen finishes. A leftward move gives a
        // negative distance and never closes it.
        llMain.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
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
                            finish();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // The tracker is released on UP. The next event's createVelocityTracker
                        // call obtains a fresh one.
                        recycleVelocityTracker();
                        break;
                }
                return true;
            }
        });

        ivUserIcon.setOnClickListener(this);
        ivActionBarBack.setOnClickListener(this);
        tvGotoAnswerList.setOnClickListener(this);
        tvGotoCommentList.setOnClickListener(this);
        rlAskForInterestedButton.setOnClickListener(this);
        rlAnswerButton.setOnClickListener(this);
        llFavoriteButton.setOnClickListener(this);
        llCommentButton.setOnClickListener(this);
        llLikeButton.setOnClickListener(this);
        findViewById(R.id.btn_commit_comment).setOnClickListener(this);
        findViewById(R.id.btn_commit_answer).setOnClickListener(this);
    }

    /**
     * Called before the switch for every event, so the tracker always exists when
     * getScrollVelocity or recycleVelocityTracker reads it.
     */
    private void createVelocityTracker(MotionEvent event) {
        if (mVelocityTracker == null)
            mVelocityTracker = VelocityTracker.obtain();

        mVelocityTracker.addMovement(event);
    }

    //手指松开时回收VelocityTracker
    private void recycleVelocityTracker() {
        mVelocityTracker.recycle();
        mVelocityTracker = null;
    }

    //获取屏幕上手指滑动的速度
    private int getScrollVelocity() {
        // Units of 1000 give pixels per second. The absolute value discards direction, which comes
        // from the sign of distanceX instead.
        mVelocityTracker.computeCurrentVelocity(1000);
        return Math.abs((int) mVelocityTracker.getXVelocity());
    }

    /**
     * Fills every view from cardData, cardIDData and luckyNumStr, which GetCardAT set before
     * calling this.
     */
    private void setCardDetail() {
        tvActionBarTitle.setText("问详情");

        List<String> img = cardData.getPicturespath();
        TopicImagesAdapter topicImagesAdapter = new TopicImagesAdapter(AskActivityLQ.this, cardId, img);
        // One indicator dot per picture path. A card with no pictures gets no dots and an empty
        // pager.
        tips = new ImageView[img.size()];//将小圆点的图片用数组表示
        //	使用for循环，初始化小圆点的图片，并添加到LinearLayout布局中
        group.removeAllViews();
        for (int i = 0; i < tips.length; i++) {
            ImageView imageView = new ImageView(this);
            // Each dot is a 12 dp square. The margins below are in raw pixels, not dp.
            imageView.setLayoutParams(new ViewGroup.LayoutParams(DisplayUtils.dpToPx(this, 12), DisplayUtils.dpToPx(this, 12)));
            tips[i] = imageView;
            if (i == 0) {
                tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
            } else {
                tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layoutParams.leftMargin = 5;
            layoutParams.bottomMargin = 80;
            layoutParams.rightMargin = 5;
            //	将小圆点图片添加到ViewGroup当中
            group.addView(imageView, layoutParams);
        }

        // Picture i is loaded from the card document's attachment "cardimage" + i + ".jpg", so the
        // attachments are matched to the path list by index only.
        this.mImageViews = new ImageView[img.size()];
        for (int i = 0; i < mImageViews.length; i++) {
            ImageView imageView = new ImageView(this);
            this.mImageViews[i] = imageView;
            ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
            imageView.setLayoutParams(layoutParams);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            picasso.load("cbl_att://" + cardData.getCard_id() + "/cardimage" + i + ".jpg").into(imageView);
        }
        viewPager.setAdapter(topicImagesAdapter);

        //	实现滑动监听，来改变小圆点的状态
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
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

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The posting time is shown relative to the current clock, as worded by TimeAgo.
        Long now = GregorianCalendar.getInstance().getTimeInMillis();
        TimeAgo timeAgo = new TimeAgo(cardData.getCreatetimelong(), now);
        tvTime.setText(timeAgo.describe());
        tvProblemContent.setText(cardData.getText());

        // set user name + user details
        Document doc = allDatabase.getExistingDocument(cardData.getIdentity_id());
        if (doc != null) {
            picasso.load("cbl_att://" + cardData.getIdentity_id() + "/bigphoto_s.jpg")
                    .transform(new CircleTransform(DisplayUtils.dpToPx(this, 35)))
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(ivUserIcon);
            switch (doc.getProperty("identitytype").toString()) {
                case "SOCIAL":
                    tvUserName.setText(doc.getProperty("nickname").toString());
                    tvUserDetail.setText(doc.getProperty("slogan").toString());
                    break;
                case "BUSINESS":
                    tvUserName.setText(doc.getProperty("name").toString());
                    // Business identities show "company/position" as the detail line.
                    tvUserDetail.setText(doc.getProperty("company").toString() + "/" + doc.getProperty("position").toString());
                    break;
            }
        } else {
            picasso.load("cbl_att://" + cardIDData.getIdentityid() + "/bigphoto_s.jpg")
                    .transform(new CircleTransform(DisplayUtils.dpToPx(this, 35)))
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(ivUserIcon);
            switch (cardIDData.getIdentitytype()) {
                case BUSINESS:
                    CIBusinessIdentityData cibt = (CIBusinessIdentityData) cardIDData;
                    tvUserName.setText(cibt.getName());
                    tvUserDetail.setText(cibt.getCompanyposition());
                    break;
                case SOCIAL:
                    CISocialIdentityData cist = (CISocialIdentityData) cardIDData;
                    tvUserName.setText(cist.getNickname());
                    tvUserDetail.setText(cist.getSlogan());
                    break;
            }
        }
        // Count string fetched for the card owner's user id in GetCardAT.
        tvMeetingCount.setText(luckyNumStr);
        tvAskForInterestedCount.setText(String.valueOf(cardData.getSamequestionnumber()));
        tvAnswerCount.setText(String.valueOf(cardData.getAnswerquestionnumber()));
        tvAnswerCountInList.setText(String.valueOf(cardData.getAnswerquestionnumber()));

        tvFavoriteCount.setText(String.valueOf(cardData.getSavenumber()));
        tvCommentCount.setText(String.valueOf(cardData.getCommentnumber()));
        tvCommentCountInList.setText(String.valueOf(cardData.getCommentnumber()));
        tvLikeCount.setText(String.valueOf(cardData.getSupportnumber()));

        // Null lists are replaced with empty ones so that addNewComment and addNewAnswer can
        // insert into them later.
        commentDataList = cardData.getCommentList();
        if (commentDataList == null) {
            commentDataList = new ArrayList<>();
        }
        // Both containers are cleared first because setCardDetail runs again on every successful
        // load, and rows would otherwise pile up.
        llCommentContentContainer.removeAllViews();
        llAnswerContentContainer.removeAllViews();
        initComment();
        answerDataList = cardData.getAnswerquestionlist();
        if (answerDataList == null) {
            answerDataList = new ArrayList<>();
        }
        initAnswer();
    }

    /**
     * Dispatches by view id. initView and initAnswer attach this listener.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.iv_user_icon:
                intent = new Intent();
                intent.setClass(AskActivityLQ.this, ManDetailsActivityLQ.class);
                intent.putExtra("user_id", cardIDData.getUser_id());
                startActivity(intent);
                break;
            case R.id.ll_favorite_button:
                // Shows the shared dialog, creating it if needed. The worker thread's finally
                // block and the onFinish callback both post code 0, which dismisses it.
                if (progressDialog == null) {
                    progressDialog = ProgressDialog.show(this, "请稍等", "发布中...", true);
                    progressDialog.show();
                } else {
                    progressDialog.show();
                }
                doPostSaveInThread();
                HashMap<String, String> map = new HashMap<>();
                map.put("type", "save");
                // Reports an "ask_action" analytics event with the action type.
                MobclickAgent.onEvent(this, "ask_action", map);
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
                map = new HashMap<>();
                map.put("type", "zan");
                MobclickAgent.onEvent(this, "ask_action", map);
                break;
            case R.id.tv_goto_answer_list:
                intent = new Intent(AskActivityLQ.this, AnswerListActivity.class);
                // The list is passed as a Serializable extra, so its element type must serialize
                // for the next screen to receive it.
                intent.putExtra("answer_list", answerDataList);
                startActivity(intent);
                break;
            case R.id.tv_goto_comment_list:
                intent = new Intent(AskActivityLQ.this, CommentListActivity.class);
                intent.putExtra("comment_list", commentDataList);
                startActivity(intent);
                break;
            case R.id.btn_commit_comment:
                // The dialog and post run only for non-empty text. The analytics event below is
                // recorded even when validation fails.
                if (checkComment()) {
                    if (progressDialog == null) {
                        progressDialog = ProgressDialog.show(this, "请稍等", "发布中...", true);
                        progressDialog.show();
                    } else {
                        progressDialog.show();
                    }
                    doPostCommentInThread();
                }
                map = new HashMap<>();
                map.put("type", "commitcomment");
                MobclickAgent.onEvent(this, "ask_action", map);
                break;
            case R.id.rl_ask_for_interested_button:
                if (progressDialog == null) {
                    progressDialog = ProgressDialog.show(this, "请稍等", "发布中...", true);
                    progressDialog.show();
                } else {
                    progressDialog.show();
                }
                doPostSameQuestionInThread();
                map = new HashMap<>();
                map.put("type", "samequestion");
                MobclickAgent.onEvent(this, "ask_action", map);
                break;
            case R.id.rl_answer_button:
                showAnswerInput();
                break;
            case R.id.btn_commit_answer:
                if (checkAnswer()) {
                    if (progressDialog == null) {
                        progressDialog = ProgressDialog.show(this, "请稍等", "发布中...", true);
                        progressDialog.show();
                    } else {
                        progressDialog.show();
                    }
                    doPostAnswerInThread();
                }
                map = new HashMap<>();
                map.put("type", "commitanswer");
                MobclickAgent.onEvent(this, "ask_action", map);
                break;
            case R.id.iv_action_bar_back_button:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * TextUtils.isEmpty only rejects zero length, so an answer of two spaces passes and is posted.
     */
    private boolean checkAnswer() {
        boolean commit = true;
        if (TextUtils.isEmpty(edAnswer.getText().toString())) {
            commit = false;
            Toast.makeText(this, "回答内容不能为空", Toast.LENGTH_SHORT).show();
        }
        return commit;
    }

    /**
     * Same rule as checkAnswer: only zero-length comment text is refused, with a toast.
     */
    private boolean checkComment() {
        boolean commit = true;
        if (TextUtils.isEmpty(edComment.getText().toString())) {
            commit = false;
            Toast.makeText(this, "评论内容不能为空", Toast.LENGTH_SHORT).show();
        }
        return commit;
    }

    /**
     * Closing everything first keeps at most one input panel open and starts with empty editors.
     * toggleSoftInput then brings up the keyboard for the focused editor.
     */
    private void showCommentInput() {
        dismissAllInput();
        rlInputComment.setVisibility(View.VISIBLE);
        edComment.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Same sequence as showCommentInput, for the answer panel.
     */
    private void showAnswerInput() {
        dismissAllInput();
        rlInputAnswer.setVisibility(View.VISIBLE);
        edAnswer.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Clears both editors. This is why the saveHandle cases read the editor text before calling
     * it.
     */
    private void dismissAllInput() {
        edComment.setText("");
        edAnswer.setText("");
        rlInputComment.setVisibility(View.GONE);
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(rlInputComment.getWindowToken(), 0);
        rlInputAnswer.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // rlInputAnswer is still null until the first successful load runs initView, so back
        // behaves normally then. Otherwise, back first closes an open input panel.
        if (rlInputAnswer == null || (rlInputAnswer.getVisibility() == View.GONE && rlInputComment.getVisibility() == View.GONE)) {
            super.onBackPressed();
        } else {
            dismissAllInput();
        }
    }

    /**
     * Runs the toggle off the main thread. The finally block posts code 0 even after an exception,
     * so the dialog cannot stay open because of an error here.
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
     * onDelSuccess maps to code 2, which turns the like off, and onAddSuccess to code 3, which
     * turns it on. onFinish also posts 0; with the thread's finally block, 0 can arrive twice, and
     * case 0's null check makes the second one harmless.
     */
    private void postLike() {
        CACommonActionData likedata = new CASocialLikeData(myselfIDData, cardId);
        likedata.setActiontype(CACommonActionData.ACTION_TYPE.ACTION_LIKE);

        cardActionDoc.toggleCardAction(likedata, new StartCallbackAdapter() {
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
            public void onFailure(String obj) {
                Message m = new Message();
                m.what = 1;
                saveHandle.sendMessage(m);
            }

            @Override
            public void onSuccess() {
                // On success the application is asked to refresh the action counts.
                myApp.sendUpdateActionNumForI();
            }

            @Override
            public void onSuccessReturn(String obj) {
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
     * Same thread pattern as doPostLikeInThread, for the favourite toggle.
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
     * Favourite toggle: onDelSuccess maps to code 5, which turns the favourite off, and
     * onAddSuccess to code 6, which turns it on.
     */
    private void postSave() {
        CACommonActionData data = new CASocialFavoriteData(myselfIDData, cardId);
        data.setActiontype(CACommonActionData.ACTION_TYPE.ACTION_SAVE);

        cardActionDoc.toggleCardAction(data, new StartCallbackAdapter() {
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
            public void onFailure(String obj) {
                Message m = new Message();
                m.what = 4;
                saveHandle.sendMessage(m);
            }

            @Override
            public void onSuccess() {
                myApp.sendUpdateActionNumForI();
            }

            @Override
            public void onSuccessReturn(String obj) {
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
     * Same thread pattern as doPostLikeInThread, for comments.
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
     * The comment text is read from the editor when the thread runs. The new row is only built
     * after onSuccessReturn supplies its document id.
     */
    private void postComment() {
        CASocialCommentData data = new CASocialCommentData(myselfIDData, cardId);
        data.setText(edComment.getText().toString());
        cardActionDoc.toggleCardAction(data, new StartCallbackAdapter() {
            @Override
            public void onDelSuccess() {

            }

            @Override
            public void onAddSuccess() {

            }

            @Override
            public void onFailure(String obj) {
                Message m = new Message();
                m.what = 8;
                saveHandle.sendMessage(m);
            }

            @Override
            public void onSuccess() {
                myApp.sendUpdateActionNumForI();
            }

            @Override
            public void onSuccessReturn(String obj) {
                // Forwards the saved comment's document id to saveHandle as code 7.
                Message m = new Message();
                m.what = 7;
                m.obj = obj;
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
     * Same thread pattern as doPostLikeInThread, for the same-question toggle.
     */
    private void doPostSameQuestionInThread() {
        new Thread() {
            @Override
            public void run() {
                try {
                    postSameQuestion();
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
     * A same-question action carries no text. onDelSuccess maps to code 10, which lowers the
     * count, and onAddSuccess to code 11, which raises it.
     */
    private void postSameQuestion() {
        CAQSameQuestionData data = new CAQSameQuestionData(myselfIDData, cardId);

        cardActionDoc.toggleCardAction(data, new StartCallbackAdapter() {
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
            public void onFailure(String obj) {
                Message m = new Message();
                m.what = 9;
                saveHandle.sendMessage(m);
            }

            @Override
            public void onSuccess() {
                myApp.sendUpdateActionNumForI();
            }

            @Override
            public void onSuccessReturn(String obj) {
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
     * Same thread pattern as doPostLikeInThread, for answers.
     */
    private void doPostAnswerInThread() {
        new Thread() {
            @Override
            public void run() {
                try {
                    postAnswer();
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
     * The answer text is read from the editor when the thread runs. onSuccessReturn's document id
     * drives code 12.
     */
    private void postAnswer() {
        CAQAnswerData data = new CAQAnswerData(myselfIDData, cardId);
        data.setText(edAnswer.getText().toString());
        cardActionDoc.toggleCardAction(data, new StartCallbackAdapter() {
            @Override
            public void onDelSuccess() {

            }

            @Override
            public void onAddSuccess() {
            }

            @Override
            public void onFailure(String str) {
                Message m = new Message();
                m.what = 13;
                saveHandle.sendMessage(m);
            }

            @Override
            public void onSuccess() {
                myApp.sendUpdateActionNumForI();
            }

            @Override
            public void onSuccessReturn(String doc_id) {
                Message m = new Message();
                m.what = 12;
                m.obj = doc_id;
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
     * Builds a bare action that carries only the viewer's identity and the card id.
     */
    private CACommonActionData getCommonActionData() {
        CACommonActionData data = new CACommonActionData();
        data.setIdentityData(myselfIDData);
        data.setCard_docid(cardId);
        return data;
    }

    /**
     * 初始化评论区<br/>
     * 评论信息为动态获取，默认显示五条,超过显示ToMoreComment
     */
    private void initComment() {
        // The "more" link appears only with six or more comments, and at most five rows are shown.
        // With three comments, get(3) throws, the catch breaks the loop, and rows 0 to 2 remain.
        if (commentDataList == null || commentDataList.size() == 0) {
            tvGotoCommentList.setVisibility(View.INVISIBLE);
            return;
        } else {
            if (commentDataList.size() < 6) {
                tvGotoCommentList.setVisibility(View.INVISIBLE);
            } else {
                tvGotoCommentList.setVisibility(View.VISIBLE);
            }
        }
        for (int i = 0; i < 5; i++) {
            try {
                llCommentContentContainer.addView(getCommentViewByCommentData(commentDataList.get(i)));
            } catch (Exception e) {
                break;
            }
        }
    }

    private void initAnswer() {
        if (answerDataList == null || answerDataList.size() == 0) {
            tvGotoAnswerList.setVisibility(View.INVISIBLE);
            // While the link is hidden, its listener is swapped for one that only logs. Only the
            // branch for six or more answers restores this activity as the listener.
            tvGotoAnswerList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger.log(TAG, "---不可点---");
                }
            });
            return;
        } else {
            if (answerDataList.size() < 6) {
                tvGotoAnswerList.setVisibility(View.INVISIBLE);
                tvGotoAnswerList.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Logger.log(TAG, "---不可点---");
                    }
                });
            } else {
                tvGotoAnswerList.setVisibility(View.VISIBLE);
                tvGotoAnswerList.setOnClickListener(AskActivityLQ.this);
            }
        }
        // Shows up to five answer rows, stopping early at the first index past the end, as in
        // initComment.
        for (int i = 0; i < 5; i++) {
            try {
                llAnswerContentContainer.addView(getAnswerViewByAnswerData(answerDataList.get(i)));
            } catch (Exception e) {
                break;
            }
        }
    }

    /**
     * Builds one row for a comment. Answers use the same layout through getAnswerViewByAnswerData.
     */
    private View getCommentViewByCommentData(CASocialCommentData commentData) {
        View v = View.inflate(this, R.layout.view_comment, null);
        CircleImage commentUserIcon = (CircleImage) v.findViewById(R.id.comment_view_user_icon);
        TextView commentUserName = (TextView) v.findViewById(R.id.comment_view_user_name);
        TextView commentUserDetail = (TextView) v.findViewById(R.id.comment_view_user_detail);
        TextView commentTime = (TextView) v.findViewById(R.id.comment_view_comment_time);
        TextView commentContent = (TextView) v.findViewById(R.id.comment_view_comment_content);

        // Uses the commenter's identity document if it exists locally, choosing fields by its
        // "identitytype" string.
        Document doc = allDatabase.getExistingDocument(commentData.getIdentityData().getIdentityid());
        if (doc != null) {
            picasso.load("cbl_att://" + commentData.getIdentityData().getIdentityid() + "/bigphoto_s.jpg")
                    .transform(new CircleTransform(DisplayUtils.dpToPx(this, 35)))
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(commentUserIcon);

            switch (doc.getProperty("identitytype").toString()) {
                case "BUSINESS":// 个人身份
                    commentUserName.setText(doc.getProperty("name").toString());
                    commentUserDetail.setText(doc.getProperty("company").toString() + "/" + doc.getProperty("position").toString());
                    break;
                case "SOCIAL":// 社交身份
                    commentUserName.setText(doc.getProperty("nickname").toString());
                    commentUserDetail.setText(doc.getProperty("slogan").toString());
                    break;
            }
        } else {
            // Without a local identity document, the avatar is read from the action document's own
            // attachment, and the name comes from the identity data carried in the comment.
            picasso.load("cbl_att://" + commentData.getAction_docid() + "/bigphoto_s.jpg")
                    .transform(new CircleTransform(DisplayUtils.dpToPx(this, 35)))
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(commentUserIcon);
            switch (commentData.getIdentityData().getIdentitytype()) {
                case BUSINESS:// 个人身份
                    CIBusinessIdentityData bt = (CIBusinessIdentityData) commentData.getIdentityData();
                    commentUserName.setText(bt.getName());
                    commentUserDetail.setText(bt.getCompanyposition());
                    break;
                case SOCIAL:// 社交身份
                    CISocialIdentityData st = (CISocialIdentityData) commentData.getIdentityData();
                    commentUserName.setText(st.getNickname());
                    commentUserDetail.setText(st.getSlogan());
                    break;
            }
        }
        // An absolute time in the device's default time zone, unlike the relative time used for
        // the card itself.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String time = sdf.format(new Date(commentData.getCreatetimelong()));
        commentTime.setText(time);
        commentContent.setText(commentData.getText());
        return v;
    }

    /**
     * Same construction as getCommentViewByCommentData, filled from an answer.
     */
    private View getAnswerViewByAnswerData(CAQAnswerData answerData) {
        View v = View.inflate(this, R.layout.view_comment, null);
        CircleImage commentUserIcon = (CircleImage) v.findViewById(R.id.comment_view_user_icon);
        TextView commentUserName = (TextView) v.findViewById(R.id.comment_view_user_name);
        TextView commentUserDetail = (TextView) v.findViewById(R.id.comment_view_user_detail);
        TextView commentTime = (TextView) v.findViewById(R.id.comment_view_comment_time);
        TextView commentContent = (TextView) v.findViewById(R.id.comment_view_comment_content);

        // Uses the answerer's identity document if it exists locally, with the same field choices
        // as the comment rows.
        Document doc = allDatabase.getExistingDocument(answerData.getIdentityData().getIdentityid());
        if (doc != null) {
            picasso.load("cbl_att://" + answerData.getIdentityData().getIdentityid() + "/bigphoto_s.jpg")
                    .transform(new CircleTransform(DisplayUtils.dpToPx(this, 35)))
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(commentUserIcon);

            switch (doc.getProperty("identitytype").toString()) {
                case "SOCIAL":// 社交身份
                    commentUserName.setText(doc.getProperty("nickname").toString());
                    commentUserDetail.setText(doc.getProperty("slogan").toString());
                    break;
                case "BUSINESS":// 个人身份
                    commentUserName.setText(doc.getProperty("name").toString());
                    commentUserDetail.setText(doc.getProperty("company").toString() + "/" + doc.getProperty("position").toString());
                    break;
            }
        } else {
            // Without a local identity document, the avatar is read from the answer action
            // document's attachment, and the name comes from the identity data carried in the
            // answer.
            picasso.load("cbl_att://" + answerData.getAction_docid() + "/bigphoto_s.jpg")
                    .transform(new CircleTransform(DisplayUtils.dpToPx(this, 35)))
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(commentUserIcon);
            switch (answerData.getIdentityData().getIdentitytype()) {
                case SOCIAL:// 社交身份
                    CISocialIdentityData st = (CISocialIdentityData) answerData.getIdentityData();
                    commentUserName.setText(st.getNickname());
                    commentUserDetail.setText(st.getSlogan());
                    break;
                case BUSINESS:// 个人身份
                    CIBusinessIdentityData bt = (CIBusinessIdentityData) answerData.getIdentityData();
                    commentUserName.setText(bt.getName());
                    commentUserDetail.setText(bt.getCompanyposition());
                    break;
            }
        }
        // An absolute time in the device's default time zone, as for comment rows.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String time = sdf.format(new Date(answerData.getCreatetimelong()));
        commentTime.setText(time);
        commentContent.setText(answerData.getText());
        return v;
    }

    /**
     * Inserting at index 0 and rebuilding puts the new comment first, recomputes the link
     * visibility and drops the fifth row if one was there. Both counters are raised by parsing
     * their current text.
     */
    private void addNewComment(CASocialCommentData commentData) {
        commentDataList.add(0, commentData);
        llCommentContentContainer.removeAllViewsInLayout();
        initComment();
        tvCommentCount.setText(String.valueOf(Integer.parseInt(tvCommentCount.getText().toString()) + 1));
        tvCommentCountInList.setText(String.valueOf(Integer.parseInt(tvCommentCountInList.getText().toString()) + 1));
    }

    /**
     * Answer counterpart of addNewComment: the answer is prepended, the rows and link are rebuilt,
     * and both answer counters go up by one.
     */
    private void addNewAnswer(CAQAnswerData answerData) {
        answerDataList.add(0, answerData);
        llAnswerContentContainer.removeAllViewsInLayout();
        initAnswer();
        tvAnswerCount.setText(String.valueOf(Integer.parseInt(tvAnswerCount.getText().toString()) + 1));
        tvAnswerCountInList.setText(String.valueOf(Integer.parseInt(tvAnswerCountInList.getText().toString()) + 1));
    }

    /**
     * The data must be a String, or the cast throws. Recognised instructions are only turned into
     * handler messages, so the work happens on the main thread; any other string is logged and
     * ignored.
     */
    @Override
    public void update(Subscribable subject, Object data) {
        Logger.log(TAG, "update(" + data + ")");
        //通知获得了一个cardAction
        String ins = (String) data;
        if (ins.equals("FINISHED_GET_CARD_ACTION_MSG")) {
            Message msg = handler.obtainMessage(HANDLE_FINISHED_GET_CARD_ACTION);
            handler.sendMessage(msg);
        }
        if (ins.equals("MONITOR_PULL_ACTION")) {
            Message msg = handler.obtainMessage(HANDLE_MONITOR_PULL_ACTION);
            handler.sendMessage(msg);
        }
        if (ins.equals("CANCEL_MONITOR_PULL_ACTION")) {
            Message msg = handler.obtainMessage(HANDLE_CANCEL_MONITOR_PULL_ACTION);
            handler.sendMessage(msg);
        }
        if (ins.equals("MONITOR_PULL_ACTION_LT_END")) {
            Message msg = handler.obtainMessage(HANDLE_MONITOR_PULL_ACTION_LT_END);
            handler.sendMessage(msg);
        }
    }

    /**
     * 计划一个监听事件
     */
    public void doScheduleMonitorPullAction() {
        Logger.log(TAG, "zzf5.1: doScheduleMonitorPullAction()");
        doCancelMonPullActionEnd();
        Message msg = handler.obtainMessage(MON_PULL_ACTION_LTEND);
        handler.sendMessageDelayed(msg, 6000);
        MyApp.monitorPullActionFlag = true;
    }

    /**
     * 取消已有的计划监听事件
     */
    public void doCancelMonPullActionEnd() {
        Logger.log(TAG, "doCancelMonPullActionEnd()");
        MyApp.monitorPullActionFlag = false;
        handler.removeMessages(MON_PULL_ACTION_LTEND);
    }

    /**
     * 实现监听事件结束活动
     */
    public void doMonPullActionLTEndAction() {
        if (MyApp.monitorPullActionFlag) {
            myApp.sendMonitorPullActionLtEnd();
        }
    }

    /**
     * Asks the application to announce that fetching the card actions has finished.
     */
    public void doMonPullActionLTEnd() {
        myApp.sendFinishedGetCardAction();
    }

    /**
     * Re-registers as an observer to match the removal in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        myApp.addObserver2(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        myApp.removeObserver(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Unregisters from the Otto bus before the activity is torn down, matching the registration in
     * onCreate.
     */
    @Override
    public void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }

    /**
     * Inner task that writes the activity's cardData, myselfIDData, cardIDData and luckyNumStr in
     * the background; onPostExecute reads them on the main thread. Steps run in order: card,
     * number store, the viewer's default identity for the logged-in profile, the card's identity,
     * then the owner's count.
     */
    public class GetCardAT extends AsyncTask<Void, Void, Boolean> {
        private Database database;
        private String cardid;

        public GetCardAT(Database database, String cardid) {
            this.database = database;
            this.cardid = cardid;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Boolean B;
            try {
                cardData = cardDoc.getQuestionCard(database, cardid);
                ActionNumberStore.saveNumberDocument(database, cardData);
                myselfIDData = identityDoc.getIdentityByDocId(IdentityStore.getDefaultByUserId(database, MyApp.profileData.getUser_id()).getId());
                cardIDData = cardDoc.getIdentity(database, cardid);
                luckyNumStr = iLuckyDoc.getDisplayCount(cardData.getUser_id());
                // False, whether from a null card or from any exception above, skips initView and
                // setCardDetail and leaves the screen unfilled.
                B = cardData != null;
            } catch (Exception e) {
                e.printStackTrace();
                CoreLogWriter.logException(e);
                B = false;
            }
            return B;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            super.onPostExecute(res);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // Views are set up only once data exists, since initView reads cardData's flags.
            if (res) {
                initView();
                setCardDetail();
            }
        }
    }

    /**
     * Reports whether the active network is connected. This is only the device's link state, not
     * whether any server can be reached.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return (netInfo != null && netInfo.isConnected());
    }
}
