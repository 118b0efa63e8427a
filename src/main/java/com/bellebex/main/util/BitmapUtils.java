/*
 * Decodes, samples, crops, scales, rotates and saves Android bitmaps for image files and
 * resources. The decoding helpers run two passes: a bounds-only pass fills BitmapFactory.Options
 * with the image size, a sample size is computed from that size, and a second pass decodes the
 * reduced bitmap. Rotation reads the orientation stored in the MediaStore row for a path. It then
 * either rotates a bitmap in memory or writes a rotated JPEG into the picture cache directory and
 * returns that path. toRoundedCorners, scaleWidth and scaleHeight recycle the bitmap they are
 * given, so callers must stop using the argument after calling them.
 */
package com.bellebex.main.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.bellebex.main.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapUtils {
	
	private static final String TAG = "BitmapUtils";
	/**
	 * When true, the rotation helpers log a timestamp after each step, which shows how long
	 * decoding, rotating and saving take.
	 */
	private static final boolean DEBUG = true;
	
	/**
	 * Takes the smaller of the two rounded-up ratios; an image already within both limits keeps 1.
	 * Example: 4000x3000 for 1000x1000 gives heightRatio 3 and widthRatio 4, so the result is 3.
	 * reqWidth and reqHeight must be positive.
	 */
	public static int calculateInSampleSize(		
			int width, int height, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		
		if (height > reqHeight || width > reqWidth) {
			int heightRatio = (int) Math.ceil((float) height / (float) reqHeight);
			int widthRatio = (int) Math.ceil((float) width / (float) reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		
		return inSampleSize;
	}

	/**
	 * Divides the shorter side by its requested size and rounds up: height over reqHeight for
	 * landscape images, width over reqWidth for portrait and square ones. Example: 4000x3000 for
	 * 800x600 gives ceil(3000 / 600) = 5, and 3000x4000 for 600x800 also gives 5. There is no
	 * separate branch for images that are already small enough, but for positive sizes the ceiling
	 * is still at least 1.
	 */
	public static int calculateSampleSizeForFit(int width, int height, int reqWidth, int reqHeight){
		if(width > height){
			return (int) Math.ceil((float) height / (float) reqHeight);
		}
		else if(width < height){
			return (int) Math.ceil((float) width / (float) reqWidth);
		}else{
			return (int) Math.ceil((float) width / (float) reqWidth);
		}
	}
	
	/**
	 * Decodes a resource at reduced size. The same Options object carries the measured bounds into
	 * calculateInSampleSize and then carries the sample size into the second decode.
	 */
	public static Bitmap decodeSampledResource(Resources res, int resId,
            int reqWidth, int reqHeight) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options.outWidth,
        		options.outHeight, reqWidth, reqHeight);

        // Must be reset here; otherwise the second decode would again return only bounds and no
        // bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);	
	}

	/**
	 * Same two-pass decode as decodeSampledResource, but it reads a file path and uses
	 * calculateSampleSizeForFit.
	 */
	public static Bitmap decodeSampledFile(String localFile, int reqWidth, int reqHeight){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(localFile, options);
        
        options.inSampleSize = calculateSampleSizeForFit(options.outWidth,
        		options.outHeight, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(localFile, options);	
	}
	
	/**
	 * crop to fill view
	 * @param imageView
	 * @param sourceBmp
	 * @return
	 */
	public static Bitmap cropToView(ImageView imageView, Bitmap sourceBmp){
		// These are zero until the view has been laid out, and Bitmap.createBitmap rejects a zero
		// width or height, so call this only after layout.
		int resultWidth = imageView.getWidth();
		int resultHeight = imageView.getHeight();

		return cropCenter(resultWidth, resultHeight, sourceBmp);
	}
	
	/**
	 * crop the center part of source bitmap
	 * @param cropWidth
	 * @param cropHeight
	 * @param sourceBmp
	 * @return the center part of source bitmap
	 */
	public static Bitmap cropCenter(int cropWidth, int cropHeight, Bitmap sourceBmp){
		Bitmap cropBmp = null;
		final int sourceWidth = sourceBmp.getWidth();
		final int sourceHeight = sourceBmp.getHeight();
		int x = 0, y = 0;
		
		// The offsets centre the crop window. Example: a 1000x800 source cropped to 600x600 gives
		// x = 200 and y = 100. When the source is smaller than the crop on an axis, the offset
		// stays 0, and Bitmap.createBitmap then throws because the window runs past the source
		// edge.
		if(sourceHeight > cropHeight){
			y = Math.round(((float) sourceHeight - cropHeight) / 2f);
		}
		if(sourceWidth > cropWidth){
			x = Math.round(((float) sourceWidth - cropWidth) / 2f);
		}
		
		cropBmp = Bitmap.createBitmap(sourceBmp, 
				x, y, cropWidth, cropHeight);
		
		return cropBmp;
	}
	
	/**
	 * Returns null rather than throwing when the file exists but BitmapFactory cannot decode it; a
	 * missing file throws FileNotFoundException from the stream constructor.
	 */
	public static Bitmap decodeFile(String strFileName) throws FileNotFoundException{
		InputStream in = new FileInputStream(strFileName);
		Bitmap bmp = BitmapFactory.decodeStream(in);
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmp;
	}
	
	/**
	 * Always writes JPEG at quality 80 whatever the file extension, after deleting any existing
	 * file at the path. Returns strSavePath on success, and the initial savePath value when the
	 * file cannot be created or opened or compression fails.
	 */
	public static String saveBitmap(Bitmap bitmap, String strSavePath){
    	String savePath = "";
    	
    	File f = new File(strSavePath);
    	Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
    	OutputStream stream = null;
    	
    	try {
			if(f.exists())
				f.delete();
			f.createNewFile();
			stream = new FileOutputStream(strSavePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return savePath;
		} catch (IOException e) {
			e.printStackTrace();
			return savePath;
		}
    	
    	Logger.log(TAG, "saveBitmap2file " + bitmap.getWidth() + " " + bitmap.getHeight());
    	
		final int quality = 80;
		// The stream is closed on both branches, and only a successful compress sets the returned
		// path.
		if(bitmap.compress(format, quality, stream)){
			try {
				stream.flush();
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			savePath = strSavePath;
		}else{
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return savePath;
    }
	
	/**
	 * Cuts the bitmap to a circle of diameter 2 * strokeWidth. A rounded rectangle whose corner
	 * radius is half its side is drawn as a mask, and SRC_IN then keeps the bitmap's pixels only
	 * inside it. The input is recycled, so callers must not use it afterwards.
	 */
	public static Bitmap toRoundedCorners(Bitmap bitmap, int strokeWidth) {  
        Bitmap output = Bitmap.createBitmap(strokeWidth * 2, strokeWidth * 2, Bitmap.Config.ARGB_8888);  
        Canvas canvas = new Canvas(output);  
      
        final int color = 0xff424242;  
        final Paint paint = new Paint();  
        final Rect rect = new Rect(0, 0, strokeWidth * 2, strokeWidth * 2);  
        final RectF rectF = new RectF(rect);  
        final float roundPx = strokeWidth;  
      
        paint.setAntiAlias(true);  
        canvas.drawARGB(0, 0, 0, 0);  
        paint.setColor(color);  
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);  
      
        // The mode is set only after the mask is drawn, so it applies to the bitmap draw below and
        // not to the mask itself.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Each axis is stretched on its own to exactly 2 * strokeWidth, so the aspect ratio is not
        // kept. Example: with strokeWidth 50, a 400x200 source is scaled in width by 0.25 to
        // 100x200, then in height by 0.5 to 100x100.
        if (bitmap.getWidth() > strokeWidth * 2){
        	bitmap = scaleWidth(bitmap, strokeWidth * 2f / bitmap.getWidth());
        }
        if (bitmap.getHeight() > strokeWidth * 2){
        	bitmap = scaleHeight(bitmap, strokeWidth * 2f / bitmap.getHeight());
        }
        
        // These checks enlarge any axis that is smaller than the target, whether it started small
        // or came out short after the shrinking above.
        if (bitmap.getWidth() < strokeWidth * 2){
        	bitmap = scaleWidth(bitmap, strokeWidth * 2f / bitmap.getWidth());
        }
        if (bitmap.getHeight() < strokeWidth * 2){
        	bitmap = scaleHeight(bitmap, strokeWidth * 2f / bitmap.getHeight());
        }
        // Source and destination rectangles are the same square, so the bitmap must already be 2 *
        // strokeWidth on each side to fill the circle.
        canvas.drawBitmap(bitmap, rect, rect, paint);  
        bitmap.recycle();
      
        return output;  
    }
    
    /**
     * Stretches only horizontally by ratio, with filtering, and recycles the source; scaleHeight
     * does the same vertically. Callers keep only the returned bitmap.
     */
    private static Bitmap scaleWidth(Bitmap bitmap, float ratio){
        final Matrix matrix = new Matrix();
        matrix.postScale(ratio, 1f);

        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, 
        		bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();

        return newBitmap;
    }
    
    private static Bitmap scaleHeight(Bitmap bitmap, float ratio){
        final Matrix matrix = new Matrix();
        matrix.postScale(1f, ratio);

        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, 
        		bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();

        return newBitmap;
    }
    
    /**
     * get bitmap from local file and scale it
     * @param path path of the local file
     * @param destWidth dest width of the bitmap
     * @param destHeight dest height of the bitmap
     * @return the scaled bitmap
     */
    public static Bitmap decodeSampledFileByBounds(String path, float destWidth, float destHeight) throws IOException{
    	final BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds = true;
    	InputStream is = new FileInputStream(path);
    	// In bounds-only mode decodeStream returns no bitmap, and only options.outWidth and
    	// outHeight are used. The stream is reopened below because this one has already been read.
    	Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
    	is.close();
    	options.inJustDecodeBounds = false;
    	
    	
    	int width = options.outWidth;
    	int height = options.outHeight;
    	int sampleSize =1;
    	// The sample size is the longer side over its target, truncated. A square image is sampled
    	// by its width. Example: 3000x2000 with destWidth 800 gives 3.
    	if(width >= height && width > destWidth)
    		sampleSize = (int)((float)width / destWidth);
    	else if(width < height  && height > destHeight)
    		sampleSize = (int)((float)height/ destHeight);
    	
    	// Keeps the sample size at least 1 whenever the division yields 0 or less.
    	if(sampleSize <= 0)
    		sampleSize =1;
    	options.inSampleSize = sampleSize;
    	// RGB_565 uses two bytes per pixel instead of four and has no alpha, which halves the
    	// memory for the decoded photo.
    	options.inPreferredConfig = Bitmap.Config.RGB_565;
    	is = new FileInputStream(path);
    	bitmap = BitmapFactory.decodeStream(is, null, options);
    	is.close();
    	
    	// The result is re-encoded by compressToLimit, so the caller gets a fresh decode of JPEG
    	// bytes.
    	return compressToLimit(bitmap);
    }
    
    /*
     * compress bitmap to 100K
     */
    public static Bitmap compressToLimit(Bitmap bm){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();         
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int options = 100;
        while( baos.toByteArray().length / 1024 > 100 && options >= 0) {     
            baos.reset();
            bm.compress(Bitmap.CompressFormat.JPEG, options, baos); 
            options -= 10;
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        bm = BitmapFactory.decodeStream(isBm, null, null);
        return bm; 
    }
    
    /*
     * get the size of the image, returns {0, 0} if the path is null
     */
    public static int[] getImageSize(String imagePath){
    	int[] imageSize = {0, 0};
    	if(imagePath == null)
    		return imageSize;
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(imagePath, options);
    	imageSize[0] = options.outWidth;
    	imageSize[1] = options.outHeight;
    	return imageSize;
    }

	/*
	 * get the rotation angle of an image from the MediaStore orientation column
	 */
    public static int getExifOrientation(String imagePath, Context context){
		int rotation = 0;
		String[] thumbColumns = { 
				MediaStore.Images.Media._ID, 
				MediaStore.Images.Media.DISPLAY_NAME, 
				MediaStore.Images.Media.DATA
				};
		ContentResolver cr = context.getContentResolver();
		// The query passes a null projection, so every column is returned and ORIENTATION is found
		// by name.
		Cursor thumbCursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				null, 
				MediaStore.Images.Media.DATA + "= ?", 
				new String[] { String.valueOf(imagePath) }, 
				null);
		if(thumbCursor.moveToNext()){
			rotation = thumbCursor.getInt(thumbCursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
		}
		thumbCursor.close();
		return rotation;
	}
    
    /**
     * Rotates by rotateAngle degrees with filtering and returns a new bitmap sized to the rotated
     * bounds; for example, turning a 400x300 bitmap by 90 gives 300x400. The source bitmap is not
     * recycled.
     */
    public static Bitmap rotateBitmap(Bitmap originBmp, int rotateAngle){
    	Matrix rotator = new Matrix();
		rotator.setRotate(rotateAngle);
		Bitmap rotatedBmp = Bitmap.createBitmap(originBmp, 0, 0, 
				originBmp.getWidth(), originBmp.getHeight(),
				rotator, true);
		return rotatedBmp;
    }
    
    /**
     * Returns the path of a file that shows the image upright. That is the original path when
     * MediaStore reports 0, and otherwise a rotated copy in the picture cache. The cached copy is
     * looked up by file name alone, so an existing file with that name is returned without
     * decoding again.
     */
    public static String getRotatedImagePath(String strImagePath, Context context){
    	int degree = BitmapUtils.getExifOrientation(strImagePath, context);
    	
    	if (DEBUG) {
			Logger.log(TAG, "getRotation " + System.currentTimeMillis());
		}
    	
    	if(degree != 0){
    		String savePath = getSavePath(strImagePath, context);
    		
    		if (DEBUG) {
    			Logger.log(TAG, "getSavePath " + System.currentTimeMillis());
    		}
    		
    		File rotatedFile = new File(savePath);
    		if(rotatedFile.exists())
    			return savePath;
    		
    		try {
				Bitmap sourceBmp = decodeFile(strImagePath);
				
				if (DEBUG) {
					Logger.log(TAG, "getBitmapFromPath " + System.currentTimeMillis());
				}
				
				Bitmap rotatedBmp = rotateBitmap(sourceBmp, degree);
				
				if (DEBUG) {
					Logger.log(TAG, "getRotatedBitmap " + System.currentTimeMillis());
				}
				
				// From here the returned path is whatever saveBitmap returns, so a failed save
				// yields saveBitmap's failure value instead of the original path. A missing source
				// file leaves the original path.
				strImagePath = saveBitmap(rotatedBmp, savePath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
    		
    	}
		return strImagePath;
    }
    
    /**
     * In-memory counterpart of getRotatedImagePath: returns the same bitmap when the angle is 0
     * and a new rotated one otherwise, without recycling the input.
     */
    public static Bitmap rotateIfNeeded(Bitmap bitmap, String strImagePath, Context context){
    	int degree = BitmapUtils.getExifOrientation(strImagePath, context);
    	
    	if (DEBUG) {
			Logger.log(TAG, "getRotation " + System.currentTimeMillis());
		}
    	
    	if(degree != 0){
    		bitmap = rotateBitmap(bitmap, degree);
			
			if (DEBUG) {
				Logger.log(TAG, "getRotatedBitmap " + System.currentTimeMillis());
			}
    	}
		return bitmap;
    }
    
    /**
     * Builds the cache file path from the part after the last '/'. Example: "/sdcard/DCIM/a.jpg"
     * gives CacheUtils.getPicturePath(context) + "a.jpg". With no slash, position is 0 and the
     * whole string is used.
     */
    public static String getSavePath(String strImagePath, Context context){
    	int position = strImagePath.lastIndexOf("/") + 1;
		String fileName;
		if(position != -1)
			fileName = strImagePath.substring(position);
		else
			fileName = strImagePath;
		String savePath = CacheUtils.getPicturePath(context) + fileName;
		
		return savePath;
    }

}
