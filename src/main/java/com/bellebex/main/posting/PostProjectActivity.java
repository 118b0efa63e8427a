/*
 * Composes a project post from six text fields and up to four photos, then sends it through a card
 * service. On creation a saved draft is read from shared preferences (one JSON string under one
 * key) along with any images passed in the intent. The fields are filled from the draft, and the
 * grid adapter shows mDataList; onPause writes the draft back unless a successful post has cleared
 * needSaveTemp. Photos come from the camera, a gallery picker (request 2) or the zoom screen
 * (request 1), and onActivityResult merges each result into mDataList. Publishing validates the
 * input, shows a progress dialog, builds the card on a worker thread and lets saveHandle close the
 * dialog on the main thread.
 */
package com.bellebex.main.posting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.ViewGroup;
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
import com.bellebex.main.dataobject.CCProjectCardData;
import com.bellebex.main.picture.PhotoCache;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.service.callback.CallbackAdapter;
import com.bellebex.main.card.impl.CardService;
import com.bellebex.main.d.identity.IdentityDoc;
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
import java.util.HashMap;
import java.util.List;

/**
 * Function : 新建项目
 */
public class PostProjectActivity extends BaseActivity
{
    private final static String TAG = "PostProjectActivity";
    
    private MyApp app;
    private EditText mTitle;
    private EditText mHangye;
    private EditText mMessage;
    private EditText mTeam;
    private EditText mAddress;
    private EditText mPrice;
    private GridView mGridview;
    private RadioGroup mRadiogroup;
    private RadioButton mRadio1,mRadio2;
    private Button mSubmit;
    private Button btnClearTmp;
    /**
     * Set by the soft keyboard listener and read when the add cell is tapped, so the keyboard can
     * be hidden before the photo popup opens.
     */
    private boolean isInputMethodShow;
    private LinearLayoutThatDetectsSoftKeyboard rootView;
    private IdentityDoc iIdentityDoc;
    private PublishAdapter mAdapter;
    /**
     * The image list shared with the grid: it is passed to PublishAdapter, and every change here
     * is followed by notifyDataSetChanged so the grid redraws.
     */
    private List<ImageItem> mDataList = new ArrayList<ImageItem>();
    private CardDocumentStore doc= new CardDocumentStore();
    
    /**
     * Preference key holding the whole draft as one JSON string; the TMP_ constants below are the
     * field names inside that JSON.
     */
    private final String TMP_NAME = "TMP_PROJECT";
    private final String TMP_TITLE = "title";
    private final String TMP_HANGYE = "hangye";
    private final String TMP_MESSAGE = "message";
    private final String TMP_TEAM = "team";
    private final String TMP_ADDRESS = "address";
    private final String TMP_PRICE = "price";
    private final String TMP_IMAGE = "image";
    
    /**
     * Draft values loaded by getTempFromPref and copied into the fields by setUpData; they stay
     * null when there is no draft or a key is missing from it.
     */
    private String title;
    private String hangye;
    private String message;
    private String team;
    private String address;
    private String price;
    /**
     * Cleared after a successful post so the onPause that runs while finishing does not write back
     * the draft that was just removed.
     */
    private boolean needSaveTemp = true;
    /**
     * True when the activity is rebuilt from saved state; initData then skips the intent images,
     * because the draft saved on pause already holds them.
     */
    private boolean isRecreated = false;

