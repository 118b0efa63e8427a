/*
 * Hosts the main screen: a navigation drawer showing the user's card summary, and a menu that
 * swaps content fragments in one frame. Engine notifications arrive in update() as string ids.
 * Each id becomes a uiHandler message, handled on the activity's thread, which shows a toast or
 * progress dialog or starts a 6-second watchdog for near-man and near-card pulls. Otto bus events
 * about network and loop state are re-posted as TextHolder messages and shown as toasts. onCreate
 * wires the database, Picasso, services and views in order, then routes the user to login, card
 * editing or the near-man tab.
 */
package com.bellebex.main;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellebex.main.adapter.MainPagerAdapter;
import com.bellebex.main.adapter.MenuListAdapter;
import com.bellebex.main.base.BaseActivity;
import com.bellebex.main.dataobject.CIBusinessIdentityData;
import com.bellebex.main.dataobject.CICommonIdentityData.IDENTITY_TYPE;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.data.business.UserSessionApi;
import com.bellebex.main.d.identity.IdentityDoc;
import com.bellebex.main.fragment.AddressBookFragment;
import com.bellebex.main.fragment.ChatFragment;
import com.bellebex.main.fragment.InteractiveTopicFragmentLQ;
import com.bellebex.main.fragment.NearFragmentLQ;
import com.bellebex.main.fragment.SaveTopicFragmentLQ;
import com.bellebex.main.fragment.SettingFragment;
import com.bellebex.main.personal.EditBusinessCardActivity;
import com.bellebex.main.personal.EditSocialCardActivity;
import com.bellebex.main.picture.CircleTransform;
import com.bellebex.main.topic.ManDetailsActivityLQ;
import com.bellebex.main.util.DisplayUtils;
import com.couchbase.lite.Database;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.service.cache.CacheManager;
import com.umeng.update.UmengUpdateAgent;
import com.weimi.viewlib.photoview.CircleImage;

