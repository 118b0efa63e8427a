/*
 * Collects an activity post (name, time, place, fee, description and photos) in a form, keeps an
 * unsent draft in SharedPreferences, and publishes it through a card service. onCreate binds the
 * views, loads the draft and any incoming image list into fields, then copies them into the
 * inputs. onPause writes the form back as JSON until a successful post clears needSaveTemp. The
 * photo grid's add cell opens a popup for camera or gallery, and every result returns through
 * onActivityResult by request code to update mDataList, which the adapter displays. Touching the
 * time field opens a date/time dialog whose choice is copied into hidden pickers that checkData
 * compares with now, and publishing builds the card on a background thread that reports back
 * through saveHandle.
 */
package com.bellebex.main.posting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bellebex.custom.LinearLayoutThatDetectsSoftKeyboard;
import com.bellebex.main.R;
import com.bellebex.main.action.CardDocumentStore;
import com.bellebex.main.base.BaseActivity;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.service.callback.CallbackAdapter;
import com.bellebex.main.card.impl.CardService;
import com.bellebex.main.d.identity.IdentityDoc;
import com.bellebex.main.dataobject.CCActivityCardData;
import com.bellebex.main.dataobject.CICommonIdentityData;
import com.bellebex.main.dataobject.ProfileData;
import com.bellebex.main.picture.PhotoCache;
import com.bellebex.main.util.DisplayUtils;
import com.bellebex.picture.adapter.PublishAdapter;
import com.bellebex.picture.model.ImageItem;
import com.bellebex.picture.view.ImageBucketChooseActivity;
import com.bellebex.picture.view.ImageZoomActivity;
import com.umeng.analytics.MobclickAgent;

