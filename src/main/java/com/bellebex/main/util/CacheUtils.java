/*
 * Resolves the app's cache folders and offers helpers for files, properties files, sizes, MD5
 * hashes and a stored integer state. Every folder path goes through buildCachePath. That method
 * roots the path under nscache/ on external storage when storage is mounted, and under the app's
 * internal cache folder otherwise. It creates the folder and yields null if it cannot. The get*Dir
 * methods wrap those paths in File objects. Size queries sum bytes recursively, then either format
 * them with a unit suffix or convert them to a chosen unit. Most failures are swallowed and
 * reported as false, null or zero rather than thrown.
 */
package com.bellebex.main.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * 文件相关工具类
 */
public class CacheUtils {
	/**
	 * Unit selectors for getFileSizeInUnit; any other value makes the conversion return 0.
	 */
	public static final int UNIT_BYTE = 1; // 单位 byte
	public static final int UNIT_KB = 2; // 单位 KB
	public static final int UNIT_MB = 3; // 单位 MB
	public static final int UNIT_GB = 4; // 单位 GB
	/**
	 * Root folder name used only under external storage; internal cache paths do not include it.
	 */
	public static final String CACHE_ROOT_NAME = "nscache";
	/** 下载文件夹名称 */
	public static final String DOWNLOAD_DIR_NAME = "download";
	/** 缓存图片保存文件夹名称 */
	public static final String PICTURE_DIR_NAME = "picture";
	public static final String ICON_DIR_NAME = "icon";

	/**
	 * 判断SDCard是否已挂载
	 */
	public static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts, so read-only or removed storage returns false, which sends
		// buildCachePath to internal storage.
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/** 下载文件夹的保存路径 */
	public static String getDownloadPath(Context cxt) {
		return buildCachePath(DOWNLOAD_DIR_NAME, cxt);
	}

	/** 缓存基础文件夹的保存路径 */
	public static String getBaseCachePath(Context cxt) {
		return getDefaultCachePath(cxt);
	}

	/** 缓存图片的保存路径 */
	public static String getPicturePath(Context cxt) {
		return buildCachePath(PICTURE_DIR_NAME, cxt);
	}

	/** 缓存应用图标的保存路径 */
	public static String getIconPath(Context cxt) {
		return buildCachePath(ICON_DIR_NAME, cxt);
	}

	/** 下载文件夹 */
	public static File getDownloadDir(Context cxt) {
		return getOrCreateDir(getDownloadPath(cxt));
	}

	/** 缓存基础文件夹 */
	public static File getBaseCacheDir(Context cxt) {
		return getOrCreateDir(getBaseCachePath(cxt));
	}

	/** 缓存图片的保存文件夹 */
	public static File getPictureDir(Context cxt) {
		return getOrCreateDir(getPicturePath(cxt));
	}

	/** 缓存应用图标的保存文件夹 */
	public static File getIconDir(Context cxt) {
		return getOrCreateDir(getIconPath(cxt));
	}

	/** 缓存基础文件夹的保存路径 */
	public static String getDefaultCachePath(Context cxt) {
		// A null subfolder makes buildCachePath return the bare root, such as <external>/nscache/
		// or <cache>/.
		return buildCachePath(null, cxt);
	}

	/**
	 * 创建文件夹
	 */
	public static File getOrCreateDir(String path) {
		// A null path comes from buildCachePath when the folder could not be created, and it is
		// passed straight through.
		if (path == null) {
			return null;
		}
		File dir = new File(path);
		// The result of ensureDirectory is not checked, so the returned File may name a folder
		// that does not exist.
		ensureDirectory(path);
		return dir;
	}

