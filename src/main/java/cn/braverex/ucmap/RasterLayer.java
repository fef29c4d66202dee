package cn.braverex.ucmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IClone;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.mapLayer.Layer;
import cn.braverex.gridgis.util.FileReader;

/**
 * An image file (any format BitmapFactory reads) placed by the world file beside it: the image's
 * extension becomes its first and last letters plus 'w' (a.png -> a.pgw, a.jpg -> a.jgw), six
 * lines: pixel width, two rotation terms (not used), pixel height (negative), and x and y of the
 * centre of the upper-left pixel. Without a world file one pixel is one map unit, with the
 * image's lower-left corner at 0,0.
 */
public class RasterLayer extends Layer
{
	private String path;
	private Bitmap bitmap;
	private IEnvelope extent;

	public RasterLayer(String path, String name, float maximumScale, float minimumScale, boolean valid, boolean visible)
	{
		super(name, maximumScale, minimumScale, valid, visible);
		this.path = path;
	}

	public IEnvelope getFullExtent()
	{
		if (extent == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			byte[] data = FileReader.readAll(path);
			if (data != null)
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
			if (options.outWidth <= 0)
				return null;
			double[] world = { 1, 0, 0, -1, 0.5, options.outHeight - 0.5 };
			int dot = path.lastIndexOf('.');
			if (dot > 0 && dot < path.length() - 1) {
				String ext = path.substring(dot + 1);
				byte[] text = FileReader.readAll(path.substring(0, dot + 1) + ext.charAt(0) + ext.charAt(ext.length() - 1) + "w");
				if (text != null) {
					String[] lines = new String(text).trim().split("\\s+");
					for (int i = 0; i < 6; i++)
						world[i] = Double.parseDouble(lines[i]);
				}
			}
			double xmin = world[4] - world[0] / 2;
			double ymax = world[5] - world[3] / 2;
			extent = Envelope.createEnvelope(xmin, xmin + world[0] * options.outWidth, ymax + world[3] * options.outHeight, ymax);
		}
		return (IEnvelope) ((IClone) extent).Clone();
	}

	public void draw(IDisplay display)
	{
		if (!getVisible())
			return;
		IEnvelope env = getFullExtent();
		if (env == null)
			return;
		if (bitmap == null)
			bitmap = WMSLayer.decode(FileReader.readAll(path));
		if (bitmap == null)
			return;
		IDisplayTransformation dt = display.getDisplayTransformation();
		Point topLeft = new Point();
		Point bottomRight = new Point();
		dt.fromMapPoint(new Point(env.getXMin(), env.getYMax()), topLeft);
		dt.fromMapPoint(new Point(env.getXMax(), env.getYMin()), bottomRight);
		display.getCanvas().drawBitmap(bitmap, null,
				new RectF((float) topLeft.getX(), (float) topLeft.getY(), (float) bottomRight.getX(), (float) bottomRight.getY()), null);
	}
}
