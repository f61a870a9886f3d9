/*
 * Supplies Bitmaps for profile pictures and the intents for choosing one. getImage and saveImage
 * pass through to DownloadImage, while toRoundCorner and drawableToBitmap draw into new ARGB_8888
 * bitmaps. The intent builders chain as a screen uses them: gallery or camera first, then
 * getCropImageIntent on the intent that comes back, whose result holds the cropped Bitmap.
 */
package com.zalsatia.evaluation.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.File;

/**
 * Pictures of users and babies: the cached or downloaded image (DownloadImage), rounded copies,
 * and the intents that pick, take and crop a photo.
 */
public class GetImageUtil {

	/**
	 * The local copy, else the download from the server, which is then cached.
	 */
	public static Bitmap getImage(String iconName, String path,
			String security, String uid, boolean flag) {
		return DownloadImage.findImage(iconName, path, security, uid);
	}

	public static File saveImage(String name, Bitmap bitmap, boolean flag) {
		return DownloadImage.saveImage(name, bitmap);
	}

	/**
	 * Draws an opaque rounded rectangle, then draws the source with SRC_IN, so only pixels inside
	 * the rectangle keep the source colour and the corners stay transparent. pixels is the corner
	 * radius on both axes: 10 on a 100x100 bitmap cuts a 10-pixel arc from each corner. The source
	 * bitmap is left unchanged.
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		// A BitmapDrawable hands back the bitmap it already holds, with no drawing.
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables without an intrinsic size report -1, and createBitmap rejects sizes under 1,
		// so each side is at least 1 pixel. Such a drawable is drawn stretched into a 1x1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(
				Math.max(1, drawable.getIntrinsicWidth()),
				Math.max(1, drawable.getIntrinsicHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	public static Intent doPickPhotoFromGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		return intent;
	}

	public static Intent doTakePhoto() {
		return new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
	}

	/**
	 * A square crop whose result comes back as the Bitmap extra "data".
	 */
	public static Intent getCropImageIntent(Intent data) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		// A gallery pick returns a content Uri. A camera capture made without an output Uri
		// returns the picture as the data extra, which is passed through instead.
		if (data.getData() != null) {
			intent.setDataAndType(data.getData(), "image/*");
		} else {
			intent.putExtra("data", (Parcelable) data.getParcelableExtra("data"));
		}
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// The crop is 200x200 pixels at a 1:1 aspect ratio.
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);
		return intent;
	}
}
