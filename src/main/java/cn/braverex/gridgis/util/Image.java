package cn.braverex.gridgis.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * A bitmap with a rotation angle (degrees) and a scale rate; 0 means unset for both.
 */
public class Image {

	private Bitmap bitmap;
	private float angle;
	private float rate;

	/**
	 * Loads the picture at fileName; opt -1 means as it is. A file that cannot be decoded gives
	 * an empty image.
	 */
	public Image(String fileName, int opt) {
		bitmap = BitmapFactory.decodeFile(fileName);
	}

	private Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * An image of w x h ARGB pixels, row by row.
	 */
	public static Image createRGBImage(int[] argb, int w, int h, boolean processAlpha) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.setPixels(argb, 0, w, 0, 0, w, h);
		return new Image(b);
	}

	/**
	 * Copies the ARGB pixels of the w x h area at (x, y) into dst.
	 */
	public void getRGB(int[] dst, int offset, int scanlength, int x, int y, int w, int h) {
		bitmap.getPixels(dst, offset, scanlength, x, y, w, h);
	}

	public int getWidth() {
		return bitmap == null ? 0 : bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap == null ? 0 : bitmap.getHeight();
	}

	public float getAngle() {
		return angle;
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}

	public float getRate() {
		return rate;
	}

	public void setRate(float rate) {
		this.rate = rate;
	}

	/**
	 * Draws with the top-left corner at (x, y), rotated by the angle and scaled by the rate
	 * about the image's centre, at the image's own opacity whatever p's alpha. p may be null.
	 */
	public void draw(Canvas c, int x, int y, Paint p) {
		if (bitmap == null) {
			return;
		}
		float cx = bitmap.getWidth() / 2f;
		float cy = bitmap.getHeight() / 2f;
		Matrix m = new Matrix();
		m.setTranslate(-cx, -cy);
		if (rate != 0) {
			m.postScale(rate, rate);
		}
		if (angle != 0) {
			m.postRotate(angle);
		}
		m.postTranslate(x + cx, y + cy);
		Paint opaque = p == null ? null : new Paint(p);
		if (opaque != null) {
			opaque.setAlpha(255);
		}
		c.drawBitmap(bitmap, m, opaque);
	}
}
