/*
 * Builds a post from a text description and up to four pictures, then publishes it through a card
 * service on a background thread. The user adds pictures from the camera or an album chooser,
 * opens them in a zoom screen, and deletes them by long press. A draft of the title and picture
 * list is stored as JSON in shared preferences on every pause and reloaded in onCreate. The draft
 * is removed when a post succeeds or the user clears it. onCreate runs findId, initData, initView
 * and setUpData in that order: views must exist before listeners are attached, and the draft title
 * must be loaded before setUpData copies it into the edit text. Child screens report back through
 * onActivityResult with request codes 0, 1 or 2, and the background publish reaches the UI thread
 * through a Handler.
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
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bellebex.custom.LinearLayoutThatDetectsSoftKeyboard;
import com.bellebex.main.R;
import com.bellebex.main.action.CardDocumentStore;
import com.bellebex.main.base.BaseActivity;
import com.bellebex.main.card.impl.CardService;
import com.bellebex.main.d.identity.IdentityDoc;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.dataobject.CCMessageCardData;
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

/**
 * 发布晒一睹
 */
public class PostMessageActivity extends BaseActivity {
	private static final String TAG = "PostMessageActivity";
    private PublishAdapter mAdapter;
	/**
	 * Request code for the camera; takePhoto starts the capture with the same value 0, so its
	 * result lands in the TAKE_PICTURE case.
	 */
	private static final int TAKE_PICTURE = 0x000000;
	/**
	 * The grid adapter is built over this list, and each method that changes it then calls
	 * notifyDataSetChanged so the grid shows the current pictures.
	 */
	private ArrayList<ImageItem> mDataList = new ArrayList<ImageItem>();
    /**
     * Holds SOCIAL or BUSINESS, depending on which radio button was last checked; it stays null
     * until the user checks one.
     */
    private CICommonIdentityData.IDENTITY_TYPE Cardtype;
    private EditText mTitle;
    private GridView mGridview;
    private RadioGroup mRadiogroup;
    private RadioButton mRadio1, mRadio2;
    private Button mSubmit,btnClearTmp;
    private TextView mQueding;
    /**
     * Draft title loaded by getTempFromPref; setUpData copies it into mTitle only when it is
     * non-empty.
     */
    private String title;
	private CardDocumentStore doc = new CardDocumentStore();
	private ArrayList<String> piclist;
    /**
     * Picture index returned by the zoom screen; onActivityResult resets it to 0 when it is
     * outside the list, then passes it to the adapter's setLimit.
     */
    private int defaultPictureIndex;
    private MyApp app;
    private IdentityDoc iIdentityDoc;

    /**
     * TMP_NAME is the preference key that holds the whole draft JSON; TMP_TITLE and TMP_IMAGE are
     * the keys inside that JSON.
     */
    private final String TMP_NAME = "TMP_MESSAGE";
    private final String TMP_TITLE = "title";
    private final String TMP_IMAGE = "image";
    /**
     * Cleared after a successful publish, so the onPause triggered by finish does not write the
     * posted content back as a new draft.
     */
    private boolean needSaveTemp =true;
    /**
     * True when the activity is recreated from saved state; initData then skips the pictures
     * passed in the intent.
     */
    private boolean restoredState = false;

