/*
 * Lets the user create or edit a business card. On start it loads the stored business identity, or
 * starts a blank one tied to the current username, then fills the four text fields and the round
 * avatar and routes clicks on the avatar, the menu and the submit view to onClick. Changing the
 * avatar runs as a chain of activity results: the gallery (request 2) or the camera (request 5)
 * passes an image path to CutActivity (request 16), PhotoCache saves the cropped output, and
 * applyCroppedImage stores two file URIs on businessCard. Submitting runs validateInput, shows
 * progressDialog, then submitCard saves on a worker thread and reports back through handler with
 * what 1 or 2.
 */
package com.bellebex.main.personal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellebex.main.MainActivity;
import com.bellebex.main.R;
import com.bellebex.main.base.BaseActivity;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.d.identity.IdentityDoc;
import com.bellebex.main.data.business.UserSessionApi;
import com.bellebex.main.service.callback.CallbackAdapter;
import com.bellebex.main.dataobject.CIBusinessIdentityData;
import com.bellebex.main.dataobject.CICommonIdentityData;
import com.bellebex.main.util.CacheUtils;
import com.bellebex.main.util.DisplayUtils;
import com.bellebex.main.picture.CircleTransform;
import com.bellebex.main.picture.CutActivity;
import com.bellebex.main.picture.PhotoCache;
import com.bellebex.main.picture.PictureLoader;
import com.bellebex.main.picture.SelectPictureActivity;
import com.bellebex.picture.model.ImageItem;
import com.bellebex.picture.storage.StorageUtils;
import com.couchbase.lite.Database;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import info.calraro.MyApp;
import info.calraro.hash.Md5Util;
import info.calraro.modules.CouchbaseManager;
import info.calraro.modules.PicassoAgent;

import java.io.File;
import java.util.ArrayList;

