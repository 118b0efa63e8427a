/*
 * Shows another user's profile page: a blurred header photo, a round avatar, identity text, a live
 * list of that user's cards, and hello/chat buttons whose state depends on whether the viewer is
 * the user, a friend or neither. onCreate opens the document stores, binds the views, fills the
 * identity and starts the card live query. App notifications arrive through update() and are
 * posted to the handler, which runs the loading dialog and the fetch-timeout sequence on the main
 * thread. The observer is registered while the activity is resumed, and the static isActive flag
 * gates the dialog messages.
 */
package com.bellebex.main.topic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellebex.custom.MyListView;
import com.bellebex.main.Logger;
import com.bellebex.main.R;
import com.bellebex.main.action.CardDocumentStore;
import com.bellebex.main.action.IdentityStore;
import com.bellebex.main.adapter.CardListAdapter2;
import com.bellebex.main.base.BaseActivity;
import com.bellebex.main.dataobject.CICommonIdentityData;
import com.bellebex.main.dataobject.ZzHelloData;
import com.bellebex.main.dialog.LoadingDialog;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.service.callback.Callback;
import com.bellebex.main.d.hello.HelloDoc;
import com.bellebex.main.d.lucky.LuckyDoc;
import com.bellebex.main.docstore.LuckyDocApi;
import com.bellebex.main.picture.CircleTransform;
import com.bellebex.main.util.DisplayUtils;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.MemoryPolicy;
import com.weimi.viewlib.photoview.CircleImage;

import info.calraro.MyApp;
import info.calraro.hash.ChangeListener;
import info.calraro.hash.Md5Util;
import info.calraro.hash.Subscribable;
import info.calraro.hash.event.NetworkDisconnectedEvent;
import info.calraro.log.CoreLogWriter;
import info.calraro.modules.CouchbaseManager;
import info.calraro.modules.PicassoAgent;

import java.util.concurrent.ExecutionException;

public class ManDetailsActivityLQ extends BaseActivity implements OnClickListener, ChangeListener {

	private static final String TAG = "ManDetailsActivityLQ";

	private static final int HANDLE_DIALOG_GET_NEAR_CARD = 2;

	private static final int HANDLE_DIALOG_FINISHED_GET_NEAR_CARD = 3;

	private static final int HANDLE_MONITOR_PULL_NEAR_CARD = 5;

	private static final int HANDLE_CANCEL_MONITOR_PULL_NEAR_CARD = 6;
	private static final int MON_PULL_NEAR_CARD_LTEND = 7;
	private static final int HANDLE_MONITOR_PULL_NEAR_CARD_LT_END = 8;

	private MyApp myApp;

	private Database allDatabase;

	private String user_id;

	private View mBack;

	private TextView mTitle;

	private TextView mPublish;

	private ImageView mImage;

	private TextView mName;
	private TextView mCompany;
	private ImageView mHello;

	private ImageView mChat;

	private MyListView mListview;

	private CircleImage ivUserIcon;

	private TextView mNumber;

	CardListAdapter2 mAdapterLiveQ;

	private Picasso picasso;

	private Bitmap blurImage;

	private ScrollView mScroll;

	private LoadingDialog dialog;

	private LuckyDocApi iLuckyDoc;

	private LuckyDoc iFriendDoc;

	private HelloDoc iHelloDoc;

	private LinearLayout mCallAbout;

	private TextView mCalled;

	private ZzHelloData data;
	private ProgressDialog progressDialog = null;