    private LinearLayoutThatDetectsSoftKeyboard rootView;
    /**
     * Kept current by the root layout's keyboard listener, so the grid click handler knows whether
     * the keyboard must be hidden.
     */
    private boolean isInputMethodShow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_sun_fragment);
		// Must be set before initData runs, because initData reads it.
		restoredState = savedInstanceState != null;

        app = (MyApp)this.getApplication();

		findId();
		initData();
		initView();
		setUpData();

        // The identity service is needed only when publishing, to load the user's own identity for
        // the card.
        iIdentityDoc = ServiceFactory.create(IdentityDoc.class);
        iIdentityDoc.initDatabases(this);
	}

	private void setUpData() {
		if (!TextUtils.isEmpty(title)) {
			mTitle.setText(title);
		}
	}

	private void findId() {
		mTitle = (EditText) findViewById(R.id.post_sun_title);
		mGridview = (GridView) findViewById(R.id.post_sun_gridView);
		mRadiogroup = (RadioGroup) findViewById(R.id.post_sun_radioGroup);
		mRadio1 = (RadioButton) findViewById(R.id.post_sun_radio1);
		mRadio2 = (RadioButton) findViewById(R.id.post_sun_radio2);
		mSubmit = (Button) findViewById(R.id.post_sun_submit);
		mQueding = (TextView) findViewById(R.id.table_layout_publish);
		btnClearTmp = (Button) findViewById(R.id.btn_clear_tmp);
		rootView = (LinearLayoutThatDetectsSoftKeyboard)findViewById(R.id.rootView);
	}

	private void initView() {
        rootView.setListener(new LinearLayoutThatDetectsSoftKeyboard.SoftKeyboardListener() {
            @Override
            public void onSoftKeyboardShown(boolean isShowing) {
                isInputMethodShow = isShowing;
            }
        });

		// A transparent selector, so tapped grid cells show no highlight.
		mGridview.setSelector(new ColorDrawable(0));
        mAdapter = new PublishAdapter(this, mDataList);
        mGridview.setAdapter(mAdapter);

		mQueding.setText("发布");
		mRadiogroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group,
												 int checkedId) {
						// Maps the checked radio id to a card type; any other id leaves Cardtype
						// unchanged.
						switch (checkedId) {
						case R.id.post_sun_radio1:
							Cardtype = CICommonIdentityData.IDENTITY_TYPE.SOCIAL;
							break;
						case R.id.post_sun_radio2:
							Cardtype = CICommonIdentityData.IDENTITY_TYPE.BUSINESS;
							break;
						}

					}
				});

		mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Position equal to the picture count is the cell one past the last picture, which
				// opens the picture source popup; any other position opens the zoom screen at that
				// picture.
				if (position == getDataSize()) {
                    // toggleSoftInput toggles the keyboard, so it is called only while the
                    // keyboard is known to be showing; otherwise it would open the keyboard under
                    // the popup.
                    if(isInputMethodShow){
                        InputMethodManager imManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    new PopupWindows(PostMessageActivity.this, mGridview);
				} else {
					Intent intent = new Intent(PostMessageActivity.this,
							ImageZoomActivity.class);
                    intent.putExtra("image_list",mDataList);
					intent.putExtra("current_img_position", position);
                    // Request code 1; onActivityResult replaces the whole list with the one the
                    // zoom screen returns.
                    startActivityForResult(intent,1);
				}
			}
		});

        mGridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           final int position, long id) {
                // The cell after the last picture has nothing to delete; returning false lets the
                // long press pass on unhandled.
                if (position==mDataList.size()) {
                    return false;
                }
                new AlertDialog.Builder(PostMessageActivity.this)
                        .setTitle("确认删除")
                        .setNegativeButton("取消", null)
                        .setNeutralButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int which) {
                                // The position is captured as final when the dialog opens and used
                                // only if the user confirms.
                                deleteImage(position);
                            }
                        }).create().show();
                return true;
            }
        });

        btnClearTmp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears both the stored draft and the visible input, so the cleared content does
                // not come back the next time the screen opens.
                removeTempFromPref();
                removeAllInput();
            }
        });

		findViewById(R.id.table_layout_publish).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
                        // checkData shows its own toast when input is missing, so nothing else
                        // happens in that case.
                        if(PostMessageActivity.this.checkData()){
                            progressDialog = ProgressDialog.show(PostMessageActivity.this,"请稍等", "发布中...");
                            progressDialog.show();
                            // Picture saving and publishing run off the UI thread; saveHandle
                            // dismisses the progress dialog when the card service reports back.
                            doSaveInOtherThread();
                        }
					}
				});
		findViewById(R.id.table_layout_cancel).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
		((TextView) findViewById(R.id.table_layout_title)).setText("晒");
	}

    private void deleteImage(int position) {
        // The position always names an existing picture, because the long-click handler rejects
        // the position one past the end.
        mDataList.remove(position);
        mAdapter.notifyDataSetChanged();
    }

    private void removeAllInput(){
        mTitle.setText("");
        if( mAdapter != null){
            mAdapter.clearItems();
        }
    }

    private void saveTempToPref(){
        if(needSaveTemp){
            SharedPreferences appSharedPrefs = getSharedPreferences("myApp", MODE_PRIVATE);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(TMP_TITLE, mTitle.getText().toString());
            // fastjson writes the ImageItem list as a JSON array; getTempFromPref reads each
            // element back into an ImageItem.
            jsonObject.put(TMP_IMAGE, mDataList);
            String json = jsonObject.toString();
            // commit writes synchronously, so the draft is stored before onPause returns.
            appSharedPrefs.edit().putString(TMP_NAME, json).commit();
        }
    }

    private void getTempFromPref(){
        SharedPreferences appSharedPrefs = getSharedPreferences("myApp", MODE_PRIVATE);
        String json =appSharedPrefs.getString(TMP_NAME, null);
        // A missing or empty value means no draft exists, and the list and title are left as they
        // are.
        if(!TextUtils.isEmpty(json)){
            JSONObject jsonObject = JSONObject.parseObject(json);
            String title = jsonObject.getString(TMP_TITLE);
            JSONArray imageList = jsonObject.getJSONArray(TMP_IMAGE);
            if(imageList != null){
                for(int i = 0;i<imageList.size();i++){
                    // Each array element is re-parsed from its string form into an ImageItem and
                    // appended to whatever is already in mDataList.
                    ImageItem item = JSONObject.parseObject(imageList.getString(i),ImageItem.class);
                    mDataList.add(item);
                }
            }
            if(!TextUtils.isEmpty(title)){
                this.title = title;
            }
        }
    }


    private void removeTempFromPref(){
        SharedPreferences appSharedPrefs = getSharedPreferences("myApp", MODE_PRIVATE);
        appSharedPrefs.edit().remove(TMP_NAME).commit();
    }

    private void initData() {
        // Draft pictures are loaded first and intent pictures are appended after them. For
        // example, a draft with 2 pictures plus an intent with 3 gives 5, which checkData rejects
        // at publish time.
        getTempFromPref();
        List tempList = (List)(getIntent().getSerializableExtra("image_list"));
        if(tempList != null && !restoredState){
            mDataList.addAll(tempList);
        }
	}

    private int getDataSize(){
        // Treats a null list as empty.
        return mDataList==null?0:mDataList.size();
    }

    // at most 4 pictures per post
    private int getAvailableSize(){
        // For example, 3 pictures leave room for 1; 5 pictures give -1, which is clamped to 0 so
        // the chooser is never told a negative count.
        int available = 4-mDataList.size();
        return available<0?0:available;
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

    public class PopupWindows extends PopupWindow
    {
        public PopupWindows(Context mContext, View parent)
        {
            View view = View.inflate(mContext, R.layout.item_popupwindow, null);
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Makes the activity window 40 percent opaque while the popup is open; the dismiss
            // listener restores full opacity.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = 0.4f;
            getWindow().setAttributes(lp);
            view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_ins));
            LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
            RelativeLayout rl_popup = (RelativeLayout) view.findViewById(R.id.rl_popup);
            rl_popup.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dismiss();
                }
            });
            ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_in_2));

            // The popup fills the screen so that rl_popup covers everything outside the buttons,
            // and a tap there dismisses it.
            setWidth(WindowManager.LayoutParams.FILL_PARENT);
            setHeight(WindowManager.LayoutParams.FILL_PARENT);
            setFocusable(true);
            setOutsideTouchable(true);
            setContentView(view);
            // The popup shows itself from the constructor, so callers only need to create it.
            showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            update();

            Button btn_camera = (Button) view.findViewById(R.id.item_popupwindows_camera);
            Button btn_photo = (Button) view.findViewById(R.id.item_popupwindows_Photo);
            Button btn_cancel = (Button) view.findViewById(R.id.item_popupwindows_cancel);
            btn_camera.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    takePhoto();
                    dismiss();
                }
            });
            btn_photo.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent(PostMessageActivity.this, ImageBucketChooseActivity.class);
                    // Tells the chooser how many more pictures fit under the limit of four.
                    intent.putExtra("can_add_image_size",
                            PostMessageActivity.this.getAvailableSize());
                    // Request code 2; onActivityResult appends the returned pictures to the
                    // current list.
                    startActivityForResult(intent, 2);
                    dismiss();
                }
            });
            btn_cancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dismiss();
                }
            });
            setOnDismissListener(new OnDismissListener()
            {
                @Override
                public void onDismiss()
                {
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.alpha = 1f;
                    getWindow().setAttributes(lp);
                }
            });
        }
    }

    /**
     * Path of the file the camera was asked to write; the TAKE_PICTURE result reads it to add the
     * photo.
     */
    String path = "";

    public void takePhoto(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file is named after the current time in milliseconds and placed in the shared public
        // pictures directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + ".jpg");
        // Creates the directory when the file is new, so the camera can write there; a file
        // already at that name is deleted first.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
        }else if(file.exists()){
            file.delete();
        }
        path = file.getPath();
        Uri imageUri = Uri.fromFile(file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Cancelled or failed results are ignored for every request code.
        if(resultCode==RESULT_OK){
            switch (requestCode){
                case TAKE_PICTURE:
                    // The photo is added only while fewer than four pictures are present and a
                    // path was recorded; otherwise the grid is refreshed with no change.
                    if (mDataList.size() < 4 && !TextUtils.isEmpty(path)){
                        ImageItem takePhoto = new ImageItem();
                        takePhoto.sourcePath = path;
                        mDataList.add(takePhoto);
                    }
                    mAdapter.notifyDataSetChanged();
                    break;
                case 1:
                    // The zoom screen returns the full, possibly edited list, which replaces the
                    // current one instead of being appended.
                    ArrayList<ImageItem> tempList  = (ArrayList<ImageItem>)data.getSerializableExtra("image_list");
                    if(tempList != null){
                        mDataList.clear();
                        mDataList.addAll(tempList);
                    }
                    int index = data.getIntExtra("default_picture_index",0);
                    // For example, index 3 with 2 pictures resets to 0, while index 1 with 2
                    // pictures is kept.
                    if(index<mDataList.size()){
                        defaultPictureIndex = index;
                    }else{
                        defaultPictureIndex = 0;
                    }
                    mAdapter.setLimit(defaultPictureIndex);
                    mAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    ArrayList<ImageItem> tempList2  = (ArrayList<ImageItem>)data.getSerializableExtra("image_list");
                    if (tempList2 != null) {
                        // No count check is made here; checkData enforces the limit of four at
                        // publish time.
                        mDataList.addAll(tempList2);
                    }
                    mAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    private void notifyDataChanged(){
        mAdapter.notifyDataSetChanged();
    }

    private boolean checkData(){
        boolean isReady = false;
        // Trimmed, so a description of only whitespace counts as empty.
        String text = mTitle.getText().toString().trim();
        // Checks run in order (description, at least one picture, at most four), and only the
        // first failing check shows its toast.
        if(TextUtils.isEmpty(text)){
            Toast.makeText(this,"需要输入描述",Toast.LENGTH_SHORT).show();
        }else if(mDataList.size()==0){
            Toast.makeText(this,"请选择至少一张照片",Toast.LENGTH_SHORT).show();
        }else if (mDataList.size() > 4){
            Toast.makeText(this,"最多选择四张照片",Toast.LENGTH_SHORT).show();
        }else{
            isReady = true;
        }

        return isReady;
    }

    @Override
    public void onPause(){
        // The draft is saved before super.onPause, each time the screen leaves the foreground.
        saveTempToPref();
        super.onPause();
    }

    private void doSaveInOtherThread(){
        new Thread(){
            @Override
            public void run() {
                // Runs on the worker thread and reads mTitle and mDataList from there to build the
                // card.
                ProfileData user = app.profileData;
                CICommonIdentityData dictData = iIdentityDoc.getOwnIdentity(PostMessageActivity.this);
                CCMessageCardData data = new CCMessageCardData(user,dictData);
                data.setText(mTitle.getText().toString().trim());
                ArrayList<String> mlist = new ArrayList<String>();
                for(int i = 0;i<mDataList.size();i++){
                    // Only each picture's source path is passed on to the photo cache.
                    mlist.add(mDataList.get(i).sourcePath);
                }
                // The returned list becomes the card's picture paths; the callbacks take no
                // action.
                piclist = PhotoCache.getInstance().saveCardPics(PostMessageActivity.this, mlist,
                        new PhotoCache.PhotoCallback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onFailure(String error) {

                            }

                            @Override
                            public void onImageSavedSuccess(String sourcePath, String savePath) {

                            }
                        });
                data.setPicturespath(piclist);

                // Coordinates are set only when the app has a current location; otherwise the card
                // is sent without them.
                if(MyApp.currentLocation != null){
                    data.setLati(MyApp.currentLocation.getLati());
                    data.setLongi(MyApp.currentLocation.getLongi());
                }

                CardService cardService = ServiceFactory.create(CardService.class);
                cardService.init(PostMessageActivity.this);
                if(cardService != null){
                    cardService.refreshCard(data,new CallbackAdapter(){
                        @Override
                        public void onSuccess() {
                            // The draft is removed and needSaveTemp cleared before onSuccessPost
                            // calls finish, so the pause that follows writes nothing.
                            removeTempFromPref();
                            needSaveTemp = false;
                            onSuccessPost();
                            Message msg = new Message();
                            msg.what = 1;
                            // what 1 tells the UI-thread handler to close the progress dialog.
                            saveHandle.sendMessage(msg);
                        }

                        @Override
                        public void onFailure(String error) {
                            Message msg = new Message();
                            msg.what = 2;
                            // The error text goes to the handler, which shows it in a toast or
                            // shows a default message when it is empty.
                            msg.obj = error;
                            saveHandle.sendMessage(msg);
                        }
                    });
                }
            }
        }.start();

    }

    private ProgressDialog progressDialog = null;
    // 1: post succeeded, 2: post failed
    Handler saveHandle = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    // progressDialog is assigned before the worker thread starts, so it is already
                    // set when a message arrives.
                    progressDialog.dismiss();
                    break;
                case 2:
                    progressDialog.dismiss();
                    Toast.makeText(PostMessageActivity.this, TextUtils.isEmpty((String) msg.obj) ? "发布失败" : (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

	private void postData(){

        ProfileData user = app.profileData;
        CICommonIdentityData dictData = iIdentityDoc.getOwnIdentity(this);
        CCMessageCardData data = new CCMessageCardData(user,dictData);
        data.setText(mTitle.getText().toString().trim());
        ArrayList<String> mlist = new ArrayList<String>();
        for(int i = 0;i<mDataList.size();i++){
            mlist.add(mDataList.get(i).sourcePath);
        }
        piclist = PhotoCache.getInstance().saveCardPics(this, mlist,
                new PhotoCache.PhotoCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailure(String error) {

                    }

                    @Override
                    public void onImageSavedSuccess(String sourcePath, String savePath) {

                    }
                });
        data.setPicturespath(piclist);


        CardService cardService = ServiceFactory.create(CardService.class);
        cardService.init(this);
        if(cardService != null){
            cardService.refreshCard(data,new CallbackAdapter(){
                @Override
                public void onSuccess() {
                    if(progressDialog != null){
                        progressDialog.cancel();
                    }
                    removeTempFromPref();
                    needSaveTemp = false;
                    onSuccessPost();
                }

                @Override
                public void onFailure(String error) {
                    if(progressDialog != null){
                        progressDialog.cancel();
                    }
                }
            });
        }
	}

    /**
     * The user id is MD5-hashed before it is sent as the analytics event attribute, and then the
     * screen closes.
     */
    private void onSuccessPost(){
        HashMap<String,String> map = new HashMap<String, String>();
        map.put("useridmd5", Md5Util.md5(app.profileData.getUser_id()));
        MobclickAgent.onEvent(this,"post_shai",map);
        this.finish();
    }
}
