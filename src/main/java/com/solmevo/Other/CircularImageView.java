/*
 * Draws its image cropped to a circle inside a border ring. Each onDraw renders the normal
 * ImageView drawing into an offscreen bitmap and uses it as a shader. It then paints a full circle
 * in the border color and, over it, the image circle 2 dp smaller.
 */
package com.solmevo.Other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircularImageView extends ImageView {

	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircularImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		borderPaint.setColor(Color.WHITE);
	}

	public void setBorderColor(int color) {
		borderPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Skips drawing entirely, border included, because createBitmap rejects a zero width or
		// height.
		if (getDrawable() == null || getWidth() == 0 || getHeight() == 0)
			return;
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		super.onDraw(new Canvas(bitmap));
		imagePaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// The radius is half the shorter side: a 100x60 px view gives center (50, 30) and r 30. At
		// density 2 the image circle then has radius 26, leaving a 4 px ring.
		float x = getWidth() / 2f, y = getHeight() / 2f, r = Math.min(x, y);
		canvas.drawCircle(x, y, r, borderPaint);
		canvas.drawCircle(x, y, r - 2 * getResources().getDisplayMetrics().density, imagePaint);
	}
}
