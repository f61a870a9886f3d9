/*
 * Loads a bitmap by name, first from a cache folder on external storage and, when that file cannot
 * be opened, from the server at SERVER_ROOT + path + url. A picture that downloads and decodes is
 * written back through saveImage, which creates the folder and file and then calls saveBitmap to
 * write JPEG data. findImage returns null for an empty url or when neither source gives a picture.
 * The three methods must build the same file name for the cache to hit.
 */
package com.zalsatia.evaluation.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadImage {


	/**
	 * Begins and ends with "/", because it is glued directly onto the storage root and onto file
	 * names.
	 */
	public static  final String  localImageAddress = "/Evaluation/Camera/";
	/**
	 * Computed once, when the class loads.
	 */
	private final static File PHOTO_DIR = new File(Environment
			.getExternalStorageDirectory()
			+ localImageAddress);
	
	public static Bitmap findImage(String url,String path,String security,String uid) {
		Bitmap bitmap = null;
		if(url == null || url.length() == 0){
			return bitmap;
		}
		FileInputStream localImageInputStream = null;
		try {
			// Read under the name saveImage writes: url, with ".jpg" added when it lacks it.
			String localpath = Environment.getExternalStorageDirectory() + localImageAddress
			+ (url.lastIndexOf(".jpg") == -1 ? url + ".jpg" : url);
			localImageInputStream = new FileInputStream(localpath);
			bitmap = BitmapFactory.decodeStream(localImageInputStream);
		} catch (FileNotFoundException ef) {
			StringBuffer remotePathSb = new StringBuffer();
			// Nothing is inserted between the parts, so path must carry its own slashes, for
			// example "/img/" + "abc.jpg".
			remotePathSb.append(Constant.SERVER_ROOT).append(path).append(url);
			// The u and s query parameters are added only when both uid and security are
			// non-empty.
			if(security != null && security.length() > 0 && uid != null && uid.length() > 0){
				remotePathSb.append("?u=").append(uid).append("&s=").append(security);
			}
			DTLogger.d("url:"+remotePathSb);
			/**
			 * 开启从网络连接获取图片
			 */
			InputStream is = null;
			HttpURLConnection conn = null;
			try {
				URL myFileUrl = new URL(remotePathSb.toString());
				conn = (HttpURLConnection) myFileUrl.openConnection();
				conn.setDoInput(true);
				conn.connect();
				is = conn.getInputStream();
				bitmap = BitmapFactory.decodeStream(is);
				// Caches a decoded picture under url, adding ".jpg" when url lacks it, so the next
				// lookup can read the file locally.
				if (bitmap != null)
					saveImage(url, bitmap);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The network stream and connection are released whether or not decoding worked.
				if (is != null)
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				if (conn != null)
					conn.disconnect();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The local stream, opened only on a cache hit, is closed after either branch.
			if (localImageInputStream != null) {
				try {
					localImageInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}
	

	public static File saveImage(String name, Bitmap bitmap) {
		// Only a missing ".jpg" anywhere in the name triggers the suffix, so "a.jpg.png" is kept
		// as it is.
		if (name.lastIndexOf(".jpg") == -1) {
			name += ".jpg";
		}
		// The folder must exist before createNewFile, which throws if the parent directory is
		// missing.
		if (!PHOTO_DIR.exists()) {
			PHOTO_DIR.mkdirs();
		}
		File photoFile = new File(Environment.getExternalStorageDirectory() + localImageAddress, name);
		if (!photoFile.exists()) {
			try {
				photoFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		try {
			// saveBitmap writes to the same folder-plus-name path that photoFile points to.
			saveBitmap(name, bitmap);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// An IOException from saveBitmap is printed, and the file is still returned.
		return photoFile;
	}

	
	public static void saveBitmap(String bitName, Bitmap mBitmap)
			throws IOException {
		if (mBitmap != null) {
			File f = new File(Environment.getExternalStorageDirectory()
					+ localImageAddress + bitName);
			FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(f);
			} catch (FileNotFoundException e) {

				e.printStackTrace();
			}
			// Quality 100 is the highest JPEG setting.
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			try {
				fOut.flush();
				fOut.close();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
	}
}
