/*
 * Lets the user edit their social card: loadCard fills the form from the stored social identity,
 * or starts a new card for the current username. Tapping the avatar opens either the gallery
 * picker (request 2) or the camera (request 5). Both of those results go to the crop screen
 * (request 16), and PhotoCache then stores the cropped image. The socialCard field is shared by
 * all of these steps: the avatar callbacks write its photo paths, and saveCard copies the form
 * into it before saving. After a successful save, the checkbox decides whether the social or the
 * business identity becomes the default.
 */
package com.bellebex.main.personal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bellebex.main.MainActivity;
import com.bellebex.main.R;
import com.bellebex.main.base.BaseActivity;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.data.business.UserSessionApi;
import com.bellebex.main.service.callback.CallbackAdapter;
import com.bellebex.main.d.identity.IdentityDoc;
import com.bellebex.main.dataobject.CICommonIdentityData;
import com.bellebex.main.dataobject.CISocialIdentityData;
import com.bellebex.main.picture.CircleTransform;
import com.bellebex.main.picture.CutActivity;
import com.bellebex.main.picture.PhotoCache;
import com.bellebex.main.picture.PictureLoader;
import com.bellebex.main.picture.SelectPictureActivity;
import com.bellebex.main.util.DisplayUtils;
import com.bellebex.picture.model.ImageItem;
import com.bellebex.picture.storage.StorageUtils;
import com.squareup.picasso.Picasso;

import info.calraro.MyApp;
import info.calraro.hash.Md5Util;

import java.io.File;
import java.util.ArrayList;

public class EditSocialCardActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{

	private Picasso imageLoader;
	private PictureLoader pictureSelector;
	private IdentityDoc identityService;
	private UserSessionApi userService;
	
	private ImageView avatarImage;
	private EditText nicknameInput;
	private RadioGroup sexGroup;
	private EditText interestInput;
	private EditText sloganInput;
	private TextView submitView;
	private CheckBox defaultCardCheck;
	
	/**
	 * Never null once loadCard has run. Its big photo path is what validateInput checks for an
	 * avatar.
	 */
	private CISocialIdentityData socialCard;
	
