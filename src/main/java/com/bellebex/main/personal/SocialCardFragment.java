/*
 * Shows and edits the user's social identity card. onCreateView gets the identity store from
 * ServiceFactory, binds the views and their listeners, and then fills the fields from the stored
 * social identity. Tapping the thumbnail opens a dialog that starts either the picture selector,
 * limited to one picture, or the camera. Results come back through onActivityResult: camera shots
 * go through the system crop intent first, and the final image is shown with its file URL kept in
 * imagePath. The host PersonalActivity drives saving and the identity type, and the public
 * buildIdentityData turns the current field values into a CISocialIdentityData.
 */
package com.bellebex.main.personal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bellebex.main.R;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.dataobject.CICommonIdentityData;
import com.bellebex.main.dataobject.CISocialIdentityData;
import com.bellebex.main.picture.SelectPictureActivity;
import com.bellebex.main.picture.PictureLoader;
import com.bellebex.main.util.BitmapUtils;
import com.bellebex.main.util.CacheUtils;
import com.bellebex.picture.storage.StorageUtils;
import com.bellebex.picture.model.ImageItem;
import com.squareup.picasso.Picasso;

import info.calraro.MyApp;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class SocialCardFragment extends Fragment implements View.OnClickListener
{
    private Picasso imageLoader;

    private ImageView thumbView;

    private EditText nameEdit;

    /**
     * Set only by the sex radio group listener and saved as is by buildIdentityData, so it stays
     * null until a radio button check fires that listener.
     */
    private String sex;

    private RadioGroup sexGroup;

    private EditText likeEdit;

    private EditText signatureEdit;

    private CheckBox cardCheckBox;

    private TextView submitView;

    /**
     * Supplies the stored social identity and the current identity type; onCreateView initialises
     * its databases before loadData reads from it.
     */
    private com.bellebex.main.d.identity.IdentityDoc socialIdentityStore;
    private com.bellebex.main.data.business.UserSessionApi businessIdentityStore;

    /**
     * File URL of the last avatar picked or cropped, set only by showAvatar; loadData shows the
     * stored avatar without setting this, and buildIdentityData saves whatever it holds as the
     * photo path.
     */
    private String imagePath;
    private MyApp app;

    /**
     * The order matches the `which` cases in showAvatarDialog: index 0 opens the picture selector
     * and index 1 opens the camera.
     */
    private String[] dialogItems= {"选择本地图片", "拍照"};

    /**
     * These codes tell onActivityResult which started activity the result belongs to.
     */
    private static final int REQUEST_GALLERY     = 0;   //打开相册
    private static final int REQUEST_CAMERA      = 1;   //打开相机
    private static final int REQUEST_SELECT_PICTURE     = 2;   //打开相册选择
    private static final int REQUEST_CROP     = 3;   //裁剪

    /**
     * The camera writes to this name at the root of external storage, and the REQUEST_CAMERA
     * branch rebuilds the same File to crop it, so both places must use one name.
     */
    private static final String FACE_IMAGE_FILE_NAME = "faceImage.jpg";

    /**
     * The order matters: bindViews must run before the steps that use the view fields, and
     * listeners are bound before loadData, so loadData's sexGroup.check fires the listener that
     * sets sex, and a change to the checkbox reaches PersonalActivity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle saveInstanceState)
    {
        imageLoader = Picasso.with(getActivity());

        socialIdentityStore = (com.bellebex.main.d.identity.IdentityDoc )ServiceFactory.create(com.bellebex.main.d.identity.IdentityDoc.class);
        socialIdentityStore.initDatabases(getActivity());
        businessIdentityStore = (com.bellebex.main.data.business.UserSessionApi)ServiceFactory.create(com.bellebex.main.data.business.UserSessionApi.class);
        View layout = inflater.inflate(R.layout.activity_dcard_fragment, null);
        app = (MyApp) getActivity().getApplication();
        bindViews(layout);
        bindListeners();
        loadData();
        return layout;
    }

    private void loadData()
    {
        // Every read is inside the try, so a null card or a null sex, which throws at equals, is
        // swallowed and the fields after that point keep their inflated values.
        CISocialIdentityData socialCard = socialIdentityStore.getSocialIdentity(getActivity());
        try
        {
            String avatarPath = socialCard.getBigphotorespath();
            String name = socialCard.getNickname();
            String sex = socialCard.getWoorman();
            String like = socialCard.getInterest();
            String signature = socialCard.getSlogan();

            // isActive is true only when the stored identity type is SOCIAL.
            boolean isActive = socialIdentityStore.getIdentityType(getActivity()) == CICommonIdentityData.IDENTITY_TYPE.SOCIAL;
            String path = avatarPath;
            imageLoader.load(path)
                    .fit()
                    .into(thumbView);

            nameEdit.setText(name);
            // Any value other than the radio0 string, including an empty one, selects radio1.
            if (sex.equals("男"))
            {
                sexGroup.check(R.id.radio0);
            }
            else
            {
                sexGroup.check(R.id.radio1);
            }
            likeEdit.setText(like);
            signatureEdit.setText(signature);
            // setChecked fires the card listener only when the state actually changes, which then
            // reports the type to PersonalActivity.
            cardCheckBox.setChecked(isActive);

        }
        catch (Exception ex)
        {

        }
    }

    private void bindViews(View layout)
    {
        thumbView = (ImageView)layout.findViewById(R.id.dcard_thumb);
        nameEdit = (EditText)layout.findViewById(R.id.dcard_name);
        sexGroup = (RadioGroup)layout.findViewById(R.id.dcard_sex_group);
        likeEdit = (EditText)layout.findViewById(R.id.dcard_like);
        signatureEdit = (EditText)layout.findViewById(R.id.dcard_qianming);
        cardCheckBox = (CheckBox)layout.findViewById(R.id.dcard_card);
        submitView = (TextView)layout.findViewById(R.id.dcard_submit);
    }

    private void bindListeners()
    {
        thumbView.setOnClickListener(this);

        submitView.setOnClickListener(this);

        sexGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Ids other than the two radio buttons leave sex unchanged.
                switch (checkedId)
                {
                    case R.id.radio0:
                        sex = "男";
						Toast.makeText(getActivity(), "1" + sex, Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.radio1:
                        sex = "女";
						Toast.makeText(getActivity(), "0" + sex, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });

        cardCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Casts the host to PersonalActivity; checked selects the SOCIAL identity type and
                // unchecked selects BUSINESS.
                if (isChecked)
                {
                    ((PersonalActivity)getActivity()).setIdentityType(CICommonIdentityData.IDENTITY_TYPE.SOCIAL);
                }
                else
                {
                    ((PersonalActivity)getActivity()).setIdentityType(CICommonIdentityData.IDENTITY_TYPE.BUSINESS);
                }
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        // One listener serves both the thumbnail and the submit view; any other id is ignored.
        switch (v.getId())
        {
            case R.id.dcard_submit:
                submit();
                break;
            case R.id.dcard_thumb:
                showAvatarDialog();
                break;
        }
    }

    /**
     * Saving is left entirely to the host activity.
     */
    private void submit()
    {
        ((PersonalActivity)getActivity()).saveCards();
    }

    /**
     * Builds a new record on each call from the current UI state: the text fields are trimmed,
     * while sex and imagePath are copied as is. Any exception, such as one from reading
     * app.profileData, makes it return null, so callers must check for null.
     */
    public CISocialIdentityData buildIdentityData()
    {
        CISocialIdentityData socialIdentity = null;
        try
        {
            socialIdentity = new CISocialIdentityData();
            socialIdentity.setUser_id(app.profileData.getUser_id());
            socialIdentity.setBigphotorespath(imagePath);
            socialIdentity.setNickname(nameEdit.getText().toString().trim());
            socialIdentity.setWoorman(sex);
            socialIdentity.setInterest(likeEdit.getText().toString().trim());
            socialIdentity.setSlogan(signatureEdit.getText().toString().trim());
            socialIdentity.setIdentitytype(CICommonIdentityData.IDENTITY_TYPE.SOCIAL);
        }
        catch (Exception ex)
        {
            socialIdentity = null;
        }
        return socialIdentity;
    }


    /**
     * Create the dialog.
     */
    private void showAvatarDialog() {
        new AlertDialog.Builder(getActivity()).setTitle("设置头像").setItems(
                dialogItems,

                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case 0:

                                // 打开相册
                                Intent intentImage = new Intent(getActivity(), SelectPictureActivity.class);
                                // The shared PictureLoader is cleared, refilled from the device
                                // and capped at one pick before launch, because
                                // SelectPictureActivity reads its pictures and limit in onCreate.
                                PictureLoader.getInstance().clear();
                                PictureLoader.getInstance().loadPictures(getActivity());
                                PictureLoader.getInstance().setMaxConcurrent(1);
                                startActivityForResult(intentImage, REQUEST_SELECT_PICTURE);

                                break;
                            case 1:

                                Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                                // When storage is not mounted, no output file is requested, and
                                // the REQUEST_CAMERA branch later shows a toast instead of
                                // cropping.
                                if (StorageUtils.isExternalStorageMounted()) {
                                    // 判断存储卡是否可以用，可用进行存储，注意：这样拍摄的相片是原始照片！！
                                    it.putExtra(MediaStore.EXTRA_OUTPUT,
                                            Uri.fromFile(new File(Environment.getExternalStorageDirectory(), FACE_IMAGE_FILE_NAME)));
                                }

                                // 开启照相通道
                                startActivityForResult(it, REQUEST_CAMERA);

                                break;
                        }
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed results are passed to super without any handling.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case REQUEST_GALLERY:
                cropImage(data.getData());
                break;
            case REQUEST_CAMERA:
                // Reads back the file that was named as the camera output when it was launched.
                if (StorageUtils.isExternalStorageMounted()) {
                    File path = Environment.getExternalStorageDirectory();
                    File file = new File(path, FACE_IMAGE_FILE_NAME);
                    cropImage(Uri.fromFile(file));
                } else {
                    Toast.makeText(getActivity(), "未找到存储卡，无法存储照片！", Toast.LENGTH_LONG)
                            .show();
                }

                break;
            case REQUEST_SELECT_PICTURE:
                // The selector returns its active pictures under "image_list"; only the first is
                // shown, which matches the one-picture limit, and it is not cropped.
                ArrayList<ImageItem> activePictures = (ArrayList<ImageItem>)data.getSerializableExtra("image_list");
                showAvatar(activePictures.get(0).sourcePath);
                break;
            case REQUEST_CROP:
                // The cropped bitmap is stored as the avatar file that buildIdentityData saves.
                Bitmap cropped = data == null ? null : (Bitmap) data.getParcelableExtra("data");
                // The random UUID gives each crop its own cache file; when no bitmap is returned,
                // saved stays empty and the avatar is left unchanged.
                String saved = cropped == null ? "" : BitmapUtils.saveBitmap(cropped, CacheUtils.getBaseCachePath(getActivity()) + "cuttmp_" + UUID.randomUUID() + ".jpg");
                if (!TextUtils.isEmpty(saved)) {
                    showAvatar(saved);
                }
                break;
            default:
                break;
        }

        // super is also called after a handled result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the system crop activity for a 1:1 crop at 320 by 320 that is returned inline as a
     * bitmap, which the REQUEST_CROP branch reads from the "data" extra.
     */
    public void cropImage(Uri uri) {

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 下面这个crop = true是设置在开启的Intent中设置显示的View可以剪裁
        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 320);
        intent.putExtra("outputY", 320);
        intent.putExtra("return-data", true);

        startActivityForResult(intent, REQUEST_CROP);  //设置裁剪功能,然后重新把裁剪后的图片传递给onActivityResult();
    }

    private void showAvatar(String avatarPath)
    {
        imagePath = "file://" + avatarPath;
        imageLoader.load(imagePath)
                .resize(thumbView.getWidth(), thumbView.getHeight())
                .centerCrop()
                .into(thumbView);
    }

    /**
     * Lets the host tick the checkbox, which reports SOCIAL through the listener if the state
     * changes; exceptions, such as from a call made before the views are bound, are printed rather
     * than thrown.
     */
    public void selectCard()
    {
        try
        {
            cardCheckBox.setChecked(true);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    /**
     * Mirrors selectCard: an actual change reports BUSINESS through the listener.
     */
    public void deselectCard()
    {
        try
        {
            cardCheckBox.setChecked(false);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
