/*
 * Draws the source into a new ARGB bitmap of the same size through a bitmap shader, clipped to a
 * rounded rectangle. When the border width is positive, it then strokes a border of that width and
 * colour along the same rounded outline, and recycles the source.
 */
package com.brivonor.chat.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation: rounds the picture's corners and draws a coloured border along them.
 */
public class BitmapBorderTrans implements Transformation {

	private final int borderWidth;
	private final int radius;
	private final int color;

	public BitmapBorderTrans(int borderWidth, int radius, int color) {
		this.borderWidth = borderWidth;
		this.radius = radius;
		this.color = color;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		int width = source.getWidth();
		int height = source.getHeight();
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);

		if (borderWidth > 0) {
			Paint border = new Paint();
			border.setAntiAlias(true);
			border.setStyle(Paint.Style.STROKE);
			border.setStrokeWidth(borderWidth);
			border.setColor(color);
			// A stroke is centred on its path, so the rectangle is inset by half the width to keep
			// the border inside the bitmap: width 4 insets by 2 and paints the outer 4 pixels.
			float half = borderWidth / 2f;
			canvas.drawRoundRect(new RectF(half, half, width - half, height - half), radius, radius, border);
		}

		// The input is recycled because a different bitmap is returned, which Picasso requires of
		// a Transformation.
		source.recycle();
		return output;
	}

	@Override
	public String key() {
		// The key carries all three settings, so Picasso caches differently bordered versions of
		// one picture apart.
		return "border(width=" + borderWidth + ", radius=" + radius + ", color=" + color + ")";
	}
}