	/**
	 * Created in a field initializer while the activity is constructed on the main thread, so
	 * every message below runs on the main looper and may touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message message) {

			switch (message.what) {
			case HANDLE_DIALOG_GET_NEAR_CARD:
				if (isActive) {
					doShowLoadingCardDialog();
				}
				break;
			case HANDLE_DIALOG_FINISHED_GET_NEAR_CARD:
				if (isActive) {
					doDismissCardDialog();
				}
				break;
			case HANDLE_MONITOR_PULL_NEAR_CARD:
				doScheduleMonitorPullNearCard();
				break;
			case HANDLE_CANCEL_MONITOR_PULL_NEAR_CARD:
				doCancelMonPullNearCardEnd();
				break;
			// Fires only if doScheduleMonitorPullNearCard's delayed message was not removed first;
			// the flag is cleared afterwards, so each scheduled timeout acts at most once.
			case MON_PULL_NEAR_CARD_LTEND:
				doMonPullNearCardLTEndAction();
				MyApp.monitorPullNearCardFlag = false;
				break;
			case HANDLE_MONITOR_PULL_NEAR_CARD_LT_END:
				doMonPullNearCardLTEnd();
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because Android rejects window features requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_man_details);
		Intent intent = getIntent();
		user_id = intent.getStringExtra("user_id");
		MyApp.currentValue = Md5Util.md5(user_id);
		myApp = (MyApp) getApplication();
		myApp.addObserver2(this);
		// The stores and the Picasso instance are set up before initView and setManIdentityDetail,
		// which query iFriendDoc, iHelloDoc, iLuckyDoc and picasso.
		allDatabase = CouchbaseManager.getInstance(myApp).getAllHello();

		iLuckyDoc = ((LuckyDocApi) ServiceFactory
				.create(LuckyDocApi.class));
		iLuckyDoc.openDatabase(this);

		iFriendDoc = ((LuckyDoc) ServiceFactory
				.create(LuckyDoc.class));
		iFriendDoc.initDatabases(this);

		iHelloDoc = ((HelloDoc) ServiceFactory
				.create(HelloDoc.class));
		iHelloDoc.initDatabases(this);

		picasso = PicassoAgent.getInstance(this.getApplication(), allDatabase)
				.getPicasso();

		// Views must be bound first; initView, setManIdentityDetail and refreshData all use the
		// fields filled here.
		findId();// 初始化UI
		initView();

		setManIdentityDetail(allDatabase, user_id);

		refreshData();

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		// With no connected network the fetch is skipped, and the page shows only cards already in
		// the local database.
		if (isOnline()) {
			myApp.sendFetchSomeoneCard();
		}


	}

	private void refreshData() {
		// The adapter follows the live query, so cards that reach the database after a fetch
		// appear without reloading; onDestroy stops it.
		LiveQuery liveQuery = CardDocumentStore.queryCardsByUserId(allDatabase,
				user_id).toLiveQuery();
		mAdapterLiveQ = new CardListAdapter2(this, liveQuery);
		mListview.setAdapter(mAdapterLiveQ);
	}

	private void findId() {
		mBack = findViewById(R.id.table_layout_cancel);
		mTitle = (TextView) findViewById(R.id.table_layout_title);
		mPublish = (TextView) findViewById(R.id.table_layout_publish);
		mImage = (ImageView) findViewById(R.id.man_details_image);
		mName = (TextView) findViewById(R.id.tv_user_name);
		mCallAbout = (LinearLayout) findViewById(R.id.ll_user_call);
		mCalled = (TextView) findViewById(R.id.tv_called_time);
		mCompany = (TextView) findViewById(R.id.man_details_title);
		mNumber = (TextView) findViewById(R.id.man_details_number);
		mChat = (ImageView) findViewById(R.id.man_details_chat);
		mHello = (ImageView) findViewById(R.id.man_details_hello);
		ivUserIcon = (CircleImage) findViewById(R.id.iv_user_icon);
		mListview = (MyListView) findViewById(R.id.man_details_card_listview);
		mScroll = (ScrollView) findViewById(R.id.scrollView1);
	}

	/**
	 * Static, so it is shared by every instance of this activity; it is true between onResume and
	 * onPause, and dialog messages that arrive outside that window are dropped.
	 */
	private static Boolean isActive = false;

