/*
 * Lets the user cut part of an image file in a CutImageView and returns the result. On first
 * becoming visible, onStart reads the cut height and image path from the intent, and loadImage
 * decodes the file and scales it into a size range before showing it. The cut button saves the cut
 * bitmap as a JPEG in the cache directory and finishes with RESULT_OK and its file URL under
 * "image_path". Both bitmaps are recycled in onDestroy.
 */
package com.bellebex.main.picture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.bellebex.main.R;
import com.bellebex.main.base.BaseActivity;
import com.bellebex.main.util.BitmapUtils;
import com.bellebex.main.util.CacheUtils;
import com.weimi.viewlib.photoview.CutImageView;

import java.io.FileNotFoundException;
import java.util.UUID;

public class CutActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = "CutActivity";

    private static final int COMPRESS_QUALITY = 90;
    private CutImageView cutImageView;

    private Bitmap cutBitmap;
    private String imagePath;

    private int cutHeight;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(aspectRatioXKey, aspectRatioX);
        outState.putInt(aspectRatioYKey, aspectRatioY);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        aspectRatioX = savedInstanceState.getInt(aspectRatioXKey);
        aspectRatioY = savedInstanceState.getInt(aspectRatioYKey);
    }

    private int aspectRatioX;
    private int aspectRatioY;

    private final String aspectRatioXKey = "aspect_ratio_x";
    private final String aspectRatioYKey = "aspect_ratio_y";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Setup runs in onStart only the first time the activity becomes visible, so the
        // layout, image and crop are kept when it comes back.
        if(cutImageView != null){
            return;
        }
        setContentView(R.layout.activity_cut);

        cutImageView = (CutImageView) findViewById(R.id.CutImageView);

        findViewById(R.id.cutCloseIB).setOnClickListener(this);

        Intent intent = getIntent();
        // Falls back to 144 when the caller passes no cutHeight.
        cutHeight = intent.getIntExtra("cutHeight", 144);
        cutImageView.setCutHeight(cutHeight);
        imagePath = intent.getStringExtra("image_path");
        // Strips the URL prefix so decodeFile gets a plain path; the caller must supply
        // image_path.
        imagePath = imagePath.replace("file://", "");
        loadImage();
    }

    Bitmap bitmap;
    protected void loadImage() {

        try {
            bitmap = BitmapUtils.decodeFile(imagePath);
            // Scaling happens only when the height is outside 500 to 1920 or the width is outside
            // 500 to 1080.
            if(bitmap.getHeight() < 500 || bitmap.getWidth() < 500 || bitmap.getHeight() > 1920 || bitmap.getWidth() > 1080)
            {
                Matrix matrix = new Matrix();

                float scaleH = 1;
                float scaleW = 1;

                float height = (float) bitmap.getHeight();
                float width = (float) bitmap.getWidth();

                if(height < 500.0F)
                    scaleH = 500.0F / height;
                else if(height > 1920.0F)
                    scaleH = 1920.0F / height;
                if(width < 500.0F)
                    scaleW = 500.0F / width;
                else if(width > 1080.0F)
                    scaleW = 1080.0F / width;
                // The smaller factor is used for both axes to keep the aspect ratio: a 400 wide,
                // 2400 high image gives scaleW 1.25 and scaleH 0.8, so 0.8 wins and the result is
                // 320 by 1920, which can leave one side below 500.
                if(scaleW < scaleH)
                    scaleH = scaleW;
                else
                    scaleW = scaleH;

                matrix.postScale(scaleW, scaleH);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                cutImageView.setImageBitmap(bitmap);
            }

            cutImageView.setImageBitmap(bitmap);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(CutActivity.this, "文件不存在",Toast.LENGTH_SHORT).show();
            CutActivity.this.finish();
        }
        findViewById(R.id.btn_cut).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btn_cut) {
            cutBitmap = cutImageView.getCutedBitmap();
            // The UUID name gives each cut its own cache file; an empty or null result from
            // saveBitmap is treated as a failure.
            String saved = BitmapUtils.saveBitmap(cutBitmap, CacheUtils.getBaseCachePath(CutActivity.this) + "cuttmp_" + UUID.randomUUID() + ".jpg");
            String path = TextUtils.isEmpty(saved) ? "" : "file://" + saved;
            if(TextUtils.isEmpty(path)){
                Toast.makeText(CutActivity.this, "图片截取失败", Toast.LENGTH_SHORT).show();
            }else {
                Intent it = new Intent();
                it.putExtra("image_path", path);
                setResult(Activity.RESULT_OK, it);
                finish();
            }
        }else if(view.getId() == R.id.cutCloseIB){
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The result is passed on as a saved file path, so recycling here does not affect it.
        if(cutBitmap != null){
            cutBitmap.recycle();
            cutBitmap = null;
        }
        if(bitmap != null){
            bitmap.recycle();
            bitmap = null;
        }
    }
}
