/*
 * Glide transformation that draws an image into a rounded rectangle inset by a margin. The corners
 * and margin area stay transparent. getId feeds Glide's cache key, so each radius and margin pair
 * is cached separately.
 */
package com.brivonor.chat.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class RoundedTransformGlide extends BitmapTransformation {

	private int radius;
	private int margin;

	public RoundedTransformGlide(final Context context, final int radius, final int margin) {
		super(context);
		this.radius = radius;
		this.margin = margin;
	}

	@Override public String getId() {
		// Both parameters are in the id, so changing either yields a different cache entry.
		return "rounded(radius=" + radius + ", margin=" + margin + ")";
	}

	@Override protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
		// toTransform stays Glide's (it goes back to the pool), so a copy is handed on to be recycled
		return getRoundedBitmapImage(toTransform.copy(Bitmap.Config.ARGB_8888, false), radius, margin);
	}

	public Bitmap getRoundedBitmapImage(Bitmap mBitmap, int cornerPixels, int cornerMargin) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

		Bitmap output = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		// The CLAMP shader paints source pixels at matching coordinates, so a 100x100 image with
		// margin 5 and radius 10 keeps pixels 5..95 with 10-pixel corner arcs; the rest of the
		// fresh ARGB_8888 bitmap stays transparent.
		canvas.drawRoundRect(new RectF(cornerMargin, cornerMargin, mBitmap.getWidth() - cornerMargin,
				mBitmap.getHeight() - cornerMargin), cornerPixels, cornerPixels, paint);
		if (mBitmap != output) {
			// The input is recycled once drawn, so callers must not use the bitmap they passed in.
			mBitmap.recycle();
		}
		return output;
	}

}