	/**
	 * 获取路径
	 *
	 * @param appendDir 文件夹名字
	 */
	public static String buildCachePath(String appendDir, Context cxt) {
		StringBuilder sb = new StringBuilder();
		// The mount state is read on every call, so the same subfolder can resolve to different
		// roots over time.
		if (isExternalStorageMounted()) {
			sb.append(getExternalCachePath());
		} else {
			sb.append(getInternalCachePath(cxt));
		}
		if (!TextUtils.isEmpty(appendDir)) {
			// The trailing separator lets callers append a file name directly, for example
			// picture/ plus a.jpg.
			sb.append(appendDir).append(File.separator);
		}
		String path = sb.toString();
		// Each built path is created on disk before it is returned; if creation fails the result
		// is null.
		if (!ensureDirectory(path)) {
			path = null;
		}
		return path;
	}

	/**
	 * 获取SDCard/nscache/
	 */
	public static String getExternalCachePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator + CACHE_ROOT_NAME + File.separator;
	}

	/** 获取应用程序cache目录 */
	public static String getInternalCachePath(Context cxt) {
		File file = cxt.getCacheDir();
		if (file == null) {
			return null;
		}
		// Ends with a slash so subfolder names can be appended directly, matching the external
		// path form.
		return file.getAbsolutePath() + "/";
	}

	/**
	 *  判断目录是否存在，不存在则创建
	 */
	public static boolean ensureDirectory(String path) {
		File dir = new File(path);
		// A regular file at the path makes exists() true but isDirectory() false; mkdirs then
		// fails, so false is returned.
		boolean dirExists = dir.exists() && dir.isDirectory();
		return dirExists || dir.mkdirs();
	}

	/**
	 *  移动文件
	 * @param deleteSrc  移动后是否删除源文件
	 */
	public static boolean moveFileByPath(String fromPath, String toPath, boolean deleteSrc) {
		File fromFile = new File(fromPath);
		File toFile = new File(toPath);
		return moveFile(fromFile, toFile, deleteSrc);
	}

	/**
	 *  移动文件
	 */
	public static boolean moveFile(final File fromFile, final File toFile, final boolean deleteSrc){
		InputStream in = null;
		OutputStream out = null;
		try{
			// Only an existing regular file is copied; folders and missing paths return false
			// without touching the target.
			if (fromFile.exists() && fromFile.isFile()) {
				in = new FileInputStream(fromFile);
				// Opening the output creates or truncates the target, so an existing destination
				// is overwritten.
				out = new FileOutputStream(toFile);
				byte[] buffer = new byte[1024];
				int read;
				while((read = in.read(buffer)) > 0){
					out.write(buffer, 0, read);
					out.flush();
				}
				if (deleteSrc) {
					// The source is removed only after the full copy, and the delete result is
					// ignored, so true can be returned while the source remains.
					fromFile.delete();
				}
			} else {
				return false;
			}
		} catch(Exception e1){
			return false;
		} finally{
			// Both streams are closed on every path, including the early false return and
			// exceptions.
			IOUtils.close(out);
			IOUtils.close(in);
		}
		return true;
	}

	/**
	 *  判断文件路径是否可写
	 */
	public static boolean isWritableFile(String filePath){
		boolean rst = false;
		try{
			if (!TextUtils.isEmpty(filePath)) {
				File file = new File(filePath);
				// A missing file is reported as not writable, even if its folder would allow
				// creating it.
				rst = file.exists() && file.canWrite();
			}
		} catch (Exception e){
			//ignore
		}
		return rst;
	}

	public static void setFilePermission(String filePath, String permission){
		try{
			// 以参数数组执行，避免路径被拆分成多个参数
			Process process = Runtime.getRuntime().exec(new String[] {"chmod", permission, filePath});
			try {
				// Waiting means chmod has finished before this returns, and destroy then releases
				// the process in every case.
				process.waitFor();
			} finally {
				process.destroy();
			}
		} catch(Exception e){
			//ignore
		}
	}

	/**
	 * 把流的内容写入本地文件
	 *
	 * @param inputStream 输入流
	 * @param FilePath 文件路径
	 * @param rewrite 是否允许重写 true 允许重写 false 禁止重写
	 */
	public static boolean saveStreamToFile(InputStream inputStream,
			String FilePath, boolean rewrite) {
		boolean saveSuccess = false;
		File file = new File(FilePath);
		FileOutputStream fileOutputStream = null;
		try {
			// With rewrite false an existing file is left alone and nothing is written, so the
			// method returns false.
			if (rewrite && file.exists())
				file.delete();
			if (!file.exists() && inputStream != null) {
				// Missing parent folders are created before the output is opened.
				new File(file.getParent()).mkdirs();
				byte[] buffer = new byte[1024];
				fileOutputStream = new FileOutputStream(file);
				int len = 0;
				while ((len = inputStream.read(buffer)) != -1) {
					fileOutputStream.write(buffer, 0, len);
				}
				saveSuccess = true;
			}
		} catch (Exception e) {
			saveSuccess = false;
		} finally {
			IOUtils.close(fileOutputStream);
			// The caller's input stream is closed here in every case, including when nothing was
			// written.
			IOUtils.close(inputStream);
		}
		return saveSuccess;
	}

	/**
	 * 把b写入本地文件
	 *
	 * @param b 文件二进制
	 * @param filePath 文件路径
	 * @param rewrite true 追加到已有文件末尾 false 先清空已有文件再写入
	 */
	public static boolean appendBytesToFile(byte[] b, String filePath, boolean rewrite){
		boolean rst = false;
		File file = new File(filePath);
		RandomAccessFile rf = null;
		try{
			// Following the parameter's meaning, rewrite false deletes and recreates the file,
			// while rewrite true keeps the existing bytes.
			if(file.exists()){
				if (!rewrite) {
					file.delete();
					file.createNewFile();
				}
			} else{
				file.createNewFile();
			}
			// If the file cannot be written, nothing happens and false is returned.
			if(file.canWrite()){
				rf = new RandomAccessFile(file, "rw");
				// Seeking to the current length makes the write an append; after a recreate the
				// length is 0, so writing starts at the beginning.
				rf.seek(rf.length());
				rf.write(b);
				rst = true;
			}
		} catch (Exception e){
			rst = false;
		} finally{
			IOUtils.close(rf);
		}
		return rst;
	}

	/**
	 * 把str写入本地文件
	 *
	 * @param str 文件内容
	 * @param filePath 文件路径
	 * @param rewrite true 追加到已有文件末尾 false 先清空已有文件再写入
	 */
	public static boolean appendStringToFile(String str, String filePath, boolean rewrite){
		// getBytes uses the platform default charset.
		return appendBytesToFile(str.getBytes(), filePath, rewrite);
	}

	/** 写属性文件 */
	public static void writePropertyToFile(String filePath, String filed, String value,
			String commented) {
		// An empty key or path returns silently without touching the file.
		if (TextUtils.isEmpty(filed) || TextUtils.isEmpty(filePath))
			return;
		File file = new File(filePath);
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			if (!file.exists() || !file.isFile()) {
				file.createNewFile();
			}
			fis = new FileInputStream(file);
			Properties properties = new Properties();
			// The existing keys must be loaded before the FileOutputStream below is opened,
			// because opening it truncates the file and the other keys would be lost.
			properties.load(fis);
			properties.setProperty(filed, value);
			fos = new FileOutputStream(file);
			// store rewrites the whole file with the loaded keys plus the new one, using commented
			// as the header comment.
			properties.store(fos, commented);
		} catch (Exception e) {
		} finally {
			IOUtils.close(fis);
			IOUtils.close(fos);
		}
	}

	/** 读属性文件 */
	public static String readPropertyFromFile(String filePath, String filed,
			String def) {
		// An empty key or path returns null, not def.
		if (TextUtils.isEmpty(filed) || TextUtils.isEmpty(filePath))
			return null;
		String filedValue = def;
		File file = new File(filePath);
		FileInputStream fis = null;
		try {
			if (!file.exists() || !file.isFile()) {
				// A missing file is created empty, so reading has the side effect of creating it
				// and then yields def.
				file.createNewFile();
			}
			fis = new FileInputStream(file);
			Properties properties = new Properties();
			properties.load(fis);
			filedValue = properties.getProperty(filed, def);
		} catch (IOException e) {
		} finally {
			IOUtils.close(fis);
		}
		return filedValue;
	}

	/** 批量写属性文件  */
	public static void writePropertiesToFile(String filePath, Map<String, String> params, boolean append,
			String commented) {
		if (null == params || (params.size() == 0) || TextUtils.isEmpty(filePath)) {
			return;
		}
		File file = new File(filePath);
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			if (!file.exists() || !file.isFile()) {
				file.createNewFile();
			}
			Properties properties = new Properties();
			// Without append the existing keys are never loaded, so the file ends up holding only
			// params.
			if (append) {
				fis = new FileInputStream(file);
				properties.load(fis);
			}
			properties.putAll(params);
			fos = new FileOutputStream(file);
			properties.store(fos, commented);
		} catch (Exception e) {
		} finally {
			IOUtils.close(fis);
			IOUtils.close(fos);
		}
	}

	/** 批量读属性文件 */
	public static Map<String, String> readPropertiesFromFile(String filePath,
			String commented) {
		Map<String, String> properties = null;
		if (TextUtils.isEmpty(filePath)) {
			return null;
		}
		File file = new File(filePath);
		FileInputStream fis = null;
		try {
			if (!file.exists() || !file.isFile()) {
				// As with the single read, a missing file is created, which then yields an empty
				// map.
				file.createNewFile();
			}
			fis = new FileInputStream(file);
			Properties prop = new Properties();
			prop.load(fis);
			// The Properties are copied into a plain HashMap; the raw cast works because
			// properties loaded from a stream have String keys and values.
			properties = new HashMap<String, String>((Map) prop);

		} catch (Exception e) {
			// Any failure returns null, which differs from the empty map returned for an empty
			// file.
			properties = null;
		} finally {
			IOUtils.close(fis);
		}
		return properties;
	}

	/**
	 * 复制文件
	 * @param filePath 源文件路径
	 * @param destFilePath 要保存的文件
	 * @param deleteSource 完成后是否删除源文件
	 */
	public static boolean moveExistingFile(final String filePath, final String destFilePath, final boolean deleteSource) {
		File srcFile = new File(filePath);
		// Unlike moveFile this only checks existence, so a folder path gets past here, fails when
		// FileInputStream opens it, and returns false.
		if (!srcFile.exists()) {
			return false;
		}
		File destFile = new File(destFilePath);
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(srcFile);
			fos = new FileOutputStream(destFile);
			byte[] b = new byte[1024];
			int c = 0;
			while ((c = fis.read(b)) != -1) {
				fos.write(b, 0, c);
				fos.flush();
			}
		} catch (Exception e) {
			// ignore
			return false;
		} finally {
			IOUtils.close(fis);
			IOUtils.close(fos);
		}
		// The source is deleted only after both streams are closed and the copy ended without an
		// exception.
		if (deleteSource) {
			srcFile.delete();
		}
		return true;
	}

	/**
	 * 清空缓存基础文件夹和缓存目录
	 */
	public static void clearCache(Context cxt) {
		// deleteRecursively acts only while external storage is mounted, so without it neither
		// call deletes anything.
		deleteRecursively(getBaseCacheDir(cxt));
		deleteRecursively(cxt.getCacheDir());
	}

	/**
	 * SDCard已挂载时，递归删除文件夹下的所有文件（文件夹本身保留）
	 */
	private static void deleteRecursively(File file) {
		// The mount check is repeated at every level of the recursion.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			if (file != null && file.exists()) {
				// Only files are deleted; folders are walked but kept, so the empty folder tree
				// remains.
				if (file.isFile()) {
					file.delete();
				} else if (file.isDirectory()) {
					File[] files = file.listFiles();
					for (int i = 0; i < files.length; i++) {
						deleteRecursively(files[i]);
					}
				}
			}
		}
	}

	/**
	 *  以特定的单位获取文件大小
	 * @return 以特定单位作为单位的文件大小的浮点值
	 */
	public static double getFileSizeInUnit(String filePath, int unit) {
		File file = new File(filePath);
		double fileSize = 0;
		long size = 0;
		try {
			if (file.isDirectory()) {
				size = getDirectorySize(file);
			} else {
				size = getSingleFileSize(file);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("获取文件大小", "获取失败!");
		}
		// On failure size stays 0, so the result is 0.0 in any unit.
		fileSize = convertSizeToUnit(size, unit);
		return fileSize;
	}

	/**
	 * 获取文件大小,单位自动转换成KB、MB、GB为单位的字符串
	 * @return 带单位的文件大小,如 776.12KB、11.34MB、22.22GB等
	 */
	public static String getFormattedSize(String filePath) {
		long size = getFileSize(filePath);
		return formatSize(size);
	}

	/**
	 *  获取缓存总大小
	 */
	public static String getTotalCacheSizeText(Context cxt) {
		String basePath = getBaseCachePath(cxt);
		// The app cache folder is always counted.
		long fileSize = getFileSize(cxt.getApplicationContext().getCacheDir().getPath());
		// With no external storage the base path equals the internal cache path; skipping it then
		// avoids counting the same folder twice.
		if (basePath != null && !basePath.equals(getInternalCachePath(cxt))) {
			fileSize += getFileSize(basePath);
		}
		return formatSize(fileSize);
	}

	/** 获取文件大小 */
	public static long getFileSize(String path) {
		File file = new File(path);
		long size = 0;
		try {
			// Folders are summed recursively; anything else, including a missing path, goes to
			// getSingleFileSize.
			if (file.isDirectory()) {
				size = getDirectorySize(file);
			} else {
				size = getSingleFileSize(file);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("获取文件大小", "获取失败!");
		}
		return size;
	}

	/**
	 * 取单个文件的大小
	 *
	 * @param file
	 * @return 以字节为单位的大小
	 */
	private static long getSingleFileSize(File file) throws IOException {
		long size = 0;
		if (file.exists()) {
			FileInputStream fis = null;
			fis = new FileInputStream(file);
			// The size is taken from available() on a freshly opened stream, which gives the bytes
			// readable from the start.
			size = fis.available();
			fis.close();
		} else {
			// A missing file is created empty as a side effect and reported as size 0.
			file.createNewFile();
			Log.e("获取文件大小", "文件不存在!");
		}
		return size;
	}

	/**
	 * 取文件夹的总大小（递归实现）
	 *
	 * @param file
	 * @return 以字节为单位的大小
	 */
	private static long getDirectorySize(File file) throws IOException {
		long size = 0;
		File flist[] = file.listFiles();
		// Subfolders recurse and files add their byte counts; for example, 100 bytes of files plus
		// a subfolder holding 924 bytes totals 1024.
		for (int i = 0; i < flist.length; i++) {
			if (flist[i].isDirectory()) {
				size = size + getDirectorySize(flist[i]);
			} else {
				size = size + getSingleFileSize(flist[i]);
			}
		}
		return size;
	}

	/**
	 * 将特定大小转换成KB、MB、GB为单位的字符串
	 *
	 * @return 带单位的文件大小,如 776.12KB、11.34MB、22.22GB等
	 */
	private static String formatSize(long fileSize) {
		String sizeStr = "";
		long kbyte = 1024;
		long mbyte = 1024 * 1024;
		long gbyte = 1024 * 1024 * 1024;
		// 单独的Format 类不是线程安全的，我们建议为每个线程创建独立的格式实例。
		DecimalFormat df = new DecimalFormat("#.00");
		// Zero is special-cased as "0B"; other sizes use the largest unit they reach, so 1536
		// bytes is 1.5 KB and prints as 1.50KB, with the default locale's decimal separator.
		if (fileSize != 0) {
			if (fileSize < kbyte) {
				// Byte counts also get two decimals, so 500 bytes prints as 500.00B.
				sizeStr = df.format((double) fileSize) + "B";
			} else if (fileSize < mbyte) {
				sizeStr = df.format((double) fileSize / kbyte) + "KB";
			} else if (fileSize < gbyte) {
				sizeStr = df.format((double) fileSize / mbyte) + "MB";
			} else {
				sizeStr = df.format((double) fileSize / gbyte) + "GB";
			}
		} else {
			sizeStr = "0B";
		}
		return sizeStr;
	}

	/**
	 *  把特定大小的单位转换为指定单位的值
	 *
	 * @param fileSize
	 *            字节为单位的大小
	 * @param unit
	 *            特定单位
	 * @return 以特定单位为单位的文件大小
	 */
	private static double convertSizeToUnit(long fileSize, int unit) {
		long kbyte = 1024;
		long mbyte = 1024 * 1024;
		long gbyte = 1024 * 1024 * 1024;
		double sizeNum = 0;
		// 单独的Format 类不是线程安全的，我们建议为每个线程创建独立的格式实例。
		DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
		// The Locale.US symbols guarantee a dot, so Double.valueOf can parse the text; the round
		// trip rounds to two decimals. For example, 512 bytes as UNIT_KB gives ".50", which is
		// 0.5, and 1536 bytes as UNIT_MB gives ".00", which is 0.0.
		switch (unit) {
		case UNIT_BYTE:
			sizeNum = Double.valueOf(df.format((double) fileSize));
			break;
		case UNIT_KB:
			sizeNum = Double.valueOf(df.format((double) fileSize / kbyte));
			break;
		case UNIT_MB:
			sizeNum = Double.valueOf(df.format((double) fileSize / mbyte));
			break;
		case UNIT_GB:
			sizeNum = Double.valueOf(df.format((double) fileSize / gbyte));
			break;
		// Unknown units leave the value at 0.
		default:
			break;
		}
		return sizeNum;
	}

	/** 把输入流转换为字符串 */
	public static String readStreamToString(InputStream inputStream) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] read = new byte[4096];
		int bytesRead;
		do {
			bytesRead = inputStream.read(read);
			if (bytesRead == -1)
				break;
			// The bytes are collected and decoded once with the platform default charset. The
			// stream is read until -1 and left open.
			baos.write(read, 0, bytesRead);
		} while (true);
		return baos.toString();
	}

	/** 计算文件的MD5值 */
	public static String getFileMd5(String path) {
		String md5Str = null;
		FileInputStream fis = null;
		MappedByteBuffer byteBuffer = null;
		try {
			File file = new File(path);
			fis = new FileInputStream(file);
			// The whole file is mapped read-only as one region and passed to the digest, so no
			// read loop is needed.
			byteBuffer = fis.getChannel().map(FileChannel.MapMode.READ_ONLY, 0,
					file.length());
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(byteBuffer);
			// Signum 1 makes the 16 digest bytes a non-negative number for hex formatting.
			BigInteger bi = new BigInteger(1, md5.digest());
			// Padded to 32 hex digits so a digest that starts with zero bits keeps its leading zeros.
			md5Str = String.format(Locale.US, "%032x", bi);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Any failure leaves the result null.
		return md5Str;
	}

	/**
	 * 保存用户身份认证状态
	 *
	 * @param cxt
	 * @param state
	 *            认证状态
	 */
	public static void saveUserCardState(Context cxt, int state) {
		// Mode 0 is Context.MODE_PRIVATE; getUserCardState reads the same file name and key.
		SharedPreferences sp = cxt.getSharedPreferences("usercard", 0);
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt("state", state);
		// commit writes synchronously, so the value is stored before this returns.
		edit.commit();
	}

	/**
	 * 获取用户身份认证状态
	 *
	 * @param cxt
	 */
	public static int getUserCardState(Context cxt) {
		SharedPreferences sp = cxt.getSharedPreferences("usercard", 0);
		// 0 is returned when no state has been saved.
		int state = sp.getInt("state", 0);
		return state;
	}
}