    /**
     * Null until the publish button passes validation; saveHandle dismisses it when the post
     * finishes.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Paths returned by PhotoCache.saveCardPics, which become the card's picture list.
     */
    private ArrayList<String> piclist;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Order matters here: findId must run before initData, because getTempFromPref hides
        // btnClearTmp when there is no draft, and setUpData needs both the views and the draft
        // values. The identity service is only read later, at publish time.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_project_fragment);
        app = (MyApp) getApplication();
        isRecreated = savedInstanceState != null;
        findId();
        initData();
        initView();
        setUpData();
        iIdentityDoc = (IdentityDoc) ServiceFactory.create(IdentityDoc.class);
        iIdentityDoc.initDatabases(this);
    }
    
    /**
     * Only non-empty draft values are written, so a field with no saved text keeps whatever the
     * layout gives it.
     */
    private void setUpData()
    {
        if(!TextUtils.isEmpty(title))
        {
            mTitle.setText(title);
        }
        if(!TextUtils.isEmpty(hangye))
        {
            mHangye.setText(hangye);
        }
        if(!TextUtils.isEmpty(message))
        {
            mMessage.setText(message);
        }
        if(!TextUtils.isEmpty(team))
        {
            mTeam.setText(team);
        }
        if(!TextUtils.isEmpty(address))
        {
            mAddress.setText(address);
        }
        if(!TextUtils.isEmpty(price))
        {
            mPrice.setText(price);
        }
    }

    private void findId()
    {
        mTitle = (EditText) findViewById(R.id.post_project_name);
        mHangye = (EditText) findViewById(R.id.post_project_hangye);
        mMessage = (EditText) findViewById(R.id.post_project_message);
        mTeam = (EditText) findViewById(R.id.post_project_team);
        mAddress =  (EditText) findViewById(R.id.post_project_address);
        mPrice = (EditText) findViewById(R.id.post_project_price);
        mGridview = (GridView) findViewById(R.id.post_project_gridview);
        mRadiogroup = (RadioGroup) findViewById(R.id.post_sun_radioGroup);
        mRadio1 = (RadioButton) findViewById(R.id.post_sun_radio1);
        mRadio1 = (RadioButton) findViewById(R.id.post_sun_radio2);
        mSubmit = (Button) findViewById(R.id.post_project_submit);
        btnClearTmp = (Button) findViewById(R.id.btn_clear_tmp);
        rootView = (LinearLayoutThatDetectsSoftKeyboard)findViewById(R.id.rootView);
    }

    /**
     * Wires the keyboard listener, the photo grid's tap and long-press handlers, the clear-draft
     * button and the title bar's publish and cancel actions.
     */
    private void initView()
    {
        //软键盘弹起
        rootView
                .setListener(new LinearLayoutThatDetectsSoftKeyboard.SoftKeyboardListener()
                {

                    @Override
                    public void onSoftKeyboardShown(boolean isShowing)
                    {
                        isInputMethodShow = isShowing;
                    }

                });

        mGridview.setSelector(new ColorDrawable(000000));
        mAdapter = new PublishAdapter(this, mDataList);
        mGridview.setAdapter(mAdapter);
        mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
            {
                // A position equal to the image count lies past the last image and is treated as
                // the add cell; for example, with 2 images, position 2 opens the popup.
                if (arg2 == getDataSize())
                {
                    if (isInputMethodShow)
                    {
                        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        // HIDE_NOT_ALWAYS toggles the keyboard closed here, because this branch
                        // only runs when the listener reported it shown.
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    new PopupWindows(PostProjectActivity.this, mGridview);

                }
                else
                {
                    // Any other cell opens the zoom screen with the full list and the tapped
                    // index; its result (request 1) replaces the list in onActivityResult.
                    Intent intent = new Intent(PostProjectActivity.this, ImageZoomActivity.class);
                    intent.putExtra("view", "ask");
                    intent.putExtra("image_list", (Serializable) mDataList);
                    intent.putExtra("current_img_position", arg2);
                    startActivityForResult(intent, 1);
                }
            }
        });

        mGridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int arg2, long arg3)
            {
                // Long-pressing the add cell returns false, so no delete dialog appears and the
                // event is not consumed.
                if (arg2 == mDataList.size())
                {
                    return false;
                }
                new AlertDialog.Builder(PostProjectActivity.this).setTitle("确认删除")
                        .setNegativeButton("取消", null).setNeutralButton("确定", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1)
                            {
                                // arg2 is final, so the index captured at long-press time is the
                                // one removed if the user confirms.
                                deleteImage(arg2);
                            }
                        }).create().show();
                return true;
            }
        });

        btnClearTmp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Removes the stored draft and empties the form, but needSaveTemp stays true, so
                // the next onPause stores the emptied form as the new draft.
                removeTempFromPref();
                removeAllInput();
            }
        });

        findViewById(R.id.table_layout_publish).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Nothing is sent unless every check passes; checkData shows its own toast on the
                // first failure.
                if(checkData())
                {  
                    // The last argument makes the dialog indeterminate, since the upload reports
                    // no progress.
                    progressDialog = ProgressDialog.show(PostProjectActivity.this, "请稍等", "发布中...", true);
                    progressDialog.show();
                    doSaveInOtherThread();
                }
            }
        });

        findViewById(R.id.table_layout_cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        ((TextView)findViewById(R.id.table_layout_title)).setText("项目");
        ((TextView)findViewById(R.id.table_layout_publish)).setText("发布");
    }

    /**
     * The position comes from the grid, where indexes below the image count map one-to-one onto
     * mDataList.
     */
    private void deleteImage(int positon)
    {
        mDataList.remove(positon);
        mAdapter.notifyDataSetChanged();
    }

    private void removeAllInput()
    {
        mTitle.setText("");
        mHangye.setText("");
        mMessage.setText("");
        mTeam.setText("");
        mAddress.setText("");
        mPrice.setText("");
        mAdapter.clearItems();
    }

    @Override
    public void onPause()
    {
        saveTempToPref();
        super.onPause();
    }

    /**
     * Runs on every pause while needSaveTemp is true, including when the user cancels. The result
     * is one JSON object such as {"title":"...","price":"...","image":[...]}, with the images
     * serialized by fastjson from ImageItem. commit writes synchronously, so the draft is stored
     * before the activity goes further.
     */
    private void saveTempToPref()
    {
        if(needSaveTemp)
        {
            SharedPreferences sp = getSharedPreferences("myApp", Context.MODE_PRIVATE);
            JSONObject json = new JSONObject();
            json.put(TMP_TITLE,mTitle.getText().toString());
            json.put(TMP_HANGYE,mHangye.getText().toString());
            json.put(TMP_MESSAGE, mMessage.getText().toString());
            json.put(TMP_ADDRESS, mAddress.getText().toString());
            json.put(TMP_TEAM, mTeam.getText().toString());
            json.put(TMP_PRICE, mPrice.getText().toString());
            json.put(TMP_IMAGE,mDataList);

            sp.edit().putString(TMP_NAME,json.toString()).commit();
        }
    }
    
    /**
     * A missing key returns null, which TextUtils.isEmpty treats as empty, so the clear button is
     * hidden when there is no draft. Missing JSON fields come back as null and are skipped by
     * setUpData.
     */
    private void getTempFromPref()
    {
        SharedPreferences sp = getSharedPreferences("myApp", Context.MODE_PRIVATE);
        String value = sp.getString(TMP_NAME,null);
        if(!TextUtils.isEmpty(value))
        {
            JSONObject json = JSONObject.parseObject(value);
            title = json.getString(TMP_TITLE);
            hangye = json.getString(TMP_HANGYE);
            message = json.getString(TMP_MESSAGE);
            address = json.getString(TMP_ADDRESS);
            team = json.getString(TMP_TEAM);
            price = json.getString(TMP_PRICE);
            JSONArray array = json.getJSONArray(TMP_IMAGE);
            if(array != null)
            {
                for(int i=0;i<array.size();i++)
                {
                    // Each array element is turned back into a JSON string and parsed into a new
                    // ImageItem, so the restored list holds fresh objects.
                    mDataList.add(JSONObject.parseObject(array.getString(i),ImageItem.class));
                }
            }
        }
        else
        {
            btnClearTmp.setVisibility(View.GONE);
        }
    }

    private void removeTempFromPref()
    {
        SharedPreferences sp = getSharedPreferences("myApp", Context.MODE_PRIVATE);
        sp.edit().remove(TMP_NAME).commit();
    }

    /**
     * Draft images come first and intent images are appended. For example, a draft with 2 images
     * plus 1 in the intent gives 3 on a fresh start; that list of 3 is saved on pause, and on
     * recreation the draft alone restores 3 without adding the intent image again.
     */
    private void initData()
    {
        getTempFromPref();
        List<ImageItem> mlist = (List<ImageItem>) getIntent().getSerializableExtra("image_list");
        if(mlist!=null && !isRecreated)
            mDataList.addAll(mlist);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Redraws the grid so any list change made while the activity was in the background, such
        // as one from onActivityResult, is shown.
        notifyDataChanged();
    }

    private int getDataSize()
    {
        // Also the index of the add cell in the grid's tap handler.
        return mDataList == null ? 0 : mDataList.size();
    }

    /**
     * Free photo slots out of four, floored at zero: 3 images give 1, and 5 give 0. The count is
     * passed to the gallery picker as can_add_image_size.
     */
    private int getAvailableSize()
    {
        int availSize = 4 - mDataList.size();
        if (availSize < 0)
        {
            availSize = 0;
        }  
        return availSize;
    }
    
    public String getString(String aa)
    {
        String bb=null;
        if(aa==null)
            bb="";
        else
        {
            for(int i=aa.length()-1;i>0;i--)
            {
                aa.charAt(i);
            }
        }
            
        return bb;
    }

    /**
     * Index returned by the zoom screen, clamped to the list size in onActivityResult and handed
     * to the adapter through setLimit.
     */
    private int defaultPictureIndex;


    /**
     * Request code 0 for the camera, kept apart from 1 (zoom screen) and 2 (gallery picker) in
     * onActivityResult.
     */
    private static final int TAKE_PICTURE = 0x000000;
    /**
     * Where the camera is told to write the photo; onActivityResult reads this field instead of
     * the result intent.
     */
    private String path = "";

    /**
     * Names the file after the current time in milliseconds inside the public Pictures directory
     * and passes its Uri as EXTRA_OUTPUT, so the camera writes the full image to that path. The
     * parent directories are created when the file is new; an existing file of that name is
     * deleted first.
     */
    public void takePhoto()
    {
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), String.valueOf(System.currentTimeMillis()) + ".jpg");
        if (!file.exists())
        {
            file.getParentFile().mkdirs();
        }
        else
        {
            if (file.exists())
            {
                file.delete();
            }
        }
        path = file.getPath();
        Uri imageUri = Uri.fromFile(file);
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(openCameraIntent, TAKE_PICTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // -1 is Activity.RESULT_OK, so a cancelled or failed result from any of the three screens
        // leaves the list unchanged.
        if(resultCode==-1){
        	
        switch (requestCode)
        {
            case TAKE_PICTURE:
                // The camera adds a photo only below four images; at 4 the new photo is dropped,
                // but the grid is still refreshed.
                if (mDataList.size() < 4 && resultCode == -1 && !TextUtils.isEmpty(path))
                {
                    ImageItem takePhoto = new ImageItem();
                    takePhoto.sourcePath = path;
                    mDataList.add(takePhoto);
                }
                mAdapter.notifyDataSetChanged();
                break;
            case 1:
                // The zoom screen returns the possibly edited list, which replaces the current one
                // entirely; a null extra keeps the current list.
                ArrayList<ImageItem> mlist = (ArrayList<ImageItem>) data.getSerializableExtra("image_list");
                if (mlist != null)
                {
                    mDataList.clear();
                    mDataList.addAll(mlist);
                }
                // An out-of-range default falls back to 0: with 3 images, a returned 5 becomes 0
                // and a returned 2 is kept.
                int settingDefautIndex = data.getIntExtra("default_picture_index", 0);
                if (settingDefautIndex < mDataList.size())
                    defaultPictureIndex = settingDefautIndex;
                else
                    defaultPictureIndex = 0;

                mAdapter.setLimit(defaultPictureIndex);

                mAdapter.notifyDataSetChanged();
                break;
            case 2:
                // Gallery picks are appended after the existing images; checkData later rejects a
                // total above four.
                ArrayList<ImageItem> mlit = (ArrayList<ImageItem>) data.getSerializableExtra("image_list");
                if (mlit != null)
                    mDataList.addAll(mlit);

                mAdapter.notifyDataSetChanged();
                break;
        	}
        }
    }

    private void notifyDataChanged()
    {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A full-screen sheet offering camera, gallery or cancel. Building it shows it at once over
     * the given parent view. It dims the activity window to 0.4 alpha, and its dismiss listener
     * restores full opacity, so each way of closing it (buttons, background tap, outside touch)
     * undims the screen.
     */
    public class PopupWindows extends PopupWindow
    {

        public PopupWindows(Context mContext, View parent)
        {

            View view = View.inflate(mContext, R.layout.item_popupwindow, null);
            setBackgroundDrawable(new ColorDrawable(000000));
            // PopupWindow has no getWindow, so this call reaches the enclosing activity's window
            // through the inner class.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = 0.4f;
            getWindow().setAttributes(lp);
            view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_ins));
            LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
            RelativeLayout rl_popup = (RelativeLayout) view.findViewById(R.id.rl_popup);
            rl_popup.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View arg0)
                {
                    dismiss();
                }
            });
            ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_in_2));
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            setFocusable(true);
            setOutsideTouchable(true);
            setContentView(view);
            showAtLocation(parent, Gravity.CENTER_VERTICAL, 0, 0);
            update();
            Button button1 = (Button) view.findViewById(R.id.item_popupwindows_camera);
            Button button2 = (Button) view.findViewById(R.id.item_popupwindows_Photo);
            Button button3 = (Button) view.findViewById(R.id.item_popupwindows_cancel);
            button1.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    takePhoto();
                    dismiss();
                }
            });
            button2.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(PostProjectActivity.this, ImageBucketChooseActivity.class);
                    // The picker is told how many of the four slots are still free; its result
                    // comes back as request 2.
                    intent.putExtra("can_add_image_size", getAvailableSize());
                    startActivityForResult(intent, 2);
                    dismiss();
                }
            });
            button3.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    dismiss();
                }
            });
            setOnDismissListener(new OnDismissListener()
            {
                // 设置PopupWindow消失的监听器
                // 在PopupWindow消失时，恢复activity的不透明度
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
     * Checks run in a fixed order, and only the first failure is toasted. Text is trimmed first,
     * so a field of only spaces counts as empty, and a title of 16 trimmed characters is rejected
     * at the 15-character limit. The photo count must be between 1 and 4.
     */
    private boolean checkData()
    {
        boolean flag = false;
        //名字
        if (TextUtils.isEmpty(mTitle.getText().toString().trim()))
        {
            Toast.makeText(this, "需要输入名称", Toast.LENGTH_SHORT).show();
        }
        else if(mTitle.getText().toString().trim().length()>15)
        {
            Toast.makeText(this, "名称不能超过15个字", Toast.LENGTH_SHORT).show();
        }
        //行业
        else if (TextUtils.isEmpty(mHangye.getText().toString().trim()))
        {
            Toast.makeText(this, "需要输入行业", Toast.LENGTH_SHORT).show();
        }
        //描述
        else if (TextUtils.isEmpty(mMessage.getText().toString().trim()))
        {
            Toast.makeText(this, "需要输入描述", Toast.LENGTH_SHORT).show();
        }
        //团队
        else if (TextUtils.isEmpty(mTeam.getText().toString().trim()))
        {
            Toast.makeText(this, "需要输入团队", Toast.LENGTH_SHORT).show();
        }
        //地址
        else if (TextUtils.isEmpty(mAddress.getText().toString().trim()))
        {
            Toast.makeText(this, "需要输入地点", Toast.LENGTH_SHORT).show();
        }
        //资金
        else if (TextUtils.isEmpty(mPrice.getText().toString().trim()))
        {
            Toast.makeText(this, "需要输入资金", Toast.LENGTH_SHORT).show();
        }
        //照片
        else if (mDataList.size()==0)
        {
            Toast.makeText(this, "请选择至少一张照片", Toast.LENGTH_SHORT).show();
        }
        //照片
        else if (mDataList.size()>4)
        {
            Toast.makeText(this, "最多选择四张照片", Toast.LENGTH_SHORT).show();
        }
        else
        {
            flag = true;
        }
        return flag;
    }

    /**
     * Builds and sends the card off the main thread, reading the field texts and mDataList from
     * there. The image source paths are collected in list order and passed to PhotoCache, whose
     * returned list becomes the picture paths; its callbacks do nothing. Coordinates are added
     * only when a current location is known. The service callback reports back through saveHandle
     * with what 1 for success and 2 for failure.
     */
    private void doSaveInOtherThread()
    {
        new Thread()
        {
            @Override
            public void run()
            {
                CCProjectCardData data = new CCProjectCardData(app.profileData,iIdentityDoc.getOwnIdentity(PostProjectActivity.this));
                  
                ArrayList<String> imgPathList = new ArrayList<String>(); 
                for(int i = 0; i < mDataList.size();i++)
                {
                    imgPathList.add(mDataList.get(i).sourcePath);
                }  
                piclist = PhotoCache.getInstance().saveCardPics(PostProjectActivity.this, imgPathList, new PhotoCache.PhotoCallback()
                {
                    @Override
                    public void onSuccess()
                    { 
                    }      
                    @Override
                    public void onFailure(String error)
                    {          
                    }                      
                    @Override
                    public void onImageSavedSuccess(String id, String path)
                    {                        
                    }
                });  
                
                data.setPicturespath(piclist);
                if(MyApp.currentLocation!=null)
                {
                    data.setLati(MyApp.currentLocation.getLati());
                    data.setLongi(MyApp.currentLocation.getLongi());
                }
                
                data.setProjectname(mTitle.getText().toString().trim());
                data.setIndustrycategory(mHangye.getText().toString().trim());
                data.setText(mMessage.getText().toString().trim());
                data.setDesofteam(mTeam.getText().toString().trim());
                data.setLocation(mAddress.getText().toString().trim());
                data.setFinishedinvestphase(mPrice.getText().toString().trim());

                CardService save = (CardService)ServiceFactory.create(CardService.class);
                save.init(PostProjectActivity.this);
                if(save != null)
                {
                    save.refreshCard(data, new CallbackAdapter()
                    {

                        @Override
                        public void onSuccess()
                        {
                            // The draft is removed and needSaveTemp cleared before onSuccessPost
                            // calls finish, so the pause that follows cannot store the posted form
                            // again.
                            removeTempFromPref();
                            needSaveTemp = false;
                            onSuccessPost();
                            
                            Message msg = new Message();
                            msg.what =1;
                            saveHandle.sendMessage(msg);
                        }

                        @Override
                        public void onFailure(String err)
                        {
                            Message msg = new Message();
                            msg.what =2;
                            msg.obj = err;
                            saveHandle.sendMessage(msg);
                        }});
                }                

            };
        }.start();   
    }

    /**
     * Created as a field while the activity is built on the main thread, so handleMessage runs
     * there and may touch the dialog and show toasts.
     */
    Handler saveHandle = new Handler()
    {
        @Override
        public void handleMessage(Message msg) 
        {
            switch (msg.what)
            {
                case 1:
                    progressDialog.dismiss();
                    break;
                case 2:
                    progressDialog.dismiss();
                    // A null or empty error from the service is replaced by the default failure
                    // text.
                    Toast.makeText(PostProjectActivity.this, TextUtils.isEmpty((String) msg.obj) ? "发布失败" : (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
            }
        }             
    };  
    
    /**
     * Performs the same card build and send as doSaveInOtherThread, but on the calling thread and
     * without coordinates, and cancels the dialog directly in the callback instead of going
     * through saveHandle.
     */
    private void postData()
    {
        CCProjectCardData data = new CCProjectCardData(app.profileData,iIdentityDoc.getOwnIdentity(this));
          
        ArrayList<String> imgPathList = new ArrayList<String>(); 
        for(int i = 0; i < mDataList.size();i++)
        {
            imgPathList.add(mDataList.get(i).sourcePath);
        }  
        piclist = PhotoCache.getInstance().saveCardPics(this, imgPathList, new PhotoCache.PhotoCallback()
        {
            @Override
            public void onSuccess()
            { 
            }      
            @Override
            public void onFailure(String error)
            {          
            }                      
            @Override
            public void onImageSavedSuccess(String id, String path)
            {                        
            }
        });  
        
        data.setPicturespath(piclist);
        
        data.setProjectname(mTitle.getText().toString().trim());
        data.setIndustrycategory(mHangye.getText().toString().trim());
        data.setText(mMessage.getText().toString().trim());
        data.setDesofteam(mTeam.getText().toString().trim());
        data.setLocation(mAddress.getText().toString().trim());
        data.setFinishedinvestphase(mPrice.getText().toString().trim());

        CardService save = (CardService)ServiceFactory.create(CardService.class);
        save.init(this);
        if(save != null)
        {
            save.refreshCard(data, new CallbackAdapter()
            {

                @Override
                public void onSuccess()
                {
                    if(progressDialog!=null)
                    {
                        progressDialog.cancel();
                    }
                    removeTempFromPref();
                    needSaveTemp = false;
                    onSuccessPost();
                }

                @Override
                public void onFailure(String err)
                {
                    if(progressDialog!=null)
                    {
                        progressDialog.cancel();
                    }
                }});
        }
    }

    /**
     * Logs a post_project analytics event carrying the MD5 of the user id rather than the id
     * itself, then closes the screen.
     */
    private void onSuccessPost()
    {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("useridmd5",Md5Util.md5(app.profileData.getUser_id())); 
        MobclickAgent.onEvent(this, "post_project", map);
        finish();
    }

}
