package com.bellebex.main.personal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellebex.main.R;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.data.business.UserSessionApi;
import com.bellebex.main.d.identity.IdentityDoc;
import com.bellebex.main.dataobject.CIBusinessIdentityData;
import com.bellebex.main.dataobject.CICommonIdentityData;
import com.bellebex.main.picture.PhotoCache;
import com.bellebex.main.picture.PictureLoader;
import com.bellebex.main.picture.SelectPictureActivity;
import com.bellebex.picture.model.ImageItem;
import com.bellebex.picture.storage.StorageUtils;

import info.calraro.MyApp;
import info.calraro.hash.Md5Util;

import java.io.File;
import java.util.ArrayList;

public class BusinessCardFragment extends Fragment implements View.OnClickListener{

	private ImageView mImg;
	private EditText mName;
	private EditText mCompany;
	private EditText mPosition;
	private TextView mSubmit;
	private CheckBox mBox;
	/**
	 * Request codes; the first two also equal the indices of the chooser entries in items, so the
	 * dialog's which value is switched on directly against them.
	 */
	private static final int REQUEST_LOCAL_PICTURE = 0;
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_CROP = 2;

	private static final String FACE_IMAGE_FILE = "faceImage.jpg";

	private String[] items = new String[] { "选择本地图片", "拍照" };
	private String photoPath;
	private com.squareup.picasso.Picasso mLoader;
	private MyApp app;

