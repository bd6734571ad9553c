/*
 * Turns an activity result from the camera or the gallery into a downscaled Bitmap. The camera is
 * expected to write to the fixed temp file in the external cache, and getImageFromResult falls
 * back to that file whenever the result carries no Uri. Decoding reads the stream twice: once for
 * the bounds only, then once with a sample size.
 */
package com.brivonor.chat.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;

/**
 * Picture from the camera (written to the temp file) or the gallery (a content Uri).
 */
public class ImagePicker {

	private static final String TEMP_IMAGE_NAME = "tempImage.jpg";
	// Longest side of the decoded picture.
	private static final int MAX_SIDE = 1024;

	/** The file the camera writes its picture to. */
	public static File getTempFile(Context context) {
		return new File(context.getExternalCacheDir(), TEMP_IMAGE_NAME);
	}

	/** The picked picture, or null when none was picked or it can't be decoded. */
	public static Bitmap getImageFromResult(Context context, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return null;
		}
		// The camera gives no Uri back (it wrote to the temp file); the gallery does.
		Uri uri;
		if (data == null || data.getData() == null) {
			uri = Uri.fromFile(getTempFile(context));
		} else {
			uri = data.getData();
		}
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			InputStream in = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, bounds);
			in.close();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			// Doubles while halving again would still leave the long side at least MAX_SIDE, so
			// the decoded long side ends between MAX_SIDE and twice it. For 4000×3000 the sample
			// size becomes 2 (4000/4=1000 stops the loop), decoding about 2000×1500; pictures
			// under 2048 stay at 1.
			while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_SIDE) {
				options.inSampleSize *= 2;
			}
			in = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (Exception e) {
			JBlog.e("getImageFromResult : " + e);
			return null;
		}
	}
}
