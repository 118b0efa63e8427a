/*
 * Copies picked photos into app-specific external storage under images/bigphoto or images/cardpics
 * and reports the outcome through a PhotoCallback. Each save method calls onStart first, makes any
 * missing folders, decodes each source through BitmapUtils within size bounds and writes it back
 * out. It then reports onFailure, or a path hook followed by onSuccess, and usually ends with
 * onFinish. The shared singleton holds only two constant folder names; the Context passed in
 * supplies the storage root.
 */
package com.bellebex.main.picture;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.bellebex.main.Logger;
import com.bellebex.main.service.callback.BaseCallback;
import com.bellebex.main.util.BitmapUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.UUID;

public class PhotoCache {
    /**
     * Pixel bounds used for both width and height when decoding the big and small copies in
     * saveBigPhoto.
     */
    public static final int smallThumbSize = 90;
    public static final int bigThumbSize = 300;
    //卡片图片尺寸
    private static final int cardWidth = 1080;
    /**
     * Card pictures are decoded within a 1080 by 810 bound, a 4:3 shape.
     */
    private static final int cardHeight = 810;


    private static final PhotoCache instance = new PhotoCache();

    private final String bigPhotoDir;
    private final String cardPicDir;

    public PhotoCache() {
        bigPhotoDir = "images/bigphoto";
        cardPicDir = "images/cardpics";
    }

    public static PhotoCache getInstance() {
        return instance;
    }

    //保存大图以及小图后, 回调路径
    public void saveBigPhoto(final Context context, final String oldPhotoPath, String ext,
                             final PhotoCallback callback) {
        callback.onStart();
        Log.e("path", oldPhotoPath);
        String oldPath = oldPhotoPath.replace("file://", "");

        //创建file的包名为images的文件夹
        File path = new File(context.getExternalFilesDir(null) + "/images");
        // The parent images folder must exist before bigphoto can be made, because mkdir creates
        // only the last level of the path.
        if (!path.exists()) {
            try {
                path.mkdir();
            } catch (Exception e) {
                e.printStackTrace();
                callback.onFailure(null);
                return;
            }
        }
        File path2 = new File(context.getExternalFilesDir(null) + "/images/bigphoto/");
        if (!path2.exists()) {
            try {
                path2.mkdir();
            } catch (Exception e) {
                e.printStackTrace();
                callback.onFailure(null);
                return;
            }
        }

        //一张图是大图，一张图是小图
        Bitmap bitmap = BitmapUtils.decodeSampledFile(oldPath, bigThumbSize, bigThumbSize);
        // The name is ext, an underscore and the current milliseconds, e.g. ext "jpg" gives
        // jpg_<millis>.
        String newPath = context.getExternalFilesDir(null) + "/images/bigphoto/" +
                ext + "_" + System.currentTimeMillis();

        //保存大图
        String finalBigPath = BitmapUtils.saveBitmap(bitmap, newPath);


        Bitmap bitmap2 = BitmapUtils.decodeSampledFile(oldPath, smallThumbSize, smallThumbSize);
        // The clock is read again, so the small name may carry a later millisecond than the big
        // one; the _small suffix keeps the two names apart even when the clock has not moved.
        String newPath2 = context.getExternalFilesDir(null) + "/images/bigphoto/" +
                ext + "_" + System.currentTimeMillis() + "_small";

        //保存压缩图
        String finalSmallPath = BitmapUtils.saveBitmap(bitmap2, newPath2);
        // saveBitmap's result serves only as a success flag: an empty or null result from either
        // save counts as failure.
        if (TextUtils.isEmpty(finalBigPath) || TextUtils.isEmpty(finalSmallPath)) {
            callback.onFailure(null);
        } else {
            Logger.log("bigphotopath", newPath + " : " + newPath2);
            // Reports the paths built above rather than the strings that saveBitmap returned.
            callback.onImageSavedSuccess(newPath, newPath2);
            callback.onSuccess();
        }

        // The source file is deleted only when both copies were saved.
        File fdelete = new File(oldPath);
        if (fdelete.exists() && !TextUtils.isEmpty(finalBigPath) && !TextUtils.isEmpty(finalSmallPath)) {
            fdelete.delete();
        }
        // onFinish runs after the deletion step, on both success and save failure; the folder
        // failures above return before reaching it.
        callback.onFinish();
    }


    public void logPathOnly(final Context context, final String oldPhotoPath, String ext,
                            final PhotoCallback callback) {
        callback.onStart();
        Log.e("path", oldPhotoPath);
        String oldPath = oldPhotoPath.replace("file://", "");
    }

