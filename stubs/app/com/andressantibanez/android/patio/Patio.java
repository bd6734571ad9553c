// Stand-in for the Patio picture-attachment view, which is not served here.
// "Take" and "Attach" buttons call back the activity; keeps the picked pictures' file paths and shows thumbnails.
package com.andressantibanez.android.patio;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Patio extends LinearLayout {

	public interface PatioCallbacks {
		void onTakePictureClick();
		void onAddPictureClick();
	}

	private static final String TAG = "Patio";
	private static final int THUMB_DP = 72;

	private PatioCallbacks mCallbacks;
	private final ArrayList<String> mPaths = new ArrayList<String>();
	private final LinearLayout mThumbnails;
	// File the camera was asked to write to, until its result comes back
	private String mTakePicturePath;

	public Patio(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(HORIZONTAL);
		Button take = new Button(context);
		take.setText("Take");
		take.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCallbacks != null) mCallbacks.onTakePictureClick();
			}
		});
		Button attach = new Button(context);
		attach.setText("Attach");
		attach.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCallbacks != null) mCallbacks.onAddPictureClick();
			}
		});
		buttons.addView(take, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		buttons.addView(attach, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		HorizontalScrollView scroll = new HorizontalScrollView(context);
		mThumbnails = new LinearLayout(context);
		mThumbnails.setOrientation(HORIZONTAL);
		scroll.addView(mThumbnails, new HorizontalScrollView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setCallbacksListener(PatioCallbacks callbacks) {
		mCallbacks = callbacks;
	}

	// Camera intent writing to a new temp file (the camera app must reach it, so external cache first)
	public Intent getTakePictureIntent() {
		File dir = getContext().getExternalCacheDir();
		if (dir == null) dir = getContext().getCacheDir();
		File file = new File(dir, "patio_" + System.currentTimeMillis() + ".jpg");
		mTakePicturePath = file.getAbsolutePath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		return intent;
	}

	public Intent getAttachPictureIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		return intent;
	}

	public void handleTakePictureResult(Intent data) {
		if (mTakePicturePath == null) return;
		File file = new File(mTakePicturePath);
		mTakePicturePath = null;
		// A camera that ignored EXTRA_OUTPUT hands back only a small bitmap: keep that one
		if (file.length() == 0 && data != null && data.getExtras() != null
				&& data.getExtras().get("data") instanceof Bitmap) {
			Bitmap bitmap = (Bitmap) data.getExtras().get("data");
			OutputStream out = null;
			try {
				out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
			} catch (IOException e) {
				Log.e(TAG, "saving camera bitmap", e);
			} finally {
				closeQuietly(out);
			}
		}
		if (file.length() > 0) addPicture(file.getAbsolutePath());
	}

	public void handleAttachPictureResult(Intent data) {
		if (data == null || data.getData() == null) return;
		String path = resolvePath(data.getData());
		if (path != null) addPicture(path);
	}

	// The kept pictures' file paths, in the order they were added
	public ArrayList<String> getThumbnailsPaths() {
		return new ArrayList<String>(mPaths);
	}

	// A file path for the picked Uri: itself for file:, the MediaStore DATA column, else a copy in the cache
	private String resolvePath(Uri uri) {
		if ("file".equals(uri.getScheme())) return uri.getPath();
		Cursor cursor = null;
		try {
			cursor = getContext().getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				String path = column >= 0 ? cursor.getString(column) : null;
				if (path != null && new File(path).canRead()) return path;
			}
		} catch (RuntimeException e) {
			// providers without a DATA column: copy below
		} finally {
			if (cursor != null) cursor.close();
		}

		File file = new File(getContext().getCacheDir(), "patio_" + System.currentTimeMillis() + ".jpg");
		InputStream in = null;
		OutputStream out = null;
		try {
			in = getContext().getContentResolver().openInputStream(uri);
			if (in == null) return null;
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			Log.e(TAG, "copying " + uri, e);
			return null;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	// Keeps the path and shows its thumbnail; files that don't decode as pictures are left out
	private void addPicture(String path) {
		int size = (int) (THUMB_DP * getResources().getDisplayMetrics().density);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (bounds.outWidth / (options.inSampleSize * 2) >= size
				&& bounds.outHeight / (options.inSampleSize * 2) >= size) {
			options.inSampleSize *= 2;
		}
		Bitmap thumb = BitmapFactory.decodeFile(path, options);

		mPaths.add(path);
		ImageView image = new ImageView(getContext());
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image.setImageBitmap(thumb);
		LayoutParams params = new LayoutParams(size, size);
		params.setMargins(size / 16, size / 16, size / 16, size / 16);
		mThumbnails.addView(image, params);
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
			// nothing to do
		}
	}
}
