package cn.braverex.ucmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.mapLayer.Layer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;

/**
 * A tiled layer drawn from a WMS server (one GetMap per tile) or a WMTS server (GetTile, KVP).
 * Tiles are anchored on the top-left corner of the extent, tileWidth x tileHeight pixels at the
 * resolution (map units per pixel) of the current zoom level; the tiles of the last draw are kept.
 */
public class WMSLayer extends Layer
{
	public MapControl mapControl;
	public boolean latLongAxisOrder;
	public boolean localMapMode;

	private String serviceUrl;
	private IEnvelope extent;
	private IEnvelope layerExtent;
	private float[] zooms;
	private String format;
	private String srs;
	private short tileWidth;
	private short tileHeight;
	private String[] tileMatrixIds;
	private String tileMatrixSet;
	// Kept for feature queries; nothing in the library starts one.
	private String queryUrl;
	private String queryLayers;
	private String queryFields;
	private boolean idField;
	private Hashtable tiles = new Hashtable();

	public WMSLayer(String name, float maximumScale, float minimumScale, boolean valid, boolean visible)
	{
		super(name, maximumScale, minimumScale, valid, visible);
	}

	/**
	 * WMS GetMap tiles over extent. zooms holds the resolution of each level; layerVersion is not
	 * used. Gives false when there is no service URL, no level or no tile size.
	 */
	public boolean init(int layerVersion, String serviceUrl, IEnvelope extent, float[] zooms, int zoomCount,
			String format, String srs, short tileWidth, short tileHeight)
	{
		if (serviceUrl == null || serviceUrl.length() == 0 || zoomCount <= 0 || tileWidth <= 0 || tileHeight <= 0)
			return false;
		this.serviceUrl = serviceUrl;
		this.extent = extent;
		this.zooms = new float[zoomCount];
		System.arraycopy(zooms, 0, this.zooms, 0, zoomCount);
		this.format = format;
		this.srs = srs;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		return true;
	}

	/**
	 * WMTS GetTile tiles: the tile grid lies on fullExtent, tileMatrixIds names the matrix of each
	 * level, and tiles outside layerExtent are not asked for.
	 */
	public boolean initWmts(int layerVersion, String serviceUrl, IEnvelope fullExtent, float[] zooms, int zoomCount,
			String format, String srs, short tileWidth, short tileHeight, String[] tileMatrixIds,
			String tileMatrixSet, IEnvelope layerExtent)
	{
		if (tileMatrixIds == null || tileMatrixIds.length < zoomCount)
			return false;
		if (!init(layerVersion, serviceUrl, fullExtent, zooms, zoomCount, format, srs, tileWidth, tileHeight))
			return false;
		this.tileMatrixIds = tileMatrixIds;
		this.tileMatrixSet = tileMatrixSet;
		this.layerExtent = layerExtent;
		return true;
	}

	public void setQueryUrl(String url)
	{
		this.queryUrl = url;
	}

	public void setQueryParams(String queryLayers, String queryFields)
	{
		this.queryLayers = queryLayers;
		this.queryFields = queryFields;
	}

	public void useIdField()
	{
		this.idField = true;
	}

	public void draw(IDisplay display)
	{
		if (!getVisible() || zooms == null)
			return;
		IDisplayTransformation dt = display.getDisplayTransformation();
		IEnvelope bounds = dt.getVisibleBounds();
		int level = nearestLevel(zooms, dt.getZoom());
		double w = tileWidth * (double) zooms[level];
		double h = tileHeight * (double) zooms[level];
		double ox = extent.getXMin();
		double oy = extent.getYMax();
		int col0 = Math.max(0, (int) Math.floor((bounds.getXMin() - ox) / w));
		int col1 = Math.min((int) Math.floor((bounds.getXMax() - ox) / w), (int) Math.ceil((extent.getXMax() - ox) / w) - 1);
		int row0 = Math.max(0, (int) Math.floor((oy - bounds.getYMax()) / h));
		int row1 = Math.min((int) Math.floor((oy - bounds.getYMin()) / h), (int) Math.ceil((oy - extent.getYMin()) / h) - 1);
		Hashtable drawn = new Hashtable();
		Point p0 = new Point();
		Point p1 = new Point();
		Point s0 = new Point();
		Point s1 = new Point();
		for (int row = row0; row <= row1; row++) {
			for (int col = col0; col <= col1; col++) {
				double x0 = ox + col * w;
				double y1 = oy - row * h;
				if (layerExtent != null && (x0 + w <= layerExtent.getXMin() || x0 >= layerExtent.getXMax()
						|| y1 <= layerExtent.getYMin() || y1 - h >= layerExtent.getYMax()))
					continue;
				String url;
				if (tileMatrixIds == null)
					url = join(serviceUrl) + "SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&LAYERS=" + encode(name)
							+ "&STYLES=&SRS=" + encode(srs) + "&BBOX=" + plain(x0) + "," + plain(y1 - h) + ","
							+ plain(x0 + w) + "," + plain(y1) + "&WIDTH=" + tileWidth + "&HEIGHT=" + tileHeight
							+ "&FORMAT=" + encode(format) + "&TRANSPARENT=TRUE";
				else
					url = join(serviceUrl) + "SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=" + encode(name)
							+ "&STYLE=default&FORMAT=" + encode(format) + "&TILEMATRIXSET=" + encode(tileMatrixSet)
							+ "&TILEMATRIX=" + encode(tileMatrixIds[level]) + "&TILEROW=" + row + "&TILECOL=" + col;
				Bitmap tile = (Bitmap) tiles.get(url);
				if (tile == null)
					tile = decode(fetch(url));
				if (tile == null)
					continue;
				drawn.put(url, tile);
				p0.setX(x0);
				p0.setY(y1);
				p1.setX(x0 + w);
				p1.setY(y1 - h);
				dt.fromMapPoint(p0, s0);
				dt.fromMapPoint(p1, s1);
				display.getCanvas().drawBitmap(tile, null,
						new RectF((float) s0.getX(), (float) s0.getY(), (float) s1.getX(), (float) s1.getY()), null);
			}
		}
		tiles = drawn;
	}

	/** The level whose resolution is nearest to zoom. */
	static int nearestLevel(float[] zooms, float zoom)
	{
		int level = 0;
		double best = Double.MAX_VALUE;
		for (int i = 0; i < zooms.length; i++) {
			double d = Math.abs(Math.log(zooms[i] / zoom));
			if (d < best) {
				best = d;
				level = i;
			}
		}
		return level;
	}

	/** The body of a GET on url, or null when the server gives none. */
	static byte[] fetch(String url)
	{
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != 200) {
				connection.disconnect();
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			in.close();
			connection.disconnect();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	static Bitmap decode(byte[] data)
	{
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	private static String join(String url)
	{
		if (url.indexOf('?') < 0)
			return url + "?";
		if (url.endsWith("?") || url.endsWith("&"))
			return url;
		return url + "&";
	}

	private static String plain(double value)
	{
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}

	private static String encode(String value)
	{
		try {
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}
}