    /**
     * Returns null if a folder cannot be made or an image cannot be saved, otherwise one new path
     * per input. An empty input
     * list gives onFailure and an empty list.
     */
    public ArrayList<String> saveCardPics(final Context context, final ArrayList<String> oldPhotoPaths,
                                          final PhotoCallback callback) {

        ArrayList<String> newPhotoPaths = new ArrayList<>();

        callback.onStart();
        //创建file的包名为images的文件夹
        File path = new File(context.getExternalFilesDir(null) + "/images");
        if (!path.exists()) {
            try {
                path.mkdir();
            } catch (Exception e) {
                e.printStackTrace();
                callback.onFailure(null);
                return null;
            }

        }
        File path2 = new File(context.getExternalFilesDir(null) + "/images/cardpics/");
        if (!path2.exists()) {
            try {
                path2.mkdir();
            } catch (Exception e) {
                e.printStackTrace();
                callback.onFailure(null);
                return null;
            }

        }


        // Counter added to each name so pictures saved within the same millisecond still get
        // distinct files, e.g. <millis>_0 and <millis>_1.
        int i = 0;


        for (String oldPhotoPath : oldPhotoPaths) {

            Log.e("path", oldPhotoPath);

            //压缩二次采样保存
            Bitmap bitmap = BitmapUtils.decodeSampledFile(oldPhotoPath, cardWidth, cardHeight);
            String newPath = context.getExternalFilesDir(null) + "/images/cardpics/" +
                    System.currentTimeMillis() + "_" + i++;
            // Stops at the first picture that fails to save. Files already written stay on disk
            // but are not returned, and here onFinish is called, unlike the folder failures above.
            if (TextUtils.isEmpty(BitmapUtils.saveBitmap(bitmap, newPath))) {
                callback.onFailure(null);
                callback.onFinish();
                return null;
            }
            newPhotoPaths.add(newPath);
        }

        // Reached with zero paths only when the input list is empty, because any failed save has
        // already returned null.
        if (newPhotoPaths.size() == 0) {
            callback.onFailure(null);
        } else {
            // The pair hook gets empty strings; the card paths reach the caller through the return
            // value instead.
            callback.onImageSavedSuccess("", "");
            callback.onSuccess();
        }
        callback.onFinish();

        return newPhotoPaths;
    }


    //保存原图, 回调路径集合
    @Deprecated
    public void saveBigPhotos(ArrayList<String> oldPhotoPaths,
                              final PhotoCallback callback) {
        callback.onStart();
        ArrayList<String> newPhotoPaths = new ArrayList<>();
        for (String oldPhotoPath : oldPhotoPaths) {
            // Copies each file byte for byte to a random UUID name under images/bigphoto on the
            // shared external storage root, not the app folder used above, and does not create
            // that folder.
            String newPhotoPath = copyFile(new File(oldPhotoPath), new File(Environment.getExternalStorageDirectory().getPath() +
                    "/images/bigphoto/" +
                    UUID.randomUUID()));
            // A failed copy ends the run with onFailure and no onFinish, and copies made before it
            // remain on disk.
            if (TextUtils.isEmpty(newPhotoPath)) {
                callback.onFailure(null);
                return;
            }
            newPhotoPaths.add(newPhotoPath);
        }
        callback.onImagesSavedSuccess(newPhotoPaths);
        callback.onSuccess();
        callback.onFinish();
    }

    /**
     * Copies source to target with a single channel transferTo over the source's full size.
     * Returns the target's absolute path, or null when opening or transferring throws IOException.
     */
    private String copyFile(File source, File target) {
        FileInputStream fi = null;
        FileOutputStream fo = null;
        FileChannel in = null;
        FileChannel out = null;

        try {
            fi = new FileInputStream(source);
            fo = new FileOutputStream(target);
            in = fi.getChannel();
            out = fo.getChannel();
            in.transferTo(0, in.size(), out);
        } catch (IOException e) {
            e.printStackTrace();

            return null;
        } finally {
            // Errors while closing are only printed, so a completed transfer still returns its
            // path.
            try {
                fi.close();
                in.close();
                fo.close();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return target.getAbsolutePath();
    }


    /**
     * Gives every hook an empty default, so callers override only the events they need. The two
     * image hooks carry the path pair from saveBigPhoto and the path list from saveBigPhotos.
     */
    public static abstract class PhotoCallback extends BaseCallback {
        @Override
        public void onSuccessReturn(String id) {
        }

        @Override
        public void onAddSuccess() {

        }

        @Override
        public void onDelSuccess() {

        }

        @Override
        public void onStart() {
        }

        @Override
        public void onFinish() {
        }



        public void onImageSavedSuccess(String bigPath, String smallPath) {

        }

        public void onImagesSavedSuccess(ArrayList<String> objects) {
        }
    }
}