	/**
	 * Used both at setup and from onAddSuccess; it replaces the hello click handler with one that
	 * only shows a toast, so no second hello can be sent.
	 */
	private void showAsFriend() {
		// chat
		mChat.setClickable(true);
		mChat.setImageDrawable(getResources().getDrawable(R.drawable.comment));

		// hello
		mHello.setImageDrawable(getResources().getDrawable(R.drawable.xiaoshou0));
		mHello.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplication(), getText(R.string.already_say_hello),
						Toast.LENGTH_SHORT).show();
			}
		});
		
	}

	private void initView() {
		mBack.setVisibility(View.VISIBLE);
		mPublish.setVisibility(View.GONE);
		mTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		mBack.setOnClickListener(this);

		// Viewing one's own profile hides the hello button; INVISIBLE rather than GONE keeps the
		// call area's space in the layout.
		if (user_id.equals(MyApp.profileData.getUser_id())) {
			// not show hello tile
			mHello.setVisibility(View.GONE);

			// not show call and about;
			mCallAbout.setVisibility(LinearLayout.INVISIBLE);
		} else {

			if (iFriendDoc.isFriend(user_id)) {

				showAsFriend();
				
			}

			else {

				// Only non-friends get the received-hello count and a disabled chat icon.
				int count = iHelloDoc.countHellosReceived(user_id);
				mCalled.setText(count + "");

				// chat
				mChat.setClickable(false);
				mChat.setImageDrawable(getResources().getDrawable(
						R.drawable.comment_deactivate));

				// hello
				mHello.setImageDrawable(getResources().getDrawable(R.drawable.xiaoshou1));
				
				// sayhello
				data = new ZzHelloData();
				data.setHelloto_user_id(user_id);
				data.setSayhello_user_id(MyApp.profileData.getUser_id());
				data.setHellonum(1);
				mHello.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						iHelloDoc.sendHello(data, new Callback() {

							@Override
							public void onStart() {

							}

							@Override
							public void onSuccess() {

								Toast.makeText(getApplication(), "打招呼成功",
									Toast.LENGTH_SHORT).show();
								// After a successful hello the app is asked to check for a new
								// friendship; the UI changes to the friend state only when
								// onAddSuccess arrives.
								myApp.sendCheckMakeFriend();

							}

							@Override
							public void onSuccessReturn(String success) {

							}

							@Override
							public void onDelSuccess() {

							}

							@Override
							public void onAddSuccess() {

								showAsFriend();
							}

							@Override
							public void onFailure(String error) {

								Toast.makeText(getApplication(), error,
										Toast.LENGTH_SHORT).show();

							}

							@Override
							public void onFinish() {
							}

						});
					}
				});

			}
		}
	}

	private void setManIdentityDetail(Database database, String user_id) {
		final Document identity = IdentityStore.getDefaultByUserId(database,
				user_id);
		// With no default identity document, the header, avatar and text fields keep their layout
		// defaults.
		if (identity != null) {
			// blur big photo and set the blur photo to background image
			final OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {

				@Override
				public boolean onPreDraw() {

					boolean success = false;
					// Runs once: with no photo, or a blur that fails, the next frame draws the
					// header unblurred instead of starting another task.
					mImage.getViewTreeObserver().removeOnPreDrawListener(this);
					try {

						// get() blocks the drawing thread until the blur finishes. Returning false
						// skips this frame only, so the first frame drawn shows the blurred photo.
						Bitmap bitmap = (Bitmap) new GetDefaultIdentityBigphotoAT(
								getApplication(), mImage,
								identity.getProperty("user_id").toString(),
								this).execute(allDatabase).get();

						// A null result means loading or blurring failed; returning false would
						// then skip this frame, but the listener is already removed, so the next
						// frame draws.
						success = null != bitmap;

					} catch (InterruptedException e) {
						e.printStackTrace();
						CoreLogWriter.logException(e);
					} catch (ExecutionException e) {
						e.printStackTrace();
						CoreLogWriter.logException(e);
					}
					return success;
				}
			};

			mImage.getViewTreeObserver().addOnPreDrawListener(listener);

			// set icon by picasso
			picasso.load("cbl_att://" + identity.getId() + "/bigphoto.jpg")
					.resize(DisplayUtils.dpToPx(this, 120), DisplayUtils.dpToPx(this, 120))
					.transform(new CircleTransform(DisplayUtils.dpToPx(this, 120)))
					.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
					.into(ivUserIcon);

			// set number
			mNumber.setText(iLuckyDoc.getDisplayCount(identity.getProperty(
					"user_id").toString()));

			// if(business)show business tittle
			if (identity.getProperty("identitytype").toString()
					.equals(CICommonIdentityData.IDENTITY_TYPE.SOCIAL.name())) {
				mTitle.setText(identity.getProperty("nickname").toString());
				mName.setText(identity.getProperty("slogan").toString());
			} else if (identity.getProperty("identitytype").toString()
					.equals(CICommonIdentityData.IDENTITY_TYPE.BUSINESS.name())) {
				mTitle.setText(identity.getProperty("name").toString());
				mName.setText(identity.getProperty("name").toString());
				mCompany.setText(identity.getProperty("company").toString()
						+ "/"
						+ identity.getProperty("position").toString());
			}

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.table_layout_cancel:
			finish();
			break;

		default:
			break;
		}

	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Resets the scroll view to the top once it is attached, so the page opens at the header
		// rather than further down.
		mScroll.scrollTo(0, 0);
		mScroll.smoothScrollTo(0, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered again on each resume to match the removal in onPause, so update() is called
		// only while the page is in the foreground.
		myApp.addObserver2(this);
		isActive = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		myApp.removeObserver(this);

		isActive = false;
	}

	// Scales the bitmap to the view's width and blurs it
	@SuppressWarnings("deprecation")
	public Bitmap blurBitmap(Bitmap bitmap, View view) {

		// Scales x by width/bitmapWidth and y by width/bitmapHeight, giving a square of the view's
		// width: a 540x720 photo in a 1080-px-wide view scales by 2.0 and 1.5 to 1080x1080.
		Matrix matrix = new Matrix();
		matrix.postScale(view.getMeasuredWidth() * 1.0f / bitmap.getWidth(),
				view.getMeasuredWidth() * 1.0f / bitmap.getHeight());
		Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		// Create another bitmap that will hold the results of the filter.
		Bitmap blurredBitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
				view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(blurredBitmap);
		canvas.drawBitmap(scaledBitmap, 0, 0, null);

		// Recycle the original bitmap
		bitmap.recycle();
		scaledBitmap.recycle();

		int sdk = Build.VERSION.SDK_INT;
		// On API 17 and below, ScriptIntrinsicBlur is not used and the scaled, unblurred copy is
		// returned.
		if (sdk > 17) {

			RenderScript rs = RenderScript.create(this);

			// Allocate memory for Renderscript to work with
			final Allocation input = Allocation.createFromBitmap(rs,
					blurredBitmap);

			// Load up an instance of the specific script that we want to use.
			ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur
					.create(rs, input.getElement());
			scriptIntrinsicBlur.setInput(input);
			// Set the blur radius
			scriptIntrinsicBlur.setRadius(25);
			// Start the ScriptIntrinisicBlur
			scriptIntrinsicBlur.forEach(input);

			// The blur writes in place into the allocation, so it is copied back into the same
			// bitmap that is returned.
			input.copyTo(blurredBitmap);

			rs.finish();
			rs.destroy();
		}

		return blurredBitmap;

	}

	/**
	 * Blurs an already loaded bitmap off the main thread and, on success, sets it on mImage and
	 * removes the given pre-draw listener.
	 */
	public class BlurBitmapAT extends AsyncTask<Database, Void, Bitmap> {

		private Bitmap bitmap;

		private View view;

		private OnPreDrawListener listener;

		public BlurBitmapAT(Bitmap bitmap, View view,
				OnPreDrawListener onPreDrawListener) {
			this.bitmap = bitmap;
			this.view = view;
			this.listener = onPreDrawListener;
		}

		@Override
		protected Bitmap doInBackground(Database... params) {
			Database database = params[0];
			Bitmap result = null;

			try {
				// The result is also kept in blurImage so onDestroy can recycle it.
				blurImage = blurBitmap(bitmap, view);
				result = blurImage;

			} catch (Exception e) {
				e.printStackTrace();
				CoreLogWriter.logException(e);
			}

			return result;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (null != result) {

				mImage.setImageBitmap(result);
				mImage.getViewTreeObserver().removeOnPreDrawListener(listener);
			}
		}
	}

	/**
	 * Loads the user's big photo from the database passed to execute(), blurs it to the view's
	 * size and stores it in blurImage; setManIdentityDetail waits for it with get().
	 */
	public class GetDefaultIdentityBigphotoAT extends
			AsyncTask<Database, Void, Bitmap> {

		private Context context;

		private View view;

		private String userid;

		private OnPreDrawListener onPreDrawListener;

		public GetDefaultIdentityBigphotoAT(Context application, View view,
				String userid, OnPreDrawListener onPreDrawListener) {
			this.context = application;
			this.view = view;
			this.userid = userid;
			this.onPreDrawListener = onPreDrawListener;
		}

		@Override
		protected Bitmap doInBackground(Database... params) {
			Database database = params[0];
			Bitmap result = null;

			try {
				Bitmap bitmap = IdentityStore.getBigPhoto(database, userid);

				// Any failure, including a missing photo, is logged and returns null.
				blurImage = blurBitmap(bitmap, view);
				result = blurImage;

			} catch (Exception e) {
				e.printStackTrace();
				CoreLogWriter.logException(e);
			}

			return result;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (null != result) {

				mImage.setImageBitmap(result);

				// The pre-draw listener has already removed itself by this point, so this removal
				// has no further effect.
				mImage.getViewTreeObserver().removeOnPreDrawListener(
						onPreDrawListener);

			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the live query behind the card adapter, which would otherwise keep running after
		// the page closes.
		mAdapterLiveQ.stopLiveQuery();

		if (null != blurImage) {
			blurImage.recycle();
			blurImage = null;
		}
	}

	@Override
	public void update(Subscribable o, final Object arg) {

		Logger.log(TAG, "update(" + arg + ")");
		// arg is cast to String for each check, so a non-String argument throws ClassCastException
		// and a null one a NullPointerException.
		if (((String) arg).equals("DIALOG_GET_NEAR_CARD_MSG")) {

			// Work is posted to the handler instead of done here, so it runs on the main thread
			// whichever thread sent the notification.
			Message message = handler.obtainMessage(HANDLE_DIALOG_GET_NEAR_CARD);
			handler.sendMessage(message);

		}

		if (((String) arg).equals("DIALOG_FINISHED_GET_NEAR_CARD_MSG")) {

			Message message = handler.obtainMessage(HANDLE_DIALOG_FINISHED_GET_NEAR_CARD);
			handler.sendMessage(message);
		}

		if (((String) arg).equals("MONITOR_PULL_NEAR_CARD")) {

			Message message = handler.obtainMessage(HANDLE_MONITOR_PULL_NEAR_CARD);
			handler.sendMessage(message);

		}
		if (((String) arg).equals("CANCEL_MONITOR_PULL_NEAR_CARD")) {

			Message message = handler.obtainMessage(HANDLE_CANCEL_MONITOR_PULL_NEAR_CARD);
			handler.sendMessage(message);

		}
		if (((String) arg).equals("MONITOR_PULL_NEAR_CARD_LT_END")) {

			Message message = handler
					.obtainMessage(HANDLE_MONITOR_PULL_NEAR_CARD_LT_END);
			handler.sendMessage(message);

		}

	}

	public void doScheduleMonitorPullNearCard() {
		Logger.log(TAG, "zzf5.1: doScheduleMonitorPullNearCard()");
		// Any pending timeout is removed first, so repeated start notifications restart the
		// countdown rather than stacking timeouts.
		doCancelMonPullNearCardEnd();
		Message message = handler.obtainMessage(MON_PULL_NEAR_CARD_LTEND);
		// 1 * 60 * 100 is 6000 ms, so the timeout message fires 6 seconds after the last start
		// notification unless it is cancelled first.
		handler.sendMessageDelayed(message, 1 * 60 * 100L);
		MyApp.monitorPullNearCardFlag = true;
	}

	public void doCancelMonPullNearCardEnd() {
		Logger.log(TAG, "doCancelMonPullNearCardEnd()");
		handler.removeMessages(MON_PULL_NEAR_CARD_LTEND);
		MyApp.monitorPullNearCardFlag = false;
	}

	public void doMonPullNearCardLTEndAction() {
		// The flag is set by doScheduleMonitorPullNearCard and cleared by
		// doCancelMonPullNearCardEnd; the app is told the timeout was reached only if no cancel
		// arrived in between.
		if (MyApp.monitorPullNearCardFlag) {
			myApp.sendMonitorPullNearCardLtEnd();
		}
	}

	public void doMonPullNearCardLTEnd() {
		doDismissCardDialog();
		Toast.makeText(this, "话题获取超时", Toast.LENGTH_LONG).show();
	}

	public void doShowLoadingCardDialog() {

		// A dialog that is already showing is reused with its text updated, so repeated start
		// notifications never stack dialogs.
		if (progressDialog != null) {
			progressDialog.setMessage("话题更新中...");
		} else {
			progressDialog = ProgressDialog
					.show(this, "请等候", "话题更新中...", false);
		}

	}

	public void doDismissCardDialog() {

		if (progressDialog != null) {
			progressDialog.dismiss();
			// Clearing the field lets the next show create a new dialog, and makes repeated
			// dismiss calls do nothing.
			progressDialog = null;
		}

	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;

	}

	/**
	 * Otto delivers this event; the toast appears only if a loading dialog was showing.
	 */
	@Subscribe
	public void onEvent(NetworkDisconnectedEvent networkEvent) {

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;

			Toast.makeText(this, "网络断了", Toast.LENGTH_LONG).show();

		}

	}

}