public class EditBusinessCardActivity extends BaseActivity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Page name passed to MobclickAgent in onResume and onPause, so each visit is recorded as one
     * page start and end pair.
     */
    private static final String pageName = "EditBusinessCardActivity";
    private ImageView avatarView;
    private TextView titleView;
    private EditText nameInput;
    private EditText companyInput;
    private EditText positionInput;
    private EditText industryInput;
    private View menuView;
    private TextView submitView;
    /**
     * Loads and saves the business identity and sets the default identity type; its databases are
     * initialised in onCreate before any other use.
     */
    private IdentityDoc identityManager;
    private PictureLoader pictureManager;
    private UserSessionApi identityHelper;
    private Database database;
    /**
     * Picasso.with instance, used only for local file URIs in applyCroppedImage; picasso below
     * comes from PicassoAgent over database and loads the cbl_att URI in loadCard.
     */
    private Picasso imageLoader;
    private Picasso picasso;
    /**
     * Card being edited: set in loadCard, given its photo paths by applyCroppedImage and its text
     * fields by submitCard or saveCard, then passed to saveIdentity.
     */
    private CIBusinessIdentityData businessCard;
    private CheckBox defaultCheckBox;
    private MyApp app;
    /**
     * Assigned in loadCard, so submitCard and saveCard rely on loadCard having run before their
     * success callbacks write the firststart flag.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    /**
     * Dialog item order matters: index 0 opens the gallery picker and index 1 the camera, matching
     * the cases in showAvatarDialog.
     */
    private final String[] photoOptions = {"选择本地图片", "拍照"};
    /**
     * Camera output file name, rebuilt in the request 5 branch of onActivityResult to find the
     * photo, so each capture writes to the same public Pictures file.
     */
    private final String avatarFileName = "faceImage.jpg";
    /**
     * Shown by onClick just before submitCard and dismissed by handler, so it must be non-null
     * whenever a save result message arrives.
     */
    private ProgressDialog progressDialog = null;
    /**
     * loadCard sets exactly one of these two flags: isNewCard when no stored identity exists,
     * hasCard when one does. validateInput uses them to choose its checks.
     */
    private boolean isNewCard = false;
    private boolean hasCard = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Services and image loaders are created before setContentView and initViews, and loadCard
        // runs last because it needs both the views and identityManager.
        super.onCreate(savedInstanceState);
        app = (MyApp) getApplication();
        identityManager = ServiceFactory.create(IdentityDoc.class);
        identityManager.initDatabases(this);
        pictureManager = PictureLoader.getInstance();
        database = CouchbaseManager.getInstance(this).getAllHello();
        imageLoader = Picasso.with(this);
        picasso = PicassoAgent.getInstance(getApplication(), database).getPicasso();
        identityHelper = ServiceFactory.create(UserSessionApi.class);
        setContentView(R.layout.activity_sdcard_fragment);
        initViews();
        loadCard();
    }

    /**
     * Binds the layout views; only the avatar, menu and submit views get click listeners, while
     * the checkbox listener is added later in loadCard.
     */
    private void initViews() {
        avatarView = (ImageView) findViewById(R.id.sdcard_thumb);
        titleView = (TextView) findViewById(R.id.table_layout_title);
        nameInput = (EditText) findViewById(R.id.sdcard_name);
        companyInput = (EditText) findViewById(R.id.sdcard_company);
        positionInput = (EditText) findViewById(R.id.sdcard_position);
        industryInput = (EditText) findViewById(R.id.sdcard_industry);
        menuView = findViewById(R.id.table_layout_menu);
        submitView = (TextView) findViewById(R.id.sdcard_submit);
        defaultCheckBox = (CheckBox) findViewById(R.id.sdcard_card);
        avatarView.setOnClickListener(this);
        menuView.setOnClickListener(this);
        submitView.setOnClickListener(this);
    }

    /**
     * Fills the form from the stored identity or starts a new card, then sets the default checkbox
     * and opens the "first" preferences.
     */
    private void loadCard() {
        titleView.setText("名片");
        businessCard = identityManager.getBusinessIdentity(this);
        if (businessCard != null) {
            hasCard = true;
            // The avatar is resized to a square twice the radius dimension and cut to a circle of
            // that radius, for example a 40 px radius gives 80 by 80 px.
            int radius = getResources().getDimensionPixelOffset(R.dimen.select_icon_radius);
            picasso.load("cbl_att://" + businessCard.getIdentityid() + "/bigphoto.jpg")
                    .centerCrop()
                    .resize(radius * 2, radius * 2)
                    .transform(new CircleTransform(radius))
                    .into(avatarView);
            nameInput.setText(businessCard.getName());
            companyInput.setText(businessCard.getCompany());
            positionInput.setText(businessCard.getPosition());
            industryInput.setText(businessCard.getIndustry());
        } else {
            isNewCard = true;
            businessCard = new CIBusinessIdentityData();
            // A new card starts empty except for the user id, so validateInput finds no photo path
            // until applyCroppedImage has run.
            businessCard.setUser_id(identityHelper.getUsername(this));
        }
        // The checkbox is checked before its listener is attached, so this initial state does not
        // trigger the toast in onCheckedChanged.
        defaultCheckBox.setChecked(true);
        defaultCheckBox.setOnCheckedChangeListener(this);
        preferences = getSharedPreferences("first", MODE_PRIVATE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.table_layout_menu:
                finish();
                break;
            case R.id.sdcard_submit:
                // Nothing is saved when validation fails; validateInput has already shown the
                // toast explaining why.
                if (validateInput()) {
                    progressDialog = ProgressDialog.show(this, "请稍等", "正在保存...", true);
                    submitCard();
                }
                break;
            case R.id.sdcard_thumb:
                showAvatarDialog();
            default:
                break;
        }
    }

    private void showAvatarDialog() {
        new AlertDialog.Builder(this).setTitle("设置头像").setItems(photoOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // The picture loader is cleared and reloaded, and its max concurrent value
                        // set to 1, before the picker starts; the result comes back as request 2.
                        Intent intent = new Intent(EditBusinessCardActivity.this, SelectPictureActivity.class);
                        pictureManager.clear();
                        pictureManager.loadPictures(EditBusinessCardActivity.this);
                        pictureManager.setMaxConcurrent(1);
                        startActivityForResult(intent, 2);
                        break;
                    case 1:
                        // With no mounted external storage the camera starts without EXTRA_OUTPUT,
                        // and the request 5 handler then only shows a toast instead of cropping.
                        Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
                        if (StorageUtils.isExternalStorageMounted()) {
                            getImageByCamera.putExtra( //设置照片的保存路径
                                    MediaStore.EXTRA_OUTPUT,
                                    Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                                            avatarFileName)));
                        }
                        startActivityForResult(getImageByCamera, 5);
                        break;
                }
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results skip every branch; in all cases super.onActivityResult still
        // runs afterwards.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 5: //拍照返回
                    if (StorageUtils.isExternalStorageMounted()) {
                        // Rebuilds the same Pictures path given as EXTRA_OUTPUT in
                        // showAvatarDialog, since the camera result is read from that file.
                        File takePhotoFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), avatarFileName);
                        Intent photoCropIntent = new Intent(EditBusinessCardActivity.this, CutActivity.class);
                        photoCropIntent.putExtra("image_path", takePhotoFile.getPath());
                        startActivityForResult(photoCropIntent, 16);
                    } else {
                        Toast.makeText(EditBusinessCardActivity.this, "未找到存储卡，无法存储照片！", Toast.LENGTH_LONG).show();
                    }
                    break;
                case 2:  ///先进行图片的裁剪，然后再保存头像
                    // Only the first item of the returned image list is cropped.
                    ArrayList<ImageItem> selectedPhotos = (ArrayList<ImageItem>) data.getSerializableExtra("image_list");
                    Intent bigPhotoCropIntent = new Intent(EditBusinessCardActivity.this, CutActivity.class);
                    bigPhotoCropIntent.putExtra("image_path", selectedPhotos.get(0).sourcePath);
                    startActivityForResult(bigPhotoCropIntent, 16);
                    break;
                case 16: //头像裁剪后在此进行存储和处理
                    String saveBigImagePath = data.getStringExtra("image_path");
                    // The cropped image is saved under an MD5 of the profile user id; onSuccess
                    // does nothing, and the card is only updated in onImageSavedSuccess, which
                    // receives both the big and small paths.
                    PhotoCache.getInstance().saveBigPhoto(EditBusinessCardActivity.this, saveBigImagePath, Md5Util.md5(MyApp.profileData.getUser_id()), new PhotoCache.PhotoCallback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure(String errReason) {
                            Toast.makeText(EditBusinessCardActivity.this, "图片选择失败", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onImageSavedSuccess(String bigImagePath, String smallImagepath) {
                            applyCroppedImage(bigImagePath, smallImagepath);
                        }
                    });
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores both saved paths as file URIs on the card and shows the big one in avatarView; a
     * non-empty big path is what validateInput needs for a new card.
     */
    private void applyCroppedImage(String bigImagePath, String smallImagepath) {
        String bigImageDst = "file://" + bigImagePath;
        businessCard.setBigphotorespath(bigImageDst);
        // A 500 dp radius is converted to pixels for CircleTransform, so the preview is cut round
        // at any density.
        int cornerRadius = DisplayUtils.dpToPx(EditBusinessCardActivity.this, 500.0F);
        imageLoader.load(businessCard.getBigphotorespath()).transform(new CircleTransform(cornerRadius)).into(avatarView);
        String smallImageDst = "file://" + smallImagepath;
        businessCard.setBigphotorespathsmall(smallImageDst);
    }

    /**
     * Returns true when the form may be saved, and otherwise shows the first failing rule as a
     * toast. A new card needs a photo and all four fields. An existing card needs all four fields
     * only when it has a photo path, and it is refused when it has no photo path and the text is
     * unchanged.
     */
    private boolean validateInput() {
        if (isNewCard) {
            if (TextUtils.isEmpty(businessCard.getBigphotorespath())) {
                Toast.makeText(this, "需要选择头像", Toast.LENGTH_SHORT).show();
                return false;
            }
            if (TextUtils.isEmpty(nameInput.getText())) {
                Toast.makeText(this, "需要输入姓名", Toast.LENGTH_SHORT).show();
                return false;
            }
            if (TextUtils.isEmpty(companyInput.getText())) {
                Toast.makeText(this, "需要输入公司名称", Toast.LENGTH_SHORT).show();
                return false;
            }
            if (TextUtils.isEmpty(positionInput.getText())) {
                Toast.makeText(this, "需要输入职位", Toast.LENGTH_SHORT).show();
                return false;
            }
            if (TextUtils.isEmpty(industryInput.getText())) {
                Toast.makeText(this, "需要输入行业", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        if (hasCard) {
            if (!TextUtils.isEmpty(businessCard.getBigphotorespath())) {
                if (TextUtils.isEmpty(nameInput.getText())) {
                    Toast.makeText(this, "需要输入姓名", Toast.LENGTH_SHORT).show();
                    return false;
                }
                if (TextUtils.isEmpty(companyInput.getText())) {
                    Toast.makeText(this, "需要输入公司名称", Toast.LENGTH_SHORT).show();
                    return false;
                }
                if (TextUtils.isEmpty(positionInput.getText())) {
                    Toast.makeText(this, "需要输入职位", Toast.LENGTH_SHORT).show();
                    return false;
                }
                if (TextUtils.isEmpty(industryInput.getText())) {
                    Toast.makeText(this, "需要输入行业", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            // Example: with a stored card whose photo path is null and no field edited, this
            // returns false; changing only the company field makes one equals fail, and the method
            // returns true.
            if (businessCard.getBigphotorespath() == null &&
                    businessCard.getName().equals(nameInput.getText().toString()) &&
                    businessCard.getCompany().equals(companyInput.getText().toString()) &&
                    businessCard.getPosition().equals(positionInput.getText().toString()) &&
                    businessCard.getIndustry().equals(industryInput.getText().toString())) {
                Toast.makeText(this, "信息未修改，请直接返回", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    /**
     * Created with the activity, so the Handler is bound to the main looper and these branches run
     * on the UI thread even though submitCard's callbacks post from a worker thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // what 1 marks a successful save: the dialog closes, the activity finishes,
                    // and the pull flag and checkAllReady are updated on the app.
                    progressDialog.dismiss();
                    Toast.makeText(EditBusinessCardActivity.this, "保存商业名片成功", Toast.LENGTH_SHORT).show();
                    finish();
                    MyApp.setPullFlag(true);
                    app.checkAllReady();
                    break;
                case 2:
                    progressDialog.dismiss();
                    // what 2 marks a failed save: the card state is stored as 1 and the activity
                    // stays open so the user can try again.
                    CacheUtils.saveUserCardState(getApplicationContext(), 1);
                    Toast.makeText(EditBusinessCardActivity.this, "保存商业名片失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Copies the form into businessCard and saves it on a new thread, forces isdefault to true,
     * and ends each path by posting what 1 or what 2 to handler.
     */
    private void submitCard() {
        new Thread(){
            @Override
            public void run() {
                businessCard.setName(nameInput.getText().toString());
                businessCard.setCompany(companyInput.getText().toString());
                businessCard.setPosition(positionInput.getText().toString());
                businessCard.setIndustry(industryInput.getText().toString());
                businessCard.setIsdefault(true);
                identityManager.saveIdentity(businessCard, new CallbackAdapter() {
                    @Override
                    public void onSuccess() {

                        // On success the app is told the edit finished, the firststart preference
                        // is cleared, the user state becomes USER_TRAVEL and the card state is
                        // stored as 2.
                        app.sendFinishedEditId();

                        preferencesEditor = preferences.edit();
                        preferencesEditor.putBoolean("firststart", false); //消除第一启动标识
                        preferencesEditor.commit();

                        MyApp.setUserState(MyApp.UserState.USER_TRAVEL);
                        CacheUtils.saveUserCardState(getApplicationContext(), 2);
                        // The default identity type follows the checkbox: checked selects
                        // BUSINESS, unchecked selects SOCIAL.
                        if (defaultCheckBox.isChecked()) {
                            identityManager.setIdentityType(EditBusinessCardActivity.this, CICommonIdentityData.IDENTITY_TYPE.BUSINESS);
                        } else {
                            identityManager.setIdentityType(EditBusinessCardActivity.this, CICommonIdentityData.IDENTITY_TYPE.SOCIAL);
                        }

                        // When the launching intent asks for it, MainActivity is started and this
                        // activity finished; otherwise RESULT_OK is set for the caller.
                        if (getIntent().getBooleanExtra("if_goto_main_activity", false)) {
                            Intent intent = new Intent(EditBusinessCardActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            EditBusinessCardActivity.this.setResult(RESULT_OK);
                        }

                        if (defaultCheckBox.isChecked()) {
                            identityManager.setIdentityType(EditBusinessCardActivity.this, CICommonIdentityData.IDENTITY_TYPE.BUSINESS);
                        } else {
                            identityManager.setIdentityType(EditBusinessCardActivity.this, CICommonIdentityData.IDENTITY_TYPE.SOCIAL);
                        }

                        Message msg = new Message();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onFailure(String errReason) {
                        Message msg = new Message();
                        msg.what = 2;
                        handler.sendMessage(msg);
                    }
                });
            }
        }.start();

    }

    /**
     * Same save and follow-up steps as submitCard, but it runs on the calling thread and does the
     * dialog, toast, finish and app updates inline instead of through handler, clearing
     * progressDialog afterwards.
     */
    private void saveCard() {
        businessCard.setName(nameInput.getText().toString());
        businessCard.setCompany(companyInput.getText().toString());
        businessCard.setPosition(positionInput.getText().toString());
        businessCard.setIndustry(industryInput.getText().toString());
        businessCard.setIsdefault(true);
        identityManager.saveIdentity(businessCard, new CallbackAdapter() {
            @Override
            public void onSuccess() {
                preferencesEditor = preferences.edit();
                preferencesEditor.putBoolean("firststart", false); //消除第一启动标识
                preferencesEditor.commit();

                MyApp.setUserState(MyApp.UserState.USER_TRAVEL);
                progressDialog.dismiss();
                progressDialog = null;
                Toast.makeText(EditBusinessCardActivity.this, "保存商业名片成功", Toast.LENGTH_SHORT).show();
                CacheUtils.saveUserCardState(getApplicationContext(), 2);
                if (defaultCheckBox.isChecked()) {
                    identityManager.setIdentityType(EditBusinessCardActivity.this, CICommonIdentityData.IDENTITY_TYPE.BUSINESS);
                } else {
                    identityManager.setIdentityType(EditBusinessCardActivity.this, CICommonIdentityData.IDENTITY_TYPE.SOCIAL);
                }

                if (getIntent().getBooleanExtra("if_goto_main_activity", false)) {
                    Intent intent = new Intent(EditBusinessCardActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    EditBusinessCardActivity.this.setResult(RESULT_OK);
                }

                if (defaultCheckBox.isChecked()) {
                    identityManager.setIdentityType(EditBusinessCardActivity.this, CICommonIdentityData.IDENTITY_TYPE.BUSINESS);
                } else {
                    identityManager.setIdentityType(EditBusinessCardActivity.this, CICommonIdentityData.IDENTITY_TYPE.SOCIAL);
                }
                finish();
                MyApp.setPullFlag(true);
                app.checkAllReady();
            }

            @Override
            public void onFailure(String errReason) {
                // On failure it stores card state 1 and shows a toast; progressDialog is not
                // dismissed here.
                CacheUtils.saveUserCardState(getApplicationContext(), 1);
                Toast.makeText(EditBusinessCardActivity.this, "保存商业名片失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    //默认名片设置
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking the box needs no further check; unchecking is only accepted when a social
        // identity exists.
        if (isChecked == true) {
            Toast.makeText(EditBusinessCardActivity.this, "设置商业名片为默认名片成功", Toast.LENGTH_SHORT).show();
        } else {
            if (identityManager.getSocialIdentity(this) != null) {
                Toast.makeText(EditBusinessCardActivity.this, "设置社交名片为默认名片成功", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(EditBusinessCardActivity.this, "您还没有社交名片，所以不能将社交名片设置为默认名片", Toast.LENGTH_SHORT).show();
                // Re-checking calls this listener again with isChecked true, so the
                // business-default toast follows the refusal toast.
                buttonView.setChecked(true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page tracking starts on resume and ends in onPause, so each visible period is reported
        // once.
        MobclickAgent.onPageStart(pageName);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(pageName);
        MobclickAgent.onPause(this);
    }
}