import info.calraro.MyApp;
import info.calraro.hash.Md5Util;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class PostHuodongActivity extends BaseActivity implements View.OnTouchListener {
	private static final String TAG = PostHuodongActivity.class.getSimpleName();// 为了打印log
	/**
	 * Camera request code; onActivityResult also uses 1 for the zoom screen and 2 for the bucket
	 * chooser, so this value must stay distinct from both.
	 */
	private static final int TAKE_PICTURE = 0x000000;// 用于获取系统中照片信息

	private EditText mTitle;
	private EditText mTime;
	private EditText mAddress;
	private EditText mPrice;
	private EditText mMessage;

	private Button mSubmit;
	private View mCancel;
	private GridView mGridview;
	private PublishAdapter mAdapter;
	/**
	 * Photos currently attached, shared by the grid adapter, the draft JSON and the picture paths
	 * sent with the post. It is changed in place and never reassigned, because the adapter was
	 * built on this exact list.
	 */
	private List<ImageItem> mDataList = new ArrayList<ImageItem>();
	
	private CardDocumentStore doc = new CardDocumentStore();

	/** 设置缓存数据名称,缓存到sharedPreferences */

	private final String TMP_NAME = "TMP_ACTIVITY";
	/**
	 * Keys inside the draft JSON stored under TMP_NAME; saveTempToPref and getTempFromPref must
	 * use the same keys for a draft to round-trip.
	 */
	private final String TMP_TITLE = "title";
	private final String TMP_ADDRESS = "address";
	private final String TMP_PRICE = "price";
	private final String TMP_MESSAGE = "message";
	private final String TMP_IMAGE = "image";
	private final String TMP_TIME = "time";

	/* 缓存数据 标志位 */
	private boolean needSaveTemp = true;
	/**
	 * Set in onCreate before initData runs, so a recreated activity does not append the launching
	 * intent's photos on top of the restored draft.
	 */
	private boolean restoredState = false;
	/**
	 * Never shown on screen; they hold the last date and time confirmed in the onTouch dialog, and
	 * checkData validates these rather than the text in mTime.
	 */
	private DatePicker mDatePicker = null;
	private TimePicker mTimePicker = null;

	/**
	 * Draft values filled by getTempFromPref and copied into the inputs once by setUpData.
	 */
	private String address, time, title, message, price;

	/* 清空缓存数据按钮 */
	private Button btnClearTmp;
	
	private ArrayList<String> piclist; 

	private MyApp app;

	/* 需要使用软件盘 使用的布局 直接代替 布局 */
	private LinearLayoutThatDetectsSoftKeyboard rootView;
	/**
	 * Kept current by the rootView keyboard listener and read before the photo popup opens.
	 */
	private boolean isInputMethodShow;

	/**
	 * Index returned by the zoom screen, clamped to a valid photo position before being passed to
	 * the adapter.
	 */
	private int defaultPictureIndex;
	private IdentityDoc iIdentityDoc;
	private ProgressDialog progressDialog = null;

	/**
	 * File the camera was told to write to; set in takePhoto and read when the TAKE_PICTURE result
	 * arrives.
	 */
	private String path = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_huodong_fragment);
		restoredState = savedInstanceState != null;

		app = (MyApp) getApplication();
		// Order matters: findId must run first because getTempFromPref may hide btnClearTmp, and
		// initData must run before setUpData, which reads the draft fields it fills.
		findId();// 关联静态
		initData();// 赋值表头
		initView();// 更新显示
		setUpData();
		
		// Only publishing uses this identity store, so it can be set up after the views.
		iIdentityDoc=(IdentityDoc) ServiceFactory.create(IdentityDoc.class);
		iIdentityDoc.initDatabases(this);
	}

	/**
	 * Empty draft values leave the field untouched instead of writing an empty string.
	 */
	private void setUpData() {
		if (!TextUtils.isEmpty(title))
			mTitle.setText(title);

		if (!TextUtils.isEmpty(time))
			mTime.setText(time);

		if (!TextUtils.isEmpty(address))
			mAddress.setText(address);

		if (!TextUtils.isEmpty(price))
			mPrice.setText(price);

		if (!TextUtils.isEmpty(message))
			mMessage.setText(message);

		// Fresh pickers start at their own default; until the user confirms the time dialog,
		// checkData compares that default with now.
		mDatePicker = new DatePicker(this);
		mTimePicker = new TimePicker(this);
	}

	private void findId() {
		mTitle = (EditText) findViewById(R.id.post_huodong_name);
		mTime = (EditText) findViewById(R.id.post_huodong_time);
		mAddress = (EditText) findViewById(R.id.post_huodong_address);
		mPrice = (EditText) findViewById(R.id.post_huodong_price);
		mMessage = (EditText) findViewById(R.id.post_huodong_message);

		mGridview = (GridView) findViewById(R.id.post_huodong_gridview);

		mSubmit = (Button) findViewById(R.id.post_huodong_submit);
		mSubmit.setText("发布");

		mCancel = findViewById(R.id.table_layout_cancel);

		/** Init Button */
		btnClearTmp = (Button) findViewById(R.id.btn_clear_tmp);
		
		rootView = (LinearLayoutThatDetectsSoftKeyboard) findViewById(R.id.rootView);
	}

	private void initView() {

		rootView.setListener(new LinearLayoutThatDetectsSoftKeyboard.SoftKeyboardListener() {

			@Override
			public void onSoftKeyboardShown(boolean isShowing) {
				isInputMethodShow = isShowing;
			}

		});

		mTime.setOnTouchListener(PostHuodongActivity.this);
		mGridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mAdapter = new PublishAdapter(this, mDataList);
		mGridview.setAdapter(mAdapter);
		mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A position equal to the photo count is the add cell; any smaller position is an
				// existing photo, opened in the zoom screen.
				if (position == getDataSize()) {
					// 隐藏软件键盘
					if (isInputMethodShow) {
						InputMethodManager imm = (InputMethodManager) getApplicationContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						// toggleSoftInput flips the keyboard state, so it is only called when the
						// listener has reported the keyboard as showing.
						imm.toggleSoftInput(0,
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
					// 添加图片
					new PopupWindows(PostHuodongActivity.this, mGridview);
				} else {
					// 进入大图预览
					Intent intent = new Intent(PostHuodongActivity.this,
							ImageZoomActivity.class);
					// The whole list is sent; the zoom screen's result (request 1) replaces
					// mDataList, so removals made there are applied here.
					intent.putExtra("image_list",
							(Serializable) PostHuodongActivity.this.mDataList);
					intent.putExtra("current_img_position", position);
					startActivityForResult(intent, 1);
				}
			}
		});

		mGridview
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, final int position, long id) {
						// Long-pressing the add cell returns false so the press is not consumed; a
						// photo cell returns true and asks before deleting.
						boolean flag = false;
						if (position == mDataList.size()) {
							flag = false;
						} else {
							flag = true;
							AlertDialog dialog = new AlertDialog.Builder(
									PostHuodongActivity.this).setTitle("确认删除")
									.setNegativeButton("取消", null)
									.setNeutralButton("确定", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialogInterface, int which) {
											// Removes by the position captured at long-press time,
											// then refreshes the grid.
											deleteImage(position);
										}

									}).create();
							dialog.show();
						}
						return flag;
					}
				});

		btnClearTmp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Drops the stored draft and empties the form; onPause will still save the
				// now-empty form while needSaveTemp is true.
				removeTempFromPref();

				removeAllInput();
			}
		});

		findViewById(R.id.table_layout_publish).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// checkData toasts the first problem it finds; only a passing form shows
						// the progress dialog and starts the background post.
						if (checkData()) {
							progressDialog = ProgressDialog.show(
									PostHuodongActivity.this, "请稍等", "发布中...",
									true);
							progressDialog.show();
							doSaveInOtherThread();
						}
					}
				});

		findViewById(R.id.table_layout_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						PostHuodongActivity.this.finish();
					}
				});

		((TextView) findViewById(R.id.table_layout_title)).setText("活动");
		((TextView) findViewById(R.id.table_layout_publish)).setText("发布");

	}

	private void deleteImage(int index) {
		mDataList.remove(index);
		mAdapter.notifyDataSetChanged();
	}

	private void removeAllInput() {
		mTitle.setText("");
		mAddress.setText("");
		mPrice.setText("");
		mMessage.setText("");
		mTime.setText("");

		mAdapter.clearItems();
	}

	@Override
	public void onPause() {
		// Runs before super.onPause so the draft is written each time the activity leaves the
		// foreground, including after finish().
		saveTempToPref();
		super.onPause();
	}

	private void saveTempToPref() {
		if (needSaveTemp) {
			SharedPreferences mPref = getSharedPreferences("myApp",
					MODE_PRIVATE);
			// With title "Hike" and one photo, the stored string holds every text field and an
			// image array of one serialized ImageItem, which getTempFromPref parses back one
			// element at a time.
			JSONObject json = new JSONObject();
			json.put(TMP_TITLE, mTitle.getText().toString());
			json.put(TMP_MESSAGE, mMessage.getText().toString());
			json.put(TMP_ADDRESS, mAddress.getText().toString());
			json.put(TMP_PRICE, mPrice.getText().toString());
			json.put(TMP_TIME, mTime.getText().toString());
			json.put(TMP_IMAGE, mDataList);

			// commit writes synchronously, so the draft is stored before onPause returns.
			mPref.edit().putString(TMP_NAME, json.toString()).commit();
		}
	}

	private void getTempFromPref() {
		SharedPreferences mPref = getSharedPreferences("myApp", MODE_PRIVATE);
		String strResult = mPref.getString(TMP_NAME, null);

		// A missing or empty draft hides the clear-draft button, since there is nothing to
		// discard.
		if (!TextUtils.isEmpty(strResult)) {
			JSONObject result = JSONObject.parseObject(strResult);

			title = result.getString(TMP_TITLE);
			message = result.getString(TMP_MESSAGE);
			address = result.getString(TMP_ADDRESS);
			price = result.getString(TMP_PRICE);
			time = result.getString(TMP_TIME);

			// A draft without the image key yields null and adds no photos; draft photos are added
			// before any photos from the launching intent.
			JSONArray index = result.getJSONArray(TMP_IMAGE);

			if (index != null) {
				int size = index.size();
				for (int i = 0; i < size; i++) {
					mDataList.add(JSONObject.parseObject(index.getString(i),
							ImageItem.class));
				}
			}
		} else {
			btnClearTmp.setVisibility(View.GONE);
		}
	}

	private void removeTempFromPref() {
		SharedPreferences mPref = getSharedPreferences("myApp", MODE_PRIVATE);
		mPref.edit().remove(TMP_NAME).commit();
	}

	private void initData() {
		// 初始化数据
		getTempFromPref();

		// Photos handed in by the caller are appended after the draft's photos, so both sets can
		// appear together on a fresh start.
		List<ImageItem> tmpData = (List<ImageItem>) getIntent()
				.getSerializableExtra("image_list");
		if (tmpData != null && !restoredState)
			mDataList.addAll(tmpData);

	}

	@Override
	public void onResume() {
		super.onResume();
		notifyDataChanged();
	}

	private int getDataSize() {
		// Guards against a null list and returns 0; the add-cell check in the grid click handler
		// depends on this count.
		return mDataList == null ? 0 : mDataList.size();
	}

	private int getAvailableSize() {
		// Remaining photo slots, floored at zero: 3 photos give 1, 5 photos give 0. The gallery
		// chooser receives this as can_add_image_size.
		int availSize = 4 - mDataList.size();
		if (availSize < 0) {
			availSize = 0;
		}
		return availSize;
	}

	public String getString(String s) {
		String path = null;
		if (s == null)
			return "";
		for (int i = s.length() - 1; i > 0; i--) {
			s.charAt(i);
		}
		return path;
	}

	public void takePhoto() {
		Intent getImageByCamera = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		// Names the file after the current time in milliseconds inside the public Pictures
		// directory, so each shot gets its own path.
		File file = new File(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				String.valueOf(System.currentTimeMillis()) + ".jpg");
		// Creates the directory when the file is new, or deletes an existing file so the camera
		// writes a fresh one.
		if (!file.exists()) {
			File filedir = new File(file.getParent());
			filedir.mkdirs();
		} else if (file.exists()) {
			file.delete();
		}

		// Stored before launching the camera because the result intent is not read for the image;
		// this path is what gets added to the list.
		path = file.getPath();

		getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(file));
		startActivityForResult(getImageByCamera, TAKE_PICTURE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed result leaves mDataList unchanged for every request code.
		if (resultCode != RESULT_OK) // 此处的 RESULT_OK 是系统自定义得一个常量
			return;

		switch (requestCode) {
		case TAKE_PICTURE: // 拍照的功能
			// The camera shot is added only while fewer than four photos are attached; a fifth is
			// dropped, though the grid is still refreshed.
			if (mDataList.size() < 4 && resultCode == RESULT_OK
					&& !TextUtils.isEmpty(path)) {
				ImageItem item = new ImageItem();
				item.sourcePath = path;
				mDataList.add(item);
			}
			mAdapter.notifyDataSetChanged();
			break;

		case 1:
			// The zoom screen returns the full list, which replaces ours when present.
			ArrayList<ImageItem> dataList = (ArrayList<ImageItem>) data
					.getSerializableExtra("image_list");
			if (dataList != null) {
				mDataList.clear();
				mDataList.addAll(dataList);
			}

			// The chosen default photo is clamped: index 3 with two photos falls back to 0.
			int index = data.getIntExtra("default_picture_index", 0);
			if (index < mDataList.size()) {
				defaultPictureIndex = index;
			} else {
				defaultPictureIndex = 0;
			}
			mAdapter.setLimit(defaultPictureIndex);

			mAdapter.notifyDataSetChanged();

			break;
		case 2:
			// Gallery picks are appended to the existing photos; how many can arrive was bounded
			// by the slot count sent when the chooser opened.
			List<ImageItem> tmpData = (List<ImageItem>) data
					.getSerializableExtra("image_list");
			if (tmpData != null)
				mDataList.addAll(tmpData);
			mAdapter.notifyDataSetChanged();
			break;
		}
	}

	private void notifyDataChanged() {
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Checks run in a fixed order and only the first failure is reported; an empty title and an
	 * empty time show only the name message. The title limit of 15 counts characters after
	 * trimming.
	 */
	private boolean checkData() {
		boolean needPost = false;

		if (TextUtils.isEmpty(mTitle.getText().toString().trim())) {
			Toast.makeText(PostHuodongActivity.this, "需要输入名称",
					Toast.LENGTH_SHORT).show();
		} else if (mTitle.getText().toString().trim().length() > 15) {
			Toast.makeText(PostHuodongActivity.this, "名称不能超过15个字",
					Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(mTime.getText().toString().trim())) {
			Toast.makeText(PostHuodongActivity.this, "需要选择时间",
					Toast.LENGTH_SHORT).show();
        }else if (!DisplayUtils.isNotBeforeNow(mDatePicker, mTimePicker)) {
            Toast.makeText(PostHuodongActivity.this, "时间不能早于当前时间",
                    Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(mAddress.getText().toString().trim())) {
			Toast.makeText(PostHuodongActivity.this, "需要输入地点",
					Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(mPrice.getText().toString().trim())) {
			Toast.makeText(PostHuodongActivity.this, "需要输入费用",
					Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(mMessage.getText().toString().trim())) {
			Toast.makeText(PostHuodongActivity.this, "需要输入描述",
					Toast.LENGTH_SHORT).show();
		} else if (mDataList.size() == 0) {
			Toast.makeText(PostHuodongActivity.this, "请选择至少一张照片",
					Toast.LENGTH_SHORT).show();
		} else if (mDataList.size() > 4) {
			Toast.makeText(PostHuodongActivity.this, "最多选择四张照片",
					Toast.LENGTH_SHORT).show();
		} else
			needPost = true;

		return needPost;
	}

	/**
	 * Shows itself from its constructor as a full-screen sheet with camera, gallery and cancel
	 * options, dimming the activity window while open.
	 */
	public class PopupWindows extends PopupWindow {

		public PopupWindows(Context mContext, View parent) {

			View view = View
					.inflate(mContext, R.layout.item_popupwindow, null);
			view.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.fade_ins));
			LinearLayout ll_popup = (LinearLayout) view
					.findViewById(R.id.ll_popup);
			setBackgroundDrawable(new ColorDrawable(0));
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// Dims the activity window behind the popup; the dismiss listener below sets alpha
			// back to 1 however the popup is closed.
			lp.alpha = 0.4f;// 设置后半身透明度
			getWindow().setAttributes(lp);
			RelativeLayout rl_popup = (RelativeLayout) view
					.findViewById(R.id.rl_popup);
			// Tapping the surrounding area closes the popup without choosing anything.
			rl_popup.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.push_bottom_in_2));

			setWidth(WindowManager.LayoutParams.MATCH_PARENT);
			setHeight(WindowManager.LayoutParams.MATCH_PARENT);
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			// Shown against the grid's parent view, anchored to the bottom centre.
			showAtLocation((View) parent.getParent(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			update();

			TextView bt1 = (TextView) view.findViewById(R.id.item_popupwindows_camera);
			TextView bt2 = (TextView) view.findViewById(R.id.item_popupwindows_Photo);
			Button bt3 = (Button) view.findViewById(R.id.item_popupwindows_cancel);
			// The camera option starts takePhoto, whose result arrives as TAKE_PICTURE.
			bt1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					takePhoto();
					dismiss();
				}
			});
			// The gallery option tells the chooser how many slots remain and uses request code 2.
			bt2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PostHuodongActivity.this,ImageBucketChooseActivity.class);
					intent.putExtra("can_add_image_size",
							getAvailableSize());
					startActivityForResult(intent, 2);
					dismiss();
				}
			});
			bt3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					WindowManager.LayoutParams lp = getWindow().getAttributes();
					lp.alpha = 1f;// 设置后半身透明度
					getWindow().setAttributes(lp);
				}
			});
		}
	}

	/**
	 * Reads the form, copies the photos through PhotoCache.saveCardPics, attaches the location
	 * when one is known, then sends the card with refreshCard. Results go to the UI as message 1
	 * (success) or 2 (failure).
	 */
	private void doSaveInOtherThread() {
		new Thread() {

			@Override
			public void run() {
				ProfileData profileData = app.profileData;
				CICommonIdentityData ownData = iIdentityDoc.getOwnIdentity(PostHuodongActivity.this);
				final CCActivityCardData cardData = new CCActivityCardData(
						profileData, ownData);
				cardData.setActivityname(mTitle.getText().toString().trim());
				cardData.setActivitytime(mTime.getText().toString().trim());
				cardData.setLocation(mAddress.getText().toString().trim());
				cardData.setDesoffee(mPrice.getText().toString().trim());
				cardData.setText(mMessage.getText().toString().trim());

				// Only each photo's sourcePath is passed on, in grid order.
				ArrayList<String> mPicturePath = new ArrayList<String>();
				for (int i = 0; i < mDataList.size(); i++) {
					mPicturePath.add(mDataList.get(i).sourcePath);
				}
				piclist = PhotoCache.getInstance().saveCardPics(PostHuodongActivity.this, mPicturePath, new PhotoCache.PhotoCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailure(String errorMessage) {

                    }

                    @Override
                    public void onImageSavedSuccess(String originFilePath, String newFilePath) {
                    }
                });
				cardData.setPicturespath(piclist);

				// Location is optional; without a current location the card is sent without
				// coordinates.
				if (MyApp.currentLocation != null) {
					cardData.setLati(MyApp.currentLocation.getLati());
					cardData.setLongi(MyApp.currentLocation.getLongi());
				}
				CardService cardService = (CardService) ServiceFactory
						.create(CardService.class);
				cardService.init(PostHuodongActivity.this);
				if (cardService != null) {
					cardService.refreshCard(cardData, new CallbackAdapter() {
						@Override
						public void onSuccess() {
							// Clears the draft and sets needSaveTemp to false before onSuccessPost
							// calls finish, otherwise the following onPause would save the form
							// again.
							removeTempFromPref();

							needSaveTemp = false;
							
							onSuccessPost();
							// saveHandle was created on the thread that built the activity, so the
							// dialog is dismissed there and not on this worker thread.
							Message msg = new Message();
							msg.what = 1;
							saveHandle.sendMessage(msg);
						}

						@Override
						public void onFailure(String errorMessage) {
							Message msg = new Message();
							msg.what = 2;
							// The error text travels in obj; an empty text is replaced by a
							// generic failure message in handleMessage.
							msg.obj = errorMessage;
							saveHandle.sendMessage(msg);
						}
					});
				}
			}

		}.start();
	}

	/**
	 * Builds the same card as doSaveInOtherThread on the calling thread, without location, and
	 * cancels the progress dialog directly in both callbacks instead of messaging saveHandle.
	 */
	private void postData() {

		ProfileData profileData = app.profileData;
		CICommonIdentityData ownData = iIdentityDoc.getOwnIdentity(this);
		final CCActivityCardData cardData = new CCActivityCardData(profileData,
				ownData);
		cardData.setActivityname(mTitle.getText().toString().trim());
		cardData.setActivitytime(mTime.getText().toString().trim());
		cardData.setLocation(mAddress.getText().toString().trim());
		cardData.setDesoffee(mPrice.getText().toString().trim());
		cardData.setText(mMessage.getText().toString().trim());

		ArrayList<String> mPicturePath = new ArrayList<String>();
		for (int i = 0; i < mDataList.size(); i++) {
			mPicturePath.add(mDataList.get(i).sourcePath);
		}
		
		piclist = PhotoCache.getInstance().saveCardPics(this, mPicturePath, new PhotoCache.PhotoCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(String errorMessage) {

            }

            @Override
            public void onImageSavedSuccess(String originFilePath, String newFilePath) {
            }
        });
		cardData.setPicturespath(piclist);

		CardService cardService = (CardService) ServiceFactory
				.create(CardService.class);
		cardService.init(this);
		if (cardService != null) {
			cardService.refreshCard(cardData, new CallbackAdapter() {

				@Override
				public void onSuccess() {
					if (PostHuodongActivity.this.progressDialog != null)
						PostHuodongActivity.this.progressDialog.cancel();

					removeTempFromPref();

					needSaveTemp = false;
					
					onSuccessPost();
				}

				@Override
				public void onFailure(String errorMessage) {
					if (PostHuodongActivity.this.progressDialog != null)
						PostHuodongActivity.this.progressDialog.cancel();
				}

			});
		}
	}

	/**
	 * Logs a post_huodong analytics event keyed by the MD5 of the user id, then closes the screen.
	 */
	private void onSuccessPost() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("useridmd5", Md5Util.md5(app.profileData.getUser_id()));
		MobclickAgent.onEvent(this, "post_huodong", map);
		finish();
	}

	/**
	 * Message 1 only dismisses the progress dialog; message 2 also shows the server's error or a
	 * fallback text.
	 */
	Handler saveHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				progressDialog.dismiss();
				break;
			case 2:
				progressDialog.dismiss();
				Toast.makeText(PostHuodongActivity.this, TextUtils.isEmpty((String) msg.obj) ? "发布失败" : (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Acts only on ACTION_DOWN; the method returns true for every event so the time field
		// never handles touches itself.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View selectPickerView = View.inflate(this,
					R.layout.select_datetime_picker_view, null);
			final DatePicker datePicker = (DatePicker) selectPickerView
					.findViewById(R.id.datePicker1);
			final TimePicker timePicker = (TimePicker) selectPickerView
					.findViewById(R.id.timePicker1);

			builder.setView(selectPickerView);

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			// The dialog opens on today's date and the current hour, with the minute preset to 12.
			datePicker.init(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH), null);

			timePicker.setIs24HourView(true);
			timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(12);

			if (v.getId() == R.id.post_huodong_time) {
				// Input type is set to none for one touch so the cursor moves without raising the
				// keyboard, then restored.
				int inType = mTime.getInputType(); // backup the input type
				mTime.setInputType(InputType.TYPE_NULL); // disable soft input
				mTime.onTouchEvent(event); // call native handler
				mTime.setInputType(inType); // restore input type
				mTime.setSelection(mTime.getText().length());

				builder.setTitle("选择时间");

				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Copies the choice into the hidden pickers so checkData validates the
						// same moment that is shown in the text.
						mDatePicker.init(datePicker.getYear(),
								datePicker.getMonth(),
								datePicker.getDayOfMonth(), null);
						mTimePicker.setIs24HourView(true);
						mTimePicker.setCurrentHour(timePicker.getCurrentHour());
						mTimePicker.setCurrentMinute(timePicker
								.getCurrentMinute());

						StringBuffer sb = new StringBuffer();
						// DatePicker months start at 0, hence the +1: month index 2 and day 5
						// print as -03-05. Hour and minute are appended unpadded, so 9 and 5 read
						// as 9:5.
						sb.append(String.format("%d-%02d-%02d",
								datePicker.getYear(), datePicker.getMonth() + 1,
								datePicker.getDayOfMonth())).append("  ");

						sb.append(timePicker.getCurrentHour()).append(":")
								.append(timePicker.getCurrentMinute());

						mTime.setText(sb);

                        // The text is set even for a past time; the toast warns now, and checkData
                        // rejects it again on publish.
                        if (DisplayUtils.isNotBeforeNow(datePicker, timePicker)) {
							dialog.cancel();
						} else {
							Toast.makeText(getApplicationContext(),
									"时间不能早于当前", Toast.LENGTH_SHORT).show();
						}
					}
				});
				
			}

			builder.create().show();
		}
		return true;
	}
}