	/**
	 * The order matters: dialog index 0 opens the gallery picker and index 1 opens the camera.
	 */
	private final String[] imageSourceOptions = new String[]{"选择本地图片", "拍照"};
	/**
	 * The camera writes to this file in the external storage root, and the camera result reads the
	 * same path back, so both places must use this one name.
	 */
	private final String faceImageFileName = "faceImage.jpg";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dcard_fragment);
        
        imageLoader = Picasso.with(this);
        pictureSelector = PictureLoader.getInstance();
        identityService = ServiceFactory.create(IdentityDoc.class);
        // Runs before loadCard, which reads identities through this service.
        identityService.initDatabases(this);
        userService = ServiceFactory.create(UserSessionApi.class);
        
        // Views must be bound before loadCard writes the stored values into them.
        initViews();
        loadCard();
        
	}
	
	private void initViews(){
		avatarImage = (ImageView) findViewById(R.id.dcard_thumb);
        nicknameInput = (EditText) findViewById(R.id.dcard_name);
        sexGroup = (RadioGroup) findViewById(R.id.dcard_sex_group);
        interestInput = (EditText) findViewById(R.id.dcard_like);
        sloganInput = (EditText) findViewById(R.id.dcard_qianming);
        defaultCardCheck = (CheckBox) findViewById(R.id.dcard_card);
        submitView = (TextView) findViewById(R.id.dcard_submit);
        
        avatarImage.setOnClickListener(this);
        submitView.setOnClickListener(this);
	}
	
	private void loadCard(){
		// A null result means no social card is stored yet.
		socialCard = identityService.getSocialIdentity(this);
		
		if(socialCard != null){
			imageLoader
			 .load(socialCard.getBigphotorespath())
			 .resize(DisplayUtils.dpToPx(this, 200.0F),DisplayUtils.dpToPx(this, 200.0F))
	         .transform(new CircleTransform(DisplayUtils.dpToPx(this, 200.0F)))
	         .into(avatarImage);
			 
			nicknameInput.setText(socialCard.getNickname());
			interestInput.setText(socialCard.getInterest());
			sloganInput.setText(socialCard.getSlogan());
			
			// A stored value of "1" selects radio0 and anything else selects radio1; saveCard
			// writes the same mapping back.
			if(socialCard.getWoorman().equals("1")){
				sexGroup.check(R.id.radio0);
			}else{
				sexGroup.check(R.id.radio1);
			}
		}else{
			// A fresh card has no photo path, so validateInput rejects a save until an avatar is
			// chosen.
			socialCard = new CISocialIdentityData();
			socialCard.setUser_id(userService.getUsername(this));
		}
		
		// The service is queried again here, so a new card (created only in memory above) still
		// counts as having no stored social card, and the box starts checked.
		if(identityService.getIdentityType(this) == CICommonIdentityData.IDENTITY_TYPE.SOCIAL || identityService.getSocialIdentity(this) == null){
			defaultCardCheck.setChecked(true);
		}
		
		// The listener is attached after the initial setChecked, so filling the form shows no
		// toast.
		defaultCardCheck.setOnCheckedChangeListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.dcard_submit:
			if(validateInput()){
				saveCard();
			}
			break;
		case R.id.dcard_thumb:
			showAvatarDialog();
			break;
		}
	}
	
	private void showAvatarDialog(){
		new AlertDialog.Builder(this)
        .setTitle("设置头像")
        .setItems(imageSourceOptions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case 0:
                	Intent selectPicIntent = new Intent(EditSocialCardActivity.this, SelectPictureActivity.class);
                	// Clears any earlier selection and limits it to one picture, so the result
                	// list always has an item at index 0.
                	pictureSelector.clear();
                	pictureSelector.loadPictures(EditSocialCardActivity.this);
                	pictureSelector.setMaxConcurrent(1);
                	startActivityForResult(selectPicIntent, 2);
                	break;
                case 1:
	                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	                // The output file is set only when storage is mounted; if it is not, the
	                // camera result shows a toast instead of cropping.
	                if(StorageUtils.isExternalStorageMounted()){
	                	intent.putExtra( MediaStore.EXTRA_OUTPUT,  Uri.fromFile(new File(Environment.getExternalStorageDirectory(), faceImageFileName)));  
	                }
	                startActivityForResult(intent, 5); 
	                break;
                }
            }
        })
        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results skip the switch, which matters because data may be null
		// then.
		if(resultCode != Activity.RESULT_OK){
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		
		switch(requestCode){
		// picture picked from the gallery: hand it to the crop screen
		case 2:
	    	@SuppressWarnings("unchecked")
			ArrayList<ImageItem> selectedPicList = (ArrayList<ImageItem>) data.getSerializableExtra("image_list");
	    	
	    	Intent intent = new Intent(this, CutActivity.class);
	    	intent.putExtra("image_path", selectedPicList.get(0).sourcePath);
	    	startActivityForResult(intent, 16);
			break;
		// photo taken with the camera
		case 5:
			if(StorageUtils.isExternalStorageMounted()){
            	String cameraImagePath = new File(Environment.getExternalStorageDirectory(), faceImageFileName).getPath();
            	Intent cropIntent = new Intent(this, CutActivity.class);
            	cropIntent.putExtra("image_path", cameraImagePath);
            	startActivityForResult(cropIntent, 16);
            }else{
            	Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_LONG).show();
            }
			break;
		// cropped picture returned
		case 16:
        	String path = data.getStringExtra("image_path"); 
        	
        	// The cropped file is stored under the MD5 hash of the profile's user id. The callback
        	// gets both a big and a small image path.
        	PhotoCache.getInstance().saveBigPhoto(this, path, Md5Util.md5(MyApp.profileData.getUser_id()), new PhotoCache.PhotoCallback() {

				@Override
				public void onSuccess() {
					
				}

				@Override
				public void onFailure(String msg) {
					Toast.makeText(EditSocialCardActivity.this, "图片选择失败", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onImageSavedSuccess(String bigImagePath, String smallImagePath) {
					setAvatar(bigImagePath);
					socialCard.setBigphotorespathsmall("file://" + smallImagePath);
				}
        	});
        	
        	break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void setAvatar(String imagePath){
		imagePath = "file://" + imagePath;
		socialCard.setBigphotorespath(imagePath);
		
		imageLoader
		 .load(socialCard.getBigphotorespath())
		 .resize(DisplayUtils.dpToPx(this, 200.0F),DisplayUtils.dpToPx(this, 200.0F))
         .transform(new CircleTransform(DisplayUtils.dpToPx(this, 200.0F)))
         .into(avatarImage);
	}
	
	/**
	 * Checks avatar, nickname, interest and slogan in that order. The first empty field shows a
	 * toast and the method returns false; it returns true only when all four are filled.
	 */
	private boolean validateInput(){
		boolean ifValid = false;
		
		if (TextUtils.isEmpty(socialCard.getBigphotorespath())) {
			Toast.makeText(this, "需要选择头像", Toast.LENGTH_SHORT).show();
		} else {
			if (TextUtils.isEmpty(nicknameInput.getText())) {
				Toast.makeText(this, "需要昵称", Toast.LENGTH_SHORT).show();
			} else {
				if (TextUtils.isEmpty(interestInput.getText())) {
					Toast.makeText(this, "需要输入兴趣", Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(sloganInput.getText())) {
					Toast.makeText(this, "需要输入签名", Toast.LENGTH_SHORT).show();
				} else {
					ifValid = true;
				}
			}
		}

		return ifValid;
	}
	
	private void saveCard(){
		// Runs only after validateInput passed, so none of these fields is empty.
		socialCard.setNickname(nicknameInput.getText().toString());
		socialCard.setInterest(interestInput.getText().toString());
		socialCard.setSlogan(sloganInput.getText().toString());
		
		if(sexGroup.getCheckedRadioButtonId() == R.id.radio0){
			socialCard.setWoorman("1");
		}else{
			socialCard.setWoorman("0");
		}
		
		identityService.saveIdentity(socialCard, new CallbackAdapter() {

			@Override
			public void onSuccess() {
				Toast.makeText(EditSocialCardActivity.this, "保存社交名片成功", Toast.LENGTH_SHORT).show();
				
				// The default identity type is written only after the save succeeds; ticking the
				// checkbox by itself stores nothing.
				if(defaultCardCheck.isChecked()){
					identityService.setIdentityType(EditSocialCardActivity.this,
							CICommonIdentityData.IDENTITY_TYPE.SOCIAL);
				}else{
					identityService.setIdentityType(EditSocialCardActivity.this,
							CICommonIdentityData.IDENTITY_TYPE.BUSINESS);
				}
				
				// If the caller set the if_goto_main_activity extra, it opens MainActivity;
				// otherwise it reports RESULT_OK back to the caller.
				if(getIntent().getBooleanExtra("if_goto_main_activity", false)){
					Intent intent = new Intent(EditSocialCardActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				}else{
					setResult(Activity.RESULT_OK);
				}
				
				finish();
			}

			@Override
			public void onFailure(String msg) {
				Toast.makeText(EditSocialCardActivity.this, "保存社交名片失败", Toast.LENGTH_SHORT).show();
			}
			
		});
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
		// Checking the box only shows a toast. Unchecking is allowed only when a business card is
		// stored, since the business card then becomes the default.
		if(checked){
			Toast.makeText(this, "设置社交名片为默认名片成功", Toast.LENGTH_SHORT).show();
		}else{
			// With no stored business card the box is forced back on. That setChecked call fires
			// this listener again with checked true.
			if(identityService.getBusinessIdentity(this) == null){
				Toast.makeText(this, "您还没有商业名片，所以不能将商业名片设置为默认名片", Toast.LENGTH_SHORT).show();
				buttonView.setChecked(true);
			}else{
				Toast.makeText(this, "设置商业名片为默认名片成功", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