import info.calraro.MyApp;
import info.calraro.hash.ChangeListener;
import info.calraro.hash.Subscribable;
import info.calraro.log.CoreLogWriter;
import info.calraro.modules.CouchbaseManager;
import info.calraro.modules.OttoBus;
import info.calraro.modules.PicassoAgent;
import info.calraro.service.database.events.InitUserAccountEvent;
import info.calraro.service.lbs.LbsService;
import info.calraro.support.misc.ClientShipLoopEndEvent;
import info.calraro.support.misc.ClientShipLoopStartEvent;
import info.calraro.support.misc.NetworkLostEvent;
import info.calraro.support.misc.WifiConnectedEvent;
import info.calraro.support.misc.WifiDisconnectedEvent;
import info.calraro.support.misc.NoNetworkEvent;
import info.calraro.support.misc.ServerShipLoopEndEvent;
import info.calraro.support.misc.ServerShipLoopStartEvent;
import info.calraro.support.misc.TextHolder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements ChangeListener so the application object can push event ids into update(), and
 * OnClickListener for the drawer header and setting button.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends BaseActivity implements View.OnClickListener, ChangeListener {
	/**
	 * Log tag shared by all Logger calls in this class.
	 */
	private static final String TAG = "MainActivity()";
	/**
	 * Request code whose result posts InitUserAccountEvent and reloads the drawer header in
	 * onActivityResult.
	 */
	public static final int REQUEST_ACCOUNT_INIT = 200;
	/**
	 * Static, so it reflects whichever instance was last resumed or paused; handler cases that
	 * open or close progress dialogs are dropped while it is false.
	 */
	private static Boolean isResumed = false;
	
	/**
	 * Static first-press marker for the two-press exit; set by handleBackPress and cleared 2000 ms
	 * later by exitHandler.
	 */
	private static boolean exitPending = false;
	
	/**
	 * Message codes for uiHandler; they must stay distinct, because removeMessages and the switch
	 * in handleMessage match on them. MSG_TOAST (0) is also reused by exitHandler purely as a
	 * delayed marker.
	 */
	private static final int MSG_APP_QUIT = 100;
	private static final int MSG_LIGHT_SIDE_ON = 1;
	private static final int MSG_SHIP_SIDE_ON = 2;
	private static final int MSG_LIGHT_FILE_DONE = 3;
	private static final int MSG_SHIP_FILE_DONE = 4;
	private static final int MSG_SHIP_ACTOR_ON = 5;
	private static final int MSG_LIGHT_ACTOR_ON = 6;
	private static final int MSG_UPDATE_PROFILE_UI = 7;
	private static final int MSG_PULL_FINISHED = 8;
	private static final int MSG_SHOW_NEAR_MAN_PROGRESS = 9;
	private static final int MSG_HIDE_NEAR_MAN_PROGRESS = 10;
	private static final int MSG_NEAR_MAN_TIMEOUT = 19;
	private static final int MSG_NO_NEAR_MAN = 12;
	private static final int MSG_NO_NEW_NEAR_MAN = 15;
	private static final int MSG_SHOW_TOPIC_PROGRESS = 16;
	private static final int MSG_HIDE_TOPIC_PROGRESS = 17;
	private static final int MSG_LOCATION_ERROR = 18;
	private static final int MSG_TOAST = 0;
	private static final int MSG_MONITOR_ACTION_TIMEOUT = 21;
	private static final int MSG_MONITOR_NEAR_MAN = 22;
	private static final int MSG_CANCEL_MONITOR_NEAR_MAN = 23;
	private static final int MSG_MONITOR_NEAR_MAN_END = 24;
	private static final int MSG_NEAR_CARD_TIMEOUT = 20;
	private static final int MSG_MONITOR_NEAR_CARD = 25;
	private static final int MSG_CANCEL_MONITOR_NEAR_CARD = 26;
	private static final int MSG_NEAR_CARD_END = 27;

	/**
	 * Public and static, so the drawer can be closed from outside this instance; initViews
	 * reassigns it on every creation.
	 */
	public static DrawerLayout drawerLayout;
	
	private LinearLayout leftDrawer;
	public CircleImage userHeadView;

	public TextView userNameView;
	public TextView descriptionView;
	public TextView industryView;
	
	private Button settingButton;

	private ListView menuListView;
	private DrawerItemClickListener menuItemClickListener;
	/**
	 * One map per drawer row, built in initMenuAndFragments from the parallel menuTitles and
	 * menuIcons arrays.
	 */
	private ArrayList<HashMap<String, Object>> menuItems;
	private MenuListAdapter menuAdapter;
	
	private FrameLayout contentFrame;
	private MainPagerAdapter drawerMenuState;
	
	private NearFragmentLQ nearFragment;
	private InteractiveTopicFragmentLQ interactiveTopicFragment;
	private SaveTopicFragmentLQ saveTopicFragment;
	private AddressBookFragment addressBookFragment;
	private ChatFragment chatFragment;
	private SettingFragment settingFragment;
	/**
	 * Fragment now shown in content_frame; each switch hides it before showing or adding the next
	 * one.
	 */
	private Fragment currentFragment;

	/**
	 * Indexed together with menuIcons, so both arrays must keep the same length and order; drawer
	 * positions 0 to 3 follow this order.
	 */
	private String[] menuTitles = new String[] { "身边", "参与话题", "通讯录",
			"收藏夹" };
	private int[] menuIcons = new int[] { R.drawable.icon_near,
			R.drawable.icon_action, R.drawable.icon_addressbook,
			R.drawable.icon_main_favorite };
	private Bus eventBus;
	private Picasso picasso;

	private MyApp app;
	private IdentityDoc identityRepository;

	/**
	 * The single dialog shared by the near-man and topic progress paths; null means no dialog is
	 * showing.
	 */
	private ProgressDialog progressDialog = null;

	private LbsService lbsService;

	private UserSessionApi userAccountStore;
	
	private Database database;

	/**
	 * Set from the connectivity check in onCreate, then forced back to false in every branch
	 * except USER_REGISTER.
	 */
	private Boolean offlineAtStart;

	/**
	 * Bound to the thread that constructs the activity, so every case here runs there, whichever
	 * thread calls update().
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_APP_QUIT:
				MainActivity.this.finish();
				Logger.log(TAG, "handler.handleMessage(): APPLICATION_QUIT_EVENT");
				// finish() only schedules teardown, so the log line still runs before System.exit
				// ends the process.
				System.exit(0);
				break;
			case MSG_TOAST:
				Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case MSG_LIGHT_SIDE_ON:
				Logger.log(TAG,
						"mHandler.handleMessage(): HANDLE_DISPLAY_LIGHT_SIDE_ON_EVENT");
				MainActivity.this.showLightSideOn();
				break;
			case MSG_SHIP_SIDE_ON:
				Logger.log(TAG,
						"mHandler.handleMessage(): HANDLE_DISPLAY_SHIP_SIDE_ON_EVENT");
				MainActivity.this.showShipSideOn();
				break;
			case MSG_LIGHT_FILE_DONE:
				Logger.log(TAG,
						"mHandler.handleMessage(): HANDLE_LIGHT_RECIEVE_FILE_FINISHED");
				MainActivity.this.showLightFileDone();
				break;
			case MSG_SHIP_FILE_DONE:
				Logger.log(TAG,
						"mHandler.handleMessage(): HANDLE_SHIP_RECIEVE_FILE_FINISHED");
				MainActivity.this.showShipFileDone();
				break;
			case MSG_SHIP_ACTOR_ON:
				Logger.log(TAG,
						"mHandler.handleMessage(): HANDLE_DISPLAY_SHIP_ACTOR_ON_EVENT");
				MainActivity.this.showShipActorOn();
				break;
			case MSG_LIGHT_ACTOR_ON:
				Logger.log(TAG,
						"mHandler.handleMessage(): HANDLE_DISPLAY_LIGHT_ACTOR_ON_EVENT");
				MainActivity.this.showLightActorOn();
				break;
			case MSG_UPDATE_PROFILE_UI:
				Logger.log(TAG,
						"mHandler.handleMessage(): HANDLE_UPDATE_PROFILEID_UI");
				MainActivity.this.refreshUserInfo();
				break;
			case MSG_PULL_FINISHED:
				Logger.log(TAG,
						"mHandler.handleMessage(): HANDLE_PULL_FINISHED_FROM_SYNC_GATEWAY");
				// After the sync pull, the menu and fragments are rebuilt and the header refreshed
				// before markSyncDone turns on auto-login.
				initMenuAndFragments();
				refreshUserInfo();
				markSyncDone();
				break;
			case MSG_SHOW_NEAR_MAN_PROGRESS: 
				if (isResumed) {
					showNearManProgress();
				}
				break;
			case MSG_NO_NEAR_MAN:
				MainActivity.this.showNoNearMan();
				break;
			case MSG_NO_NEW_NEAR_MAN: 
				MainActivity.this.showNoNewNearMan();
				break;
			case MSG_HIDE_NEAR_MAN_PROGRESS:
				if (isResumed) {
					// On the second run with a dialog open, the dialog is left up and the app is
					// asked to send the coming nearby card; the flag is then cleared, so the next
					// finish message hides it.
					if (progressDialog != null && MyApp.secondRunFlag) {
						app.sendComingNearbyCard();
						MyApp.secondRunFlag = false;
					} else {
						hideNearManProgress();
					}
				}
				break;
			case MSG_SHOW_TOPIC_PROGRESS:
				if (isResumed) {
					showTopicProgress();
				}
				break;
			case MSG_HIDE_TOPIC_PROGRESS:
				if (isResumed) {
					hideTopicProgress();
				}
				break;
			case MSG_LOCATION_ERROR:
				showLocationError();
				break;
			case MSG_MONITOR_NEAR_MAN:
				scheduleMonitorNearMan();
				break;
			case MSG_CANCEL_MONITOR_NEAR_MAN:
				cancelMonitorNearMan();
				break;
			case MSG_MONITOR_NEAR_MAN_END:
				endMonitorNearMan();
				// The flag is cleared only after endMonitorNearMan has read it, so the timeout
				// report goes out once per scheduled watchdog.
				MyApp.monitorPullNearManFlag = false;
				break;
			case MSG_NEAR_MAN_TIMEOUT:
				onNearManTimeout();
				break;
				
			case MSG_MONITOR_NEAR_CARD:
				scheduleMonitorNearCard();
				break;
			case MSG_CANCEL_MONITOR_NEAR_CARD:
				cancelMonitorNearCard();
				break;
			case MSG_NEAR_CARD_END:
				endMonitorNearCard();
				MyApp.monitorPullNearCardFlag = false;
				break;
			case MSG_NEAR_CARD_TIMEOUT:
				onTopicTimeout();
				break;
			case MSG_MONITOR_ACTION_TIMEOUT:
				onCardActionTimeout();
				break;
			}
		}
	};

	/**
	 * Order matters here. Picasso is built from the Couchbase database fetched just before it, and
	 * requestWindowFeature must precede setContentView. initViews must run before
	 * initMenuAndFragments, which attaches listeners to those views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MyApp) getApplication();
		app.addObserver2(this);
		app.checkin2();
		database = CouchbaseManager.getInstance(
				this.getApplication()).getAllHello();
		picasso = PicassoAgent.getInstance(this.getApplication(),
				database).getPicasso();

		userAccountStore = (UserSessionApi) ServiceFactory.create(UserSessionApi.class);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		identityRepository = (IdentityDoc) ServiceFactory.create(IdentityDoc.class);
		identityRepository.initDatabases(this);

		registerXgPush();

		initViews();
		initMenuAndFragments();

		eventBus = OttoBus.getInstance().getOttoBus();
		// Registered before the connectivity check, so the NoNetworkEvent posted below reaches
		// this activity's own subscriber and shows its toast.
		this.eventBus.register(this);

		if (!isNetworkConnected()) {
			offlineAtStart = true;
			eventBus.post(new NoNetworkEvent());
		} else {
			offlineAtStart = false;
		}

		// Routing: a user still in USER_REGISTER goes to login, a user with no own identity goes
		// to the business card editor (both finish this activity), and anyone else gets the drawer
		// filled and the near-man tab selected.
		if (MyApp.UserState.USER_REGISTER == MyApp.getUserState()) {
			openLogin();
		} else {
			if (identityRepository.getOwnIdentity(this) == null) {
				openEditBusinessCard();
			} else {
				String username = userAccountStore.getUsername(this);
				// Writes back the stored username unchanged.
				userAccountStore.saveUsername(this, username);
				refreshUserInfo();
				selectNearManTab();
			}
			offlineAtStart = false;
		}
		app.sendGetNearManId();
		identityRepository.removeIdentity();
	}

	private void initViews() {
		MainActivity.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		this.leftDrawer = (LinearLayout) findViewById(R.id.left_drawer);
		userHeadView = (CircleImage) leftDrawer
				.findViewById(R.id.left_menu_userhead);
		userNameView = (TextView) leftDrawer
				.findViewById(R.id.left_menu_username);
		descriptionView = (TextView) leftDrawer
				.findViewById(R.id.left_menu_description);
		industryView = (TextView) leftDrawer
				.findViewById(R.id.left_menu_industry);
		settingButton = (Button) leftDrawer.findViewById(R.id.left_menu_setting);


		TextView nearPersonView = (TextView) findViewById(R.id.tv_near_person);
		TextView nearTopicView = (TextView)findViewById(R.id.tv_near_topic);
		
		this.menuListView = (ListView) leftDrawer
				.findViewById(R.id.left_menu_listview);
		// Marks row 1 checked before any adapter is attached.
		menuListView.setItemChecked(1, true);
	}

	/**
	 * Also called again when the sync pull finishes. Each call rebuilds the menu rows and replaces
	 * every fragment field with a new instance that is not yet added, so the next selection adds
	 * it afresh.
	 */
	private void initMenuAndFragments() {
		this.userHeadView.setOnClickListener(this);
		this.userNameView.setOnClickListener(this);
		this.descriptionView.setOnClickListener(this);
		this.industryView.setOnClickListener(this);
		this.settingButton.setOnClickListener(this);

		// The logo placeholder is shown unless both MyApp.registering and MyApp.syncReady are
		// true; only then is the real card header loaded.
		if (!MyApp.registering || !MyApp.syncReady) {
			this.picasso.load(R.drawable.logo_01).into(userHeadView);
		} else {
			refreshUserInfo();
		}

		this.menuItems = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < menuTitles.length; i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("icon", menuIcons[i]);
			item.put("title", menuTitles[i]);
			// Every row starts with the same dark text colour and a message count of 0.
			item.put("colors", Color.parseColor("#111111"));
			item.put("msgcount", 0);
			this.menuItems.add(item);
		}
		this.menuAdapter = new MenuListAdapter(this.getApplicationContext(),
				this.menuItems);
		this.menuListView.setAdapter(this.menuAdapter);

		this.menuListView.setDivider(null);

		this.menuItemClickListener = new DrawerItemClickListener();
		this.menuListView.setOnItemClickListener(this.menuItemClickListener);

		this.nearFragment = new NearFragmentLQ();
		this.interactiveTopicFragment = new InteractiveTopicFragmentLQ();
		this.addressBookFragment = new AddressBookFragment();
		this.chatFragment = new ChatFragment();
		this.saveTopicFragment = new SaveTopicFragmentLQ();
		this.settingFragment = new SettingFragment();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	/**
	 * The four header views all open the user's own details page, keyed by the stored username.
	 * The setting button shows the settings fragment in content_frame. Every click closes the
	 * drawer afterwards.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_near_person:
			selectNearManTab();
			break;
		case R.id.tv_near_topic:
			selectTopicTab();
			break;
		case R.id.left_menu_userhead:
		case R.id.left_menu_username:
		case R.id.left_menu_description:
		case R.id.left_menu_industry:
			Intent intent = new Intent();
			intent.setClass(this, ManDetailsActivityLQ.class);
			intent.putExtra("user_id", userAccountStore.getUsername(this));
			startActivity(intent);
			break;
		case R.id.left_menu_setting:
			FragmentTransaction transaction2 = getFragmentManager()
					.beginTransaction();
			Fragment settingFragment = this.settingFragment;
			// First use adds the fragment; later uses only hide and show it, which keeps its
			// state.
			if (!settingFragment.isAdded()) {
				if (currentFragment != null) {
					transaction2.hide(currentFragment);
				}
				transaction2.add(R.id.content_frame, settingFragment).commit();
				currentFragment = settingFragment;
			} else {
				transaction2.hide(currentFragment).show(settingFragment)
						.commit();
				currentFragment = settingFragment;
			}
			break;
		default:
			break;
		}
		drawerLayout.closeDrawer(leftDrawer);
	}

	/**
	 * Reuses the drawer listener directly; it ignores the parent and view arguments, so null is
	 * accepted here. Position 1 is the topic tab.
	 */
	private void selectTopicTab() {
		this.menuItemClickListener.onItemClick(null, null, 1, 0);
	}

	private void selectNearManTab() {
		this.menuItemClickListener.onItemClick(null, null, 0, 0);
	}

	/**
	 * Toggles the stored identity type between BUSINESS and SOCIAL and refreshes the header. When
	 * getSocialIdentity returns null it opens a card editor instead and leaves the type unchanged.
	 */
	private void switchIdentity() {

		if (identityRepository.getIdentityType(this) == IDENTITY_TYPE.BUSINESS) {
			if (identityRepository.getSocialIdentity(this) == null) {
				startEditCard(IDENTITY_TYPE.SOCIAL);
				return;
			}
			identityRepository.setIdentityType(this, IDENTITY_TYPE.SOCIAL);
		} else {
			if (identityRepository.getSocialIdentity(this) == null) {
				startEditCard(IDENTITY_TYPE.BUSINESS);
				return;
			}
			identityRepository
					.setIdentityType(this, IDENTITY_TYPE.BUSINESS);
		}
		refreshUserInfo();
	}

	@Override
	protected void onStart() {
		super.onStart();
		refreshUserInfo();
	}

	private void startEditCard(IDENTITY_TYPE cardType) {
		Intent intent = new Intent();
		if (cardType == IDENTITY_TYPE.BUSINESS) {
			intent.setClass(this, EditBusinessCardActivity.class);
		} else {
			intent.setClass(this, EditSocialCardActivity.class);
		}
		// Request code 3 is the one onActivityResult answers with refreshUserInfo.
		startActivityForResult(intent, 3);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the request code is checked; the result code and data are ignored, so a cancelled
		// editor still triggers a refresh.
		switch (requestCode) {
		case 3:
		case 4:
			refreshUserInfo();
			break;
		case REQUEST_ACCOUNT_INIT:
			eventBus.post(new InitUserAccountEvent());
			if (identityRepository.getOwnIdentity(this) != null) {
				refreshUserInfo();
			} else {
				picasso.load(R.drawable.ic_launcher).into(userHeadView);
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 引擎在有更新事件后，将以此方式通知APP
	 */
	@Override
	public void update(Subscribable o, Object arg) {
		// arg must be a non-null String, since it is cast and compared with equals. Each known id
		// is checked on its own and becomes one uiHandler message; unknown ids are ignored.
		Logger.log(TAG, "update(" + arg + ")");
		String event_id = (String) arg;
		if (event_id.equals("APPLICATION_QUIT_EVENT")) {
			Message m = uiHandler.obtainMessage(MSG_APP_QUIT);
			uiHandler.sendMessage(m);
		}
		if (event_id.equals("UPDATE_PROFILEID_UI")) {
			Message m = uiHandler.obtainMessage(MSG_UPDATE_PROFILE_UI);
			uiHandler.sendMessage(m);
		}
		if (event_id.equals("PULL_FINISHED_FROM_SYNC_GATEWAY")) {
			Message m = uiHandler.obtainMessage(MSG_PULL_FINISHED);
			uiHandler.sendMessage(m);
		}
		if (event_id.equals("DIALOG_GET_NEAR_MAN_MSG")) {
			Message m = uiHandler.obtainMessage(MSG_SHOW_NEAR_MAN_PROGRESS);
			uiHandler.sendMessage(m);
		}
		if (event_id.equals("DIALOG_FINISHED_GET_NEAR_MAN_MSG")) {
			Message m = uiHandler.obtainMessage(MSG_HIDE_NEAR_MAN_PROGRESS);
			uiHandler.sendMessage(m);
		}
		if (event_id.equals("DIALOG_GET_NEAR_CARD_MSG")) {
			Message m = uiHandler.obtainMessage(MSG_SHOW_TOPIC_PROGRESS);
			uiHandler.sendMessage(m);
		}
		if (event_id.equals("DIALOG_FINISHED_GET_NEAR_CARD_MSG")) {
			Message m = uiHandler.obtainMessage(MSG_HIDE_TOPIC_PROGRESS);
			uiHandler.sendMessage(m);
		}
		if (event_id.equals("NO_NEAR_MAN_MSG")) {
			Message m = uiHandler.obtainMessage(MSG_NO_NEAR_MAN);
			uiHandler.sendMessage(m);
		}
		if (event_id.equals("LOCATION_ERR")) {
			Message m = uiHandler.obtainMessage(MSG_LOCATION_ERROR);
			uiHandler.sendMessage(m);
		}
		if (event_id.equals("MONITOR_PULL_ACTION_LT_END")) {
			Message m = uiHandler.obtainMessage(MSG_MONITOR_ACTION_TIMEOUT);
			uiHandler.sendMessage(m);
		}
		
		if (event_id.equals("MONITOR_PULL_NEAR_MAN")) {
			Message m = uiHandler.obtainMessage(MSG_MONITOR_NEAR_MAN);
			uiHandler.sendMessage(m);
		}
		if (event_id.equals("CANCEL_MONITOR_PULL_NEAR_MAN")) {
			Message m = uiHandler.obtainMessage(MSG_CANCEL_MONITOR_NEAR_MAN);
			uiHandler.sendMessage(m);
		}
		if (event_id.equals("MONITOR_PULL_NEAR_MAN_LT_END")) {
			Message m = uiHandler.obtainMessage(MSG_NEAR_MAN_TIMEOUT);
			uiHandler.sendMessage(m);
		}
		
		if (event_id.equals("MONITOR_PULL_NEAR_CARD")) {
			Message m = uiHandler.obtainMessage(MSG_MONITOR_NEAR_CARD);
			uiHandler.sendMessage(m);
		}
		if (event_id.equals("CANCEL_MONITOR_PULL_NEAR_CARD")) {
			Message m = uiHandler.obtainMessage(MSG_CANCEL_MONITOR_NEAR_CARD);
			uiHandler.sendMessage(m);
		}
		if (event_id.equals("MONITOR_PULL_NEAR_CARD_LT_END")) {
			Message m = uiHandler.obtainMessage(MSG_NEAR_CARD_TIMEOUT);
			uiHandler.sendMessage(m);
		}
	}

	/**
	 * Restarts the 6000 ms near-man watchdog. Example: a schedule at 0 s and another at 4 s
	 * removes the first pending end message, so the end fires at 10 s. A cancel at 3 s removes it
	 * and nothing is reported.
	 */
	public void scheduleMonitorNearMan() {
		Logger.log(TAG,
				"zzf5.1: doScheduleMonitorPullNearMan()");
		this.cancelMonitorNearMan();
		Message msg = this.uiHandler.obtainMessage(MSG_MONITOR_NEAR_MAN_END);
		this.uiHandler.sendMessageDelayed(msg, 6000);
		// Set after cancelMonitorNearMan, which clears it; the reverse order would leave the
		// watchdog posted with its flag false.
		MyApp.monitorPullNearManFlag = true;
	}

	public void cancelMonitorNearMan() {
		Logger.log(TAG, "doCancelMonPullNearManEnd()");
		this.uiHandler.removeMessages(MSG_MONITOR_NEAR_MAN_END);
		MyApp.monitorPullNearManFlag = false;
	}

	/**
	 * Runs when the delayed end message arrives; reports the timeout to the app only if no cancel
	 * cleared the flag in between.
	 */
	public void endMonitorNearMan() {
		if (MyApp.monitorPullNearManFlag) {
			this.app.sendMonitorPullNearManLtEnd();
		}
	}
	
	/**
	 * Same restart-and-flag pattern as scheduleMonitorNearMan, for the near-card pull, with its
	 * own message code and flag.
	 */
	public void scheduleMonitorNearCard() {
		Logger.log(TAG,
				"zzf5.1: doScheduleMonitorPullNearCard()");
		this.cancelMonitorNearCard();
		Message msg = this.uiHandler.obtainMessage(MSG_NEAR_CARD_END);
		this.uiHandler.sendMessageDelayed(msg, 6000);
		MyApp.monitorPullNearCardFlag = true;
	}

	public void cancelMonitorNearCard() {
		Logger.log(TAG, "doCancelMonPullNearCardEnd()");
		this.uiHandler.removeMessages(MSG_NEAR_CARD_END);
		MyApp.monitorPullNearCardFlag = false;
	}

	public void endMonitorNearCard() {
		if (MyApp.monitorPullNearCardFlag) {
			this.app.sendMonitorPullNearCardLtEnd();
		}
	}

	public void showLocationError() {
		Toast.makeText(MainActivity.this,
				"无法获取位置，请授权或者稍后再试", Toast.LENGTH_LONG).show();
	}

	public void showNoNearMan() {
		Toast.makeText(MainActivity.this, "-身边无人-", Toast.LENGTH_LONG).show();
	}
	
	public void showNoNewNearMan() {
		Toast.makeText(MainActivity.this, "-身边无新人出现-", Toast.LENGTH_LONG).show();
	}

	public void showRefreshToast() {
		Toast.makeText(MainActivity.this, "~刷新~", Toast.LENGTH_LONG).show();
	}

	/**
	 * When a dialog is already open, only its text is swapped, so a near-man request during a
	 * topic load reuses the same dialog rather than stacking a second one.
	 */
	public void showNearManProgress() {
		if (this.progressDialog != null) {
			this.progressDialog.setMessage("身边人更新中...");
			return;
		}
		this.progressDialog = ProgressDialog.show(MainActivity.this, "请等候",
				"身边人更新中...", false);
	}

	/**
	 * Identical to hideTopicProgress, since both share progressDialog; either call closes
	 * whichever dialog is showing.
	 */
	public void hideNearManProgress() {
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
	}

	public void showTopicProgress() {
		if (this.progressDialog != null) {
			this.progressDialog.setMessage("身边话题更新中...");
			return;
		}
		this.progressDialog = ProgressDialog.show(MainActivity.this, "请等候",
				"身边话题更新中...", false);
	}

	public void hideTopicProgress() {
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
	}
	
	/**
	 * Closes any open progress dialog before the timeout toast, so the user is not left behind a
	 * non-cancelable dialog.
	 */
	public void onNearManTimeout() {
		this.hideNearManProgress();
		Toast.makeText(MainActivity.this, "身边人获取超时", Toast.LENGTH_LONG)
				.show();
	}

	public void onTopicTimeout() {
		this.hideTopicProgress();
		Toast.makeText(MainActivity.this, "身边话题获取超时", Toast.LENGTH_LONG)
				.show();
	}
	
	public void onCardActionTimeout() {
		Toast.makeText(MainActivity.this, "卡片动作获取超时", Toast.LENGTH_LONG)
				.show();
	}

	public void showLightSideOn() {
		Toast.makeText(MainActivity.this, "LightSide On.", Toast.LENGTH_LONG)
				.show();
	}

	public void showShipSideOn() {
		Toast.makeText(MainActivity.this, "ShipSide On.", Toast.LENGTH_LONG)
				.show();
	}

	public void showLightActorOn() {
		Toast.makeText(MainActivity.this, "Light Actor On.", Toast.LENGTH_LONG)
				.show();
	}

	public void showShipActorOn() {
		Toast.makeText(MainActivity.this, "Ship Actor On.", Toast.LENGTH_LONG)
				.show();
	}

	public void showLightFileDone() {
		Toast.makeText(MainActivity.this, "LightActor recieve file finished.",
				Toast.LENGTH_LONG).show();
	}

	public void showShipFileDone() {
		Toast.makeText(MainActivity.this, "ShipActor recieve file finished.",
				Toast.LENGTH_LONG).show();
	}

	/**
	 * inner class to handle drawer item clicked
	 */
	public class DrawerItemClickListener implements AdapterView.OnItemClickListener {
		public DrawerItemClickListener() {
		}

		/**
		 * Positions 0 and 1 show the near and interactive-topic fragments and also pass tab 0 or 1
		 * to nearFragment.changePager. Position 2 builds a new AddressBookFragment on each click.
		 * Any other position shows the saved-topic fragment.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Fragment nextFragment;
			int tab = -1;
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			switch (position) {
			case 0:
				nextFragment = nearFragment;
				tab = 0;
				break;
			case 1:
				nextFragment = interactiveTopicFragment;
				tab = 1;
				break;
			case 2:
				nextFragment = new AddressBookFragment();
				break;
			default:
				nextFragment = saveTopicFragment;
				break;
			}
			// A fragment not yet added is added to content_frame; one already added is only shown,
			// so its view state survives switching.
			if (!nextFragment.isAdded()) {
				if (currentFragment != null) {
					transaction.hide(currentFragment);
				}
				transaction.add(R.id.content_frame, nextFragment).commit();
				currentFragment = nextFragment;
			} else {
				transaction.hide(currentFragment).show(nextFragment).commit();
				currentFragment = nextFragment;
			}

			if (tab != -1) {
				nearFragment.changePager(tab);
			}

			drawerLayout.closeDrawer(leftDrawer);
		}

	}

	/**
	 * Creates the repository when it is still null, and returns early when no own identity exists.
	 * Only the BUSINESS type fills the header views; any other type leaves them as they were.
	 */
	public void refreshUserInfo() {
		if (this.identityRepository == null) {
			this.identityRepository = (IdentityDoc) ServiceFactory.create(IdentityDoc.class);
			this.identityRepository.initDatabases(this);
		}
		if (this.identityRepository.getOwnIdentity(this) == null) {
			return;
		}
		IDENTITY_TYPE type = this.identityRepository.getIdentityType(this);
		switch (type) {
		case BUSINESS:
			CIBusinessIdentityData businessCard = this.identityRepository
					.getBusinessIdentity(this);
			this.userNameView.setText(businessCard.getName());
			// Shown as company and position joined by a slash, e.g. a company "A" and position "B"
			// give "A/B".
			this.descriptionView.setText(businessCard.getCompany() + "/"
					+ businessCard.getPosition());
			this.industryView.setText(businessCard.getIndustry());
			// The photo is read from the local attachment under this identity id, cropped to a 100
			// dp circle, and skips Picasso's memory cache both ways, so a newly edited photo shows
			// up instead of an old cached bitmap.
			this.picasso
					.load("cbl_att://" + businessCard.getIdentityid()
							+ "/bigphoto.jpg")
					.transform(new CircleTransform(DisplayUtils.dpToPx(this, 100f)))
					.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(userHeadView);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Called after the sync pull completes: enables auto-login and ends the registering phase read
	 * by initMenuAndFragments.
	 */
	public void markSyncDone() {
		userAccountStore.setAutoLogin(this, true);
		MyApp.registering = false;
	}

	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no active network, which counts as
		// disconnected.
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}

	/**
	 * Finishes this activity so Back from the login screen does not return to an empty main
	 * screen.
	 */
	private void openLogin() {
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	private void openEditBusinessCard() {
		Intent intent = new Intent();
		intent.setClass(this, EditBusinessCardActivity.class);
		startActivity(intent);
		finish();
	}

	@Subscribe
	public void onEvent(NoNetworkEvent event) {
		Toast.makeText(this, "~请连接网络~", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * The loop start and end events and the wifi events below are not toasted directly; they are
	 * re-posted as TextHolder, whose subscriber decides whether to show them.
	 */
	@Subscribe
	public void onEvent(ClientShipLoopEndEvent event) {
		TextHolder msg = new TextHolder("ClientShip Loop 结束!");
		this.eventBus.post(msg);
	}

	@Subscribe
	public void onEvent(ClientShipLoopStartEvent event) {
		TextHolder msg = new TextHolder("ClientShip Loop 开始~");
		this.eventBus.post(msg);
	}

	@Subscribe
	public void onEvent(ServerShipLoopEndEvent event) {
		TextHolder msg = new TextHolder("ServerShip Loop 结束!");
		this.eventBus.post(msg);
	}

	@Subscribe
	public void onEvent(ServerShipLoopStartEvent event) {
		TextHolder msg = new TextHolder("ServerShip Loop 开始~");
		this.eventBus.post(msg);
	}

	@Subscribe
	public void onEvent(WifiConnectedEvent event) {
		TextHolder msg = new TextHolder("wifi连接互联网");
		CoreLogWriter.logNet("MainActivity() wifi连接互联网");
		this.eventBus.post(msg);
		// Each wifi connection also triggers an update check through UmengUpdateAgent.
		UmengUpdateAgent.update(this);
	}

	@Subscribe
	public void onEvent(WifiDisconnectedEvent event) {
		TextHolder msg = new TextHolder("wifi互联网连接断开");
		CoreLogWriter.logNet("MainActivity() wifi互联网连接断开");
		this.eventBus.post(msg);
	}

	/**
	 * Acts only when a progress dialog is open: closes it and tells the user the network dropped;
	 * otherwise the event is silent.
	 */
	@Subscribe
	public void onEvent(NetworkLostEvent event) {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
			Toast.makeText(this, "网络断了", Toast.LENGTH_LONG).show();
		}
	}

	@Subscribe
	public void onEvent(TextHolder event) {
		// The TextHolder toasts are suppressed while MyApp.strictModeEnabled is true.
		if (!MyApp.strictModeEnabled) {
			Toast.makeText(this, event.getText(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Registers the device for XGPush. On success it logs the returned data and reads the cached
	 * register info; on failure it only logs the message.
	 */
	private void registerXgPush() {
		XGPushManager.registerPush(getApplicationContext(),
				new XGIOperateCallback() {
					@Override
					public void onSuccess(Object data, int flag) {
						Log.e("xg", "xinge " + "信鸽注册成功:" + data.toString());
						CacheManager.getRegisterInfo(getApplicationContext());
					}

					@Override
					public void onFail(Object data, int errCode, String msg) {
						Log.e("xgfail", "xinge:" + msg);
						System.out.println("信鸽注册失败:" + data.toString());
					}
				});
	}
	
	/**
	 * Returning false after handleBackPress stops the default Back handling, so Back never
	 * finishes the activity on its own.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK) {
			handleBackPress();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Two presses within 2000 ms exit. Example: presses at 0 s and 1.5 s shut down the app's
	 * services and end the process. Presses at 0 s and 2.5 s just show the hint toast twice,
	 * because exitHandler cleared the flag at 2 s.
	 */
	private void handleBackPress() {
		if(exitPending==false) {
			exitPending = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
			exitHandler.sendEmptyMessageDelayed(MSG_TOAST, 2000);
		} else {
			app.shutdownServices();
			this.finish();
			System.exit(0);
		}
	}
	
	/**
	 * Only clears exitPending; the message code it receives is not examined.
	 */
	Handler exitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			exitPending = false;
		}
	};

	/**
	 * The observer is re-added on every resume to match its removal in onPause, and the header is
	 * refreshed in case a card changed while away.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		refreshUserInfo();
		app.addObserver2(this);
		isResumed = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		app.removeObserver(this);
		isResumed = false;
	}

	/**
	 * Unregisters from the Otto bus registered in onCreate, so events stop reaching a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		this.eventBus.unregister(this);
		super.onDestroy();
	}
}
