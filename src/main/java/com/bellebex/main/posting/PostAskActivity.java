/*
 * Screen for writing a question post made of a text description and up to four photos. Photos live
 * in mDataList, which PublishAdapter shows in the grid; the cell at position equal to the list
 * size opens a popup for camera or gallery, and other cells open a zoom viewer. Results come back
 * through onActivityResult under request codes 0 (camera), 1 (zoom) and 2 (gallery). While
 * needSaveTemp is true, each pause writes the title and image list as JSON into the "myApp"
 * preferences, and onCreate reads that draft back before adding images from the launching intent.
 * Publishing validates the input, shows a progress dialog, and then builds and sends the card on a
 * background thread. The thread reports back through saveHandle, and a successful post clears the
 * draft and finishes the screen.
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
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bellebex.custom.LinearLayoutThatDetectsSoftKeyboard;
import com.bellebex.main.R;
import com.bellebex.main.action.CardDocumentStore;
import com.bellebex.main.base.BaseActivity;
import com.bellebex.main.card.impl.CardService;
import com.bellebex.main.d.identity.IdentityDoc;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.dataobject.CCQuestionCardData;
import com.bellebex.main.dataobject.CICommonIdentityData;
import com.bellebex.main.dataobject.ProfileData;
import com.bellebex.main.picture.PhotoCache;
import com.bellebex.main.service.callback.CallbackAdapter;
import com.bellebex.picture.adapter.PublishAdapter;
import com.bellebex.picture.model.ImageItem;
import com.bellebex.picture.view.ImageBucketChooseActivity;
import com.bellebex.picture.view.ImageZoomActivity;
import com.umeng.analytics.MobclickAgent;

import info.calraro.MyApp;
import info.calraro.hash.Md5Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PostAskActivity extends BaseActivity {

	private MyApp app;
	private IdentityDoc iIdentityDoc;
	private TextView mTitle;
	private Button mSubmit;
	private GridView mGridview;
	private PublishAdapter mAdapter;
	/**
	 * Request code for the camera intent, matched in onActivityResult; the zoom screen uses 1 and
	 * the gallery picker uses 2.
	 */
	private final static int TAKE_PICTURE = 0;
	/**
	 * Index returned by the zoom screen, reset to 0 when it falls outside the list, then handed to
	 * the adapter through setLimit.
	 */
	private int defaultPictureIndex;
	private ArrayList<String> piclist;
	private TextView mQueding;

	/**
	 * The adapter is built on this same list object, so code adds to or removes from it in place
	 * and then calls notifyDataSetChanged.
	 */
	private ArrayList<ImageItem> mDataList = new ArrayList<>();
	private CardDocumentStore doc = new CardDocumentStore();

	private Button btnClearTmp;
	/**
	 * Preferences key that holds the draft JSON; TMP_TITLE and TMP_IMAGE are the field names
	 * inside that JSON.
	 */
	private final String TMP_NAME = "TMP_ASK";
	private final String TMP_TITLE = "title";
	private final String TMP_IMAGE = "image";
	private String title;
	/**
	 * Set to false after a successful post, so the onPause that runs while finishing does not
	 * write the draft back.
	 */
	private boolean needSaveTemp = true;
	private boolean restoredState = false;
	private LinearLayoutThatDetectsSoftKeyboard rootView;
	private ProgressDialog progressDialog = null;
	/**
	 * File path the camera was told to write to, kept so onActivityResult can add it once the
	 * photo is taken.
	 */
	private String path = "";

	// Dismisses the progress dialog once the background post finished (1 = success, 2 = failure)
	Handler saveHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				progressDialog.dismiss();
				break;
			case 2:
				progressDialog.dismiss();
				// Uses the default failure text when the callback message is null or empty.
				Toast.makeText(PostAskActivity.this, TextUtils.isEmpty((String) msg.obj) ? "发布失败" : (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	private static final String TAG = "PostAskActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_ask_fragment);
		app = (MyApp) getApplication();
		// On recreation, images from the intent are skipped so they are not added a second time on
		// top of the restored draft.
		restoredState = savedInstanceState != null;
		// findId must run before initData, because getTempFromPref may hide btnClearTmp; setUpData
		// then shows the title restored by initData.
		findId();
		initData();
		initView();
		setUpData();
		iIdentityDoc = (IdentityDoc) ServiceFactory.create(IdentityDoc.class);
		iIdentityDoc.initDatabases(this);
	}


	private void setUpData() {
		if(!TextUtils.isEmpty(title)) {
			mTitle.setText(title);
		}
	}


	private void findId() {
		mTitle = (TextView) findViewById(R.id.post_ask_title);
		mGridview = (GridView) findViewById(R.id.post_ask_titlegridView);
		mSubmit = (Button) findViewById(R.id.post_ask_submit);
		mQueding = (TextView) findViewById(R.id.table_layout_publish);
		btnClearTmp = (Button) findViewById(R.id.btn_clear_tmp);
		rootView = (LinearLayoutThatDetectsSoftKeyboard) findViewById(R.id.rootView);
	}

	private boolean isInputMethodShow;

	private void initView() {

		rootView.setListener(new LinearLayoutThatDetectsSoftKeyboard.SoftKeyboardListener() {

			@Override
			public void onSoftKeyboardShown(boolean isShowing) {
				// Remembered so that tapping the add cell can close the keyboard before the popup
				// opens.
				isInputMethodShow = isShowing;

			}
		});

		mGridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mAdapter = new PublishAdapter(this, mDataList);
		mGridview.setAdapter(mAdapter);
		mQueding.setText("发布");
		mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// getDataSize() is the position just past the last image, which is the add cell.
				if (position == getDataSize()) {
					if(isInputMethodShow){
						InputMethodManager inputManager = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);     
						// toggleSoftInput flips the keyboard's state, which is why this call is
						// guarded by isInputMethodShow.
						inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					}
					new PopupWindows(PostAskActivity.this, mGridview);
				} else {
					Intent intent = new Intent(PostAskActivity.this,
							ImageZoomActivity.class);
					// The zoom screen gets the whole list, and its result under code 1 replaces
					// the list.
					intent.putExtra("image_list", mDataList);
					intent.putExtra("current_img_position", position);
					startActivityForResult(intent, 1);
				}
			}
		});

		mGridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
				// A long press on the add cell returns false and shows no delete prompt.
				if (position != mDataList.size()) {
					new AlertDialog.Builder(PostAskActivity.this)
							.setTitle("确认删除")
							.setNegativeButton("取消", null)
							.setNeutralButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									deleteImage(position);
								}
							})
							.create().show();
					return true;
				}
				return false;
			}
		});

		btnClearTmp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clears the stored draft and the on-screen input together.
				removeTempFromPref();
				removeAllInput();
			}
		});

		findViewById(R.id.table_layout_publish).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(checkData()) {
					// The dialog is created on the main thread before the worker starts;
					// saveHandle dismisses it when the post ends.
					progressDialog = ProgressDialog.show(PostAskActivity.this, "请稍等", "发布中...", true);
					progressDialog.show();
					doSaveInOtherThread();
				}
			}
		});

		findViewById(R.id.table_layout_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		((TextView)findViewById(R.id.table_layout_title)).setText("问");
	}

	private void deleteImage(int position) {
		mDataList.remove(position);
		mAdapter.notifyDataSetChanged();
	}

	private void removeAllInput() {
		mTitle.setText("");
		mAdapter.clearItems();
	}

	@Override
	public void onPause() {
		// Saves the draft on every pause, including the pause caused by finish().
		saveTempToPref();
		super.onPause();
	}

	private void saveTempToPref() {
		if(needSaveTemp) {
			SharedPreferences sp = getSharedPreferences("myApp",
					Context.MODE_PRIVATE);

			com.alibaba.fastjson.JSONObject jo = new com.alibaba.fastjson.JSONObject();
			jo.put(TMP_TITLE, mTitle.getText().toString());
			// fastjson writes the ImageItem list as a JSON array, which getTempFromPref parses
			// back one element at a time.
			jo.put(TMP_IMAGE, mDataList);

			String ha = jo.toString();
			// commit() writes synchronously, so the draft is stored before the pause returns.
			sp.edit().putString(TMP_NAME, ha).commit();
		}
	}

	private void getTempFromPref() {
		SharedPreferences sp = getSharedPreferences("myApp",
				Context.MODE_PRIVATE);

		String ha = sp.getString(TMP_NAME, null);
		// A missing or empty draft hides the clear-draft button.
		if(!TextUtils.isEmpty(ha)) {
			com.alibaba.fastjson.JSONObject jo = com.alibaba.fastjson.JSONObject.parseObject(ha);
			String tmpTitle = jo.getString(TMP_TITLE);
			com.alibaba.fastjson.JSONArray jsonList = jo.getJSONArray(TMP_IMAGE);
			if(jsonList != null) {
				for (int i = 0; i < jsonList.size(); i++) {
					// Each array element is parsed again as an ImageItem and appended to the
					// grid's list.
					ImageItem ii = com.alibaba.fastjson.JSONObject.parseObject(jsonList.getString(i), ImageItem.class);
					mDataList.add(ii);
				}
			}

			// A draft title is kept only when it is non-empty; setUpData puts it in the text
			// field.
			if(!TextUtils.isEmpty(tmpTitle)) {
				title = tmpTitle;
			}
		} else {
			btnClearTmp.setVisibility(View.GONE);
		}
	}

	private void removeTempFromPref() {
		SharedPreferences sp = getSharedPreferences("myApp",
				Context.MODE_PRIVATE);
		sp.edit().remove(TMP_NAME).commit();
	}

	/**
	 * 初始化数据
	 */
	@SuppressWarnings("unchecked")
	private void initData() {
		getTempFromPref();
		// Intent images go after any draft images. For example, 2 draft images plus 3 passed in
		// make 5, which checkData later rejects.
		List<ImageItem> tmp = (List<ImageItem>) getIntent().getSerializableExtra("image_list");
		if(tmp != null && !restoredState) {
			mDataList.addAll(tmp);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// 拍照后添加的数据，重新装载
		notifyDataChanged();
	}

	private int getDataSize() {
		return mDataList == null ? 0 : mDataList.size();
	}

	private int getAvailableSize() {
		// Room left under the four-image cap. For example, 3 images give 1, and 6 images would
		// give -4, which is clamped to 0.
		int availSize = 4 - mDataList.size();
		if (availSize < 0) {
			return 0;
		}

		return  availSize;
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
		Intent openCameraIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		 // A timestamped JPEG in the public Pictures directory; the parent directories are created
		 // when the file does not exist yet.
		 File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + ".jpg");
			if (!imageStorageDir.exists()) {
				imageStorageDir.getParentFile().mkdirs();
	        }else if(imageStorageDir.exists()){
	        	 imageStorageDir.delete();
	        }
			path = imageStorageDir.getPath();
		 
		 openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
		 Uri.fromFile(imageStorageDir));

		startActivityForResult(openCameraIntent, TAKE_PICTURE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -1 is the value of Activity.RESULT_OK, so cancelled results are ignored for all three
		// request codes.
		if (resultCode == -1) {
			switch (requestCode) {
			case TAKE_PICTURE:
				// The camera photo is dropped when four images are already present or no path was
				// recorded.
				if (mDataList.size() < 4 && !TextUtils.isEmpty(path)) {
					ImageItem image = new ImageItem();
					image.sourcePath = path;
					mDataList.add(image);
				}
				mAdapter.notifyDataSetChanged();
				break;
			case 1:
				// A null list from the zoom screen leaves the current images unchanged.
				ArrayList<ImageItem> tmp = (ArrayList<ImageItem>) data.getSerializableExtra("image_list");
				if(tmp != null) {
					mDataList.clear();
					mDataList.addAll(tmp);
				}
				// For example, index 5 returned with 3 images is reset to 0.
				defaultPictureIndex = data.getIntExtra("default_picture_index", 0);
				if (defaultPictureIndex < mDataList.size()) {
					defaultPictureIndex = defaultPictureIndex;
				} else {
					defaultPictureIndex = 0;
				}
				mAdapter.setLimit(defaultPictureIndex);
				mAdapter.notifyDataSetChanged();
				break;
			case 2:
				ArrayList<ImageItem> tmp1 = (ArrayList<ImageItem>) data.getSerializableExtra("image_list");
				if(tmp1 != null) {
					// Gallery picks are appended; the picker was told how many more would fit
					// through can_add_image_size.
					mDataList.addAll(tmp1);
				}
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	private void notifyDataChanged() {
		mAdapter.notifyDataSetChanged();
	}

	private boolean checkData() {
		// The checks run in order, and only the first one that fails shows its toast.
		if(TextUtils.isEmpty(mTitle.getText().toString().trim())) {
			Toast.makeText(this, "需要输入描述", Toast.LENGTH_SHORT).show();
		} else if(mDataList.size() == 0) {
			Toast.makeText(this, "请选择至少一张照片", Toast.LENGTH_SHORT).show();
		} else if(mDataList.size() > 4){
			Toast.makeText(this, "最多选择四张照片", Toast.LENGTH_SHORT).show();
		} else {
			return true;
		}
		return false;
	}

	private void doSaveInOtherThread() {
		new Thread(){
			@Override
			public void run() {
				// Runs off the main thread, so picture copying and the card request do not block
				// the UI.
				ProfileData profile = app.profileData;
				CICommonIdentityData cci = iIdentityDoc.getOwnIdentity(PostAskActivity.this);

				// The card is built from the app's profile and the user's own identity record,
				// then given the trimmed description.
				CCQuestionCardData card = new CCQuestionCardData(profile, cci);
				card.setText(mTitle.getText().toString().trim());

				ArrayList<String> picSource = new ArrayList<String>();
				for(int i = 0; i < mDataList.size(); i++) {
					picSource.add(mDataList.get(i).sourcePath);
				}
				// saveCardPics turns the source paths into the path list stored on the card; its
				// callbacks do nothing.
				piclist = PhotoCache.getInstance().saveCardPics(PostAskActivity.this, picSource, new PhotoCache.PhotoCallback() {

					@Override
					public void onSuccess() {

					}

					@Override
					public void onFailure(String message) {

					}

					@Override
					public void onImageSavedSuccess(String source,
							String targetBigPath) {

					}
				});
				card.setPicturespath(piclist);
				// Coordinates are attached only when the app has a current location.
				if(MyApp.currentLocation != null) {
					card.setLati(MyApp.currentLocation.getLati());
					card.setLongi(MyApp.currentLocation.getLongi());
				}
				CardService cs = (CardService) ServiceFactory.create(CardService.class);
				cs.init(PostAskActivity.this);

				if(cs != null) {
					cs.refreshCard(card, new CallbackAdapter() {
						@Override
						public void onSuccess() {
							// Clears the draft and stops further saving before onSuccessPost
							// finishes the activity.
							removeTempFromPref();
							needSaveTemp = false;
							onSuccessPost();
							Message msg = new Message();
							msg.what = 1;
							// Sending through saveHandle lets the dialog be dismissed by the
							// handler rather than by this callback directly.
							saveHandle.sendMessage(msg);
						}

						@Override
						public void onFailure(String message) {
							Message msg = new Message();
							msg.what = 2;
							msg.obj = message;
							saveHandle.sendMessage(msg);
						}
					});
				}
			}
		}.start();
	}

	private void postData() {
		ProfileData profile = app.profileData;
		CICommonIdentityData cci = iIdentityDoc.getOwnIdentity(this);

		final CCQuestionCardData card = new CCQuestionCardData(profile, cci);
		card.setText(mTitle.getText().toString().trim());

		ArrayList<String> picSource = new ArrayList<String>();
		for(int i = 0; i < mDataList.size(); i++) {
			picSource.add(mDataList.get(i).sourcePath);
		}
		piclist = PhotoCache.getInstance().saveCardPics(PostAskActivity.this,picSource, new PhotoCache.PhotoCallback() {


			@Override
			public void onSuccess() {

			}

			@Override
			public void onFailure(String message) {

			}

			@Override
			public void onImageSavedSuccess(String source,
					String targetBigPath) {
				
			}
		});
		card.setPicturespath(piclist);
		CardService cs = (CardService) ServiceFactory.create(CardService.class);
		cs.init(this);

		if(cs != null) {
			cs.refreshCard(card, new CallbackAdapter() {
				@Override
				public void onSuccess() {
					if(progressDialog != null) {
						progressDialog.cancel();
					}
					removeTempFromPref();
					needSaveTemp = false;
					onSuccessPost();
				}

				@Override
				public void onFailure(String message) {
					if(progressDialog != null) {
						progressDialog.cancel();
					}
				}
			});
		}
	}

	private void onSuccessPost() {
		HashMap<String, String> mapAdd = new HashMap<String, String>();
		// The analytics event carries only an MD5 hash of the user id, not the id itself.
		mapAdd.put("useridmd5", Md5Util.md5(app.profileData.getUser_id()));
		MobclickAgent.onEvent(PostAskActivity.this, "post_ask", mapAdd);
		finish();
	}

	/**
	 * Full-screen popup that opens from the bottom with choices for camera, gallery or cancel. It
	 * is built and shown from the constructor.
	 */
	public class PopupWindows extends PopupWindow {
		public PopupWindows(Context mContext, View parent) {
			View view = View.inflate(mContext, R.layout.item_popupwindow, null);
			setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
			// Dims the activity window while the popup is open; the dismiss listener sets alpha
			// back to 1.
			lp.alpha = 0.4f;
			getWindow().setAttributes(lp);
			view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_ins));

			LinearLayout ll_popup = (LinearLayout) view
					.findViewById(R.id.ll_popup);
			RelativeLayout rl_popup = (RelativeLayout) view
					.findViewById(R.id.rl_popup);
			rl_popup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the popup's outer layout closes it.
					dismiss();
				}
			});

			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_in_2));

			setWidth(LayoutParams.FILL_PARENT);
			setHeight(LayoutParams.FILL_PARENT);
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			// The popup is anchored to the grid but placed at the bottom of the window.
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			update();

			TextView item_popupwindows_camera = (TextView) view
					.findViewById(R.id.item_popupwindows_camera);
			TextView item_popupwindows_Photo = (TextView) view
					.findViewById(R.id.item_popupwindows_Photo);
			Button item_popupwindows_cancel = (Button) view
					.findViewById(R.id.item_popupwindows_cancel);
			item_popupwindows_camera.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// takePhoto records the target path before the camera opens; the popup closes
					// right after.
					takePhoto();
					dismiss();
				}
			});
			item_popupwindows_Photo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 Intent intent = new Intent(PostAskActivity.this, ImageBucketChooseActivity.class);
					 // Caps how many images the gallery picker may return, so the total stays at
					 // four or fewer.
					 intent.putExtra("can_add_image_size", getAvailableSize());
					 startActivityForResult(intent, 2);
					dismiss();
				}
			});
			item_popupwindows_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();

				}
			});

			setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					// Restores full window opacity whichever way the popup is closed.
					WindowManager.LayoutParams lp = getWindow().getAttributes();
					lp.alpha = 1f;
					getWindow().setAttributes(lp);
				}
			});
		}
	}
}
