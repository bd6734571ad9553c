/*
 * Returns a new square bitmap whose side is the source's shorter side. It paints a circle with a
 * shader that shifts the source to its centre, then recycles the source.
 */
package com.brivonor.chat.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation: crops the picture's centre to a circle.
 */
public class RoundedTransform implements Transformation {

	@Override
	public Bitmap transform(Bitmap source) {
		int size = Math.min(source.getWidth(), source.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		// Shifting by half the excess centres the crop: 200×100 gives size 100 and a shift of -50,
		// 0, which shows columns 50 to 149.
		matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
		shader.setLocalMatrix(matrix);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(shader);
		float r = size / 2f;
		// With radius half the side, centred at (r, r), the circle touches all four edges, and the
		// corners stay transparent.
		canvas.drawCircle(r, r, r, paint);

		source.recycle();
		return output;
	}

	@Override
	public String key() {
		return "rounded()";
	}
}