	private IdentityDoc mService;
	private UserSessionApi mCardService ;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Services and the loader are created before loadBusinessCard because it reads from both;
		// bindListeners runs before loadBusinessCard, so restoring the checkbox state can already
		// fire its listener.
		mLoader = com.squareup.picasso.Picasso.with(getActivity());
		mService = (IdentityDoc) ServiceFactory.create(IdentityDoc.class);
		mService.initDatabases(getActivity());
		mCardService =  (UserSessionApi) ServiceFactory.create(UserSessionApi.class);
		View view = inflater.inflate(R.layout.activity_sdcard_fragment, null) ;
		app = (MyApp) getActivity().getApplication() ;
		bindViews(view);
		bindListeners();
		loadBusinessCard() ;
		return view ;
	}
	private void loadBusinessCard(){
		// Any failure, such as no stored identity, is swallowed and leaves the fields as inflated.
		try {
			CIBusinessIdentityData item = mService.getBusinessIdentity(getActivity());
			String path = item.getBigphotorespath() ;
			String name = item.getName();
			String company = item.getCompany() ;
			String position = item.getPosition() ;
			String industry = item.getIndustry();
			// check if user select it as current Business Card
			CICommonIdentityData.IDENTITY_TYPE type = mService.getIdentityType(getActivity()) ;
			boolean isSelect = (type == CICommonIdentityData.IDENTITY_TYPE.BUSINESS) ;
			mLoader.load(path).into(mImg);
			mName.setText(name);
			mCompany.setText(company);
			mPosition.setText(position);
			// Checking the box here fires the change listener, which sets BUSINESS on the host
			// again; a stored non-BUSINESS type leaves an unchecked box unchanged and fires
			// nothing.
			mBox.setChecked(isSelect);
		} catch (Exception e) {
		}
	}
	private void bindViews(View view) {
		mImg = (ImageView) view.findViewById(R.id.sdcard_thumb);
		mName = (EditText) view.findViewById(R.id.sdcard_name);
		mCompany = (EditText) view.findViewById(R.id.sdcard_company) ;
		mPosition = (EditText) view.findViewById(R.id.sdcard_position);
		mBox=(CheckBox) view.findViewById(R.id.sdcard_card);
		mSubmit = (TextView) view.findViewById(R.id.sdcard_submit);
	}

	private void bindListeners() {
		mImg.setOnClickListener(this);
		mSubmit.setOnClickListener(this);
		// Calls to setChecked from loadBusinessCard, selectCard and deselectCard also reach this
		// listener whenever the state actually changes, so the host's identity type follows the
		// box.
		mBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				//是这个名片
				if(isChecked){
					((PersonalActivity)getActivity()).setIdentityType(CICommonIdentityData.IDENTITY_TYPE.BUSINESS);
				}else{//不是这个名片
					((PersonalActivity)getActivity()).setIdentityType(CICommonIdentityData.IDENTITY_TYPE.SOCIAL);
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		int id = view.getId() ;
		switch (id) {
		case R.id.sdcard_thumb:
			showAvatarDialog();
			break;
		case R.id.sdcard_submit:
			submit();
			break;

		default:
			break;
		}
	}
	private void submit(){
		((PersonalActivity)getActivity()).saveCards();
	}
	/**
	 * Reads the current field texts trimmed, plus photoPath and the user id from the app profile;
	 * returns null if any step throws, so callers must handle null.
	 */
	public CIBusinessIdentityData buildIdentityData(){
		try {
			CIBusinessIdentityData data = new CIBusinessIdentityData() ;
			data.setUser_id(app.profileData.getUser_id());
			data.setBigphotorespath(photoPath);
			data.setName(mName.getText().toString().trim());
			data.setCompany(mCompany.getText().toString().trim());
			data.setPosition(mPosition.getText().toString().trim());
			data.setIdentitytype(CICommonIdentityData.IDENTITY_TYPE.BUSINESS);
			return data ;
		} catch (Exception e) {
			return null ;
		}
	}
	private void showAvatarDialog() {
		new AlertDialog.Builder(getActivity())
				.setTitle("设置头像")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case REQUEST_LOCAL_PICTURE:
								Intent intent = new Intent(
										getActivity(),
										SelectPictureActivity.class);
								// Resets the shared loader and limits it to one concurrent load
								// before the picker opens; the picker's result comes back under
								// REQUEST_CROP.
								PictureLoader.getInstance().clear();
								PictureLoader.getInstance().loadPictures(getActivity());
								PictureLoader.getInstance().setMaxConcurrent(1);
								startActivityForResult(intent, REQUEST_CROP);
								break;
							case REQUEST_CAMERA:
								Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								// Without mounted external storage no output file is set, and
								// onActivityResult then shows a toast instead of cropping.
								if (StorageUtils.isExternalStorageMounted()) {
									File file = new File(Environment.getExternalStorageDirectory(),
											FACE_IMAGE_FILE);
									intentCamera.putExtra(MediaStore.EXTRA_OUTPUT,
											Uri.fromFile(file));
								}
								startActivityForResult(intentCamera, REQUEST_CAMERA);
								break;
						}
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results skip every branch but still reach the superclass call.
		if (resultCode == Activity.RESULT_OK) {

			switch (requestCode) {
				case REQUEST_LOCAL_PICTURE:
					cropImage(data.getData());
					break;
				case REQUEST_CAMERA:
					if (StorageUtils.isExternalStorageMounted()) {
						File file = new File(Environment.getExternalStorageDirectory(),
								FACE_IMAGE_FILE);
						cropImage(Uri.fromFile(file));

					} else {
						Toast.makeText(getActivity(), "未找到存储卡，无法存储照片！", Toast.LENGTH_LONG)
								.show();
					}
					break;
				case REQUEST_CROP:
					// Both the picker and cropImage report under REQUEST_CROP; this branch uses
					// only the first entry of the image_list extra and does nothing when that
					// extra is absent or empty.
					ArrayList<ImageItem> list = (ArrayList<ImageItem>) data.getSerializableExtra("image_list");
					if (list == null || list.isEmpty()) {
						break;
					}
					// Saves the chosen source file under the MD5 of the user id; only
					// onImageSavedSuccess updates the avatar, while onSuccess does nothing.
					PhotoCache.getInstance().saveBigPhoto(getActivity(),
							list.get(0).sourcePath, Md5Util.md5(MyApp.profileData.getUser_id()),
							new PhotoCache.PhotoCallback() {
								@Override
								public void onSuccess() {

								}

								@Override
								public void onFailure(String error) {
									Toast.makeText(getActivity(),
											"图片选择失败", Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onImageSavedSuccess(String path, String md5) {
									showAvatar(path);
								}
							});
					break;
				default:
					break;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 裁剪图片方法实现
	 *
	 * @param uri
	 */
	public void cropImage(Uri uri) {

		// 裁剪图片意图
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// 裁剪框的比例，1：1
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 裁剪后输出图片的尺寸大小
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);

		// Requests the cropped bitmap inside the result intent rather than as a written file.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_CROP);
	}

	private void showAvatar(String path) {
		photoPath = "file://" +path;
		mLoader.load("file://" + path)
				.resize(mImg.getWidth(), mImg.getHeight())
				.centerCrop()
				.into(mImg);
	}
	/**
	 * Lets the host toggle the box; through the listener this also sets the host's identity type
	 * when the state changes.
	 */
	public void selectCard(){
		mBox.setChecked(true);
	}
	public void deselectCard(){
		mBox.setChecked(false);
	}
}
