/*
 * Draws a circular magnified view of a bitmap centred on a point, with a grey ring and a red
 * crosshair on top. Callers set the bitmap, the point (setOffset) and a shift to subtract from it
 * (setTranslation), then call draw, which does nothing while no bitmap is set.
 */
package cn.braverex.gridgis.shapefile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

final class Magnifier {

	private int radius = 40;

	private float scale = 1.5f;

	private Path circlePath = new Path();

	private Matrix matrix = new Matrix();

	private Bitmap bitmap;

	private float offsetX;

	private float offsetY;

	private int translateX;

	private int translateY;

	private Paint paint;

	private float crossWidth;

	private float density = 1;

	/**
	 * Radius and zoom grow with density: at density 1.5 the radius is 60 (the int field truncates
	 * 40 × 1.5), the scale is 2.0 and the cross width is 1.5.
	 */
	public Magnifier(float density) {
		radius *= density;
		scale = scale + density - 1;
		this.density = density;
		crossWidth = density;

		circlePath.addCircle(radius, radius, radius, Path.Direction.CW);
		matrix.setScale(scale, scale);

		paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
	}

	public void setCrossWidth(float crossWidth) {
		this.crossWidth = crossWidth;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setTranslation(int x, int y) {
		this.translateX = x;
		this.translateY = y;
	}

	public void setOffset(float x, float y) {
		this.offsetX = x;
		this.offsetY = y;
	}

	public void draw(Canvas canvas) {
		if (bitmap == null) {
			return;
		}

		canvas.save();

		// Moves the origin to the top-left of the circle's bounding box, so the clip path built
		// around (radius, radius) is centred on the shifted point.
		canvas.translate(offsetX - radius - translateX, offsetY - radius - translateY);
		canvas.clipPath(circlePath);
		// Shifts again so that the bitmap point (offsetX, offsetY), once the matrix scales it,
		// lands at the circle's centre.
		canvas.translate(radius - offsetX * scale, radius - offsetY * scale);
		canvas.drawBitmap(bitmap, matrix, paint);

		canvas.restore();

		paint.setColor(0xffC0C0C0);
		paint.setStrokeWidth(3 + density);
		canvas.drawCircle(offsetX - translateX, offsetY - translateY, radius, paint);

		paint.setColor(0xffff0000);
		paint.setStrokeWidth(crossWidth);
		// Each arm reaches radius / 2 to either side, using int division; at radius 60 that is 30.
		canvas.drawLine(offsetX - radius / 2 - translateX, offsetY - translateY, offsetX + radius / 2 - translateX,
				offsetY - translateY, paint);
		canvas.drawLine(offsetX - translateX, offsetY - radius / 2 - translateY, offsetX - translateX, offsetY + radius
				/ 2 - translateY, paint);
	}
}
