package cn.braverex.ucmap;

import android.graphics.Bitmap;
import android.graphics.RectF;

import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.display.IDisplayTransformationFilter;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.mapLayer.Layer;
import cn.braverex.gridgis.util.FileReader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Google-style (x/y/z) and Bing-style (quadkey) 256-pixel tiles. Map units are the pixels of
 * level 18 of the Web-Mercator tile pyramid with y growing north, so the world is 2^26 units
 * wide and a tile of level z spans 256*2^(18-z) units. Tiles are kept under cachePath as
 * type/mode/z/x/y; offline mode reads only that cache.
 *
 * In local-map mode the layer is the filter of the display transformation: the local map's
 * lon/lat coordinates go through fromMapPoint, and between beginZoomRate and endZoomRate the
 * transformation reports the zoom times the zoom rate and the visible bounds in lon/lat.
 */
public class OpenSourceMapLayer extends Layer implements IDisplayTransformationFilter
{
	/** Setting: host[:port] of the Google-style tile server. */
	public static String googleHost = "mt0.google.com";
	/** Setting: host[:port] of the Bing-style tile server. */
	public static String bingHost = "ecn.t0.tiles.virtualearth.net";

	public enum OpenSourceMapType { GOOGLE, BING }

	/** One tile source: the provider and the versions of its three modes. */
	public class MapType
	{
		public OpenSourceMapType type;
		public String version1;
		public String version2;
		public String version3;
	}

	private static final double WORLD = 67108864.0;

	public MapControl mapControl;
	public DisplayTransformation displayTransformation;
	public boolean localMapMode;

	private int mapMode;
	private float[] zooms;
	private Vector mapTypes;
	private String cachePath;
	private boolean offlineMode;
	private float zoomRate = 1.0F;
	private Hashtable tiles = new Hashtable();
	// the projected bounds and zoom saved by beginZoomRate
	private IEnvelope savedBounds;
	private float savedZoom;

	public OpenSourceMapLayer(String name, float maximumScale, float minimumScale, boolean valid, boolean visible)
	{
		super(name, maximumScale, minimumScale, valid, visible);
	}

	/**
	 * mapMode picks the mode of every map type: 0 road (version1), 1 satellite (version2),
	 * 2 hybrid (version3). Tiles are cached under cachePath when it is not null; layerVersion and
	 * cacheOption are not used. Gives false when no map type is given.
	 */
	public boolean init(int mapMode, int layerVersion, float[] zooms, Vector mapTypes, String cachePath, int cacheOption)
	{
		if (mapTypes == null || mapTypes.size() == 0)
			return false;
		this.mapMode = (mapMode < 0 || mapMode > 2) ? 0 : mapMode;
		this.zooms = zooms;
		this.mapTypes = mapTypes;
		this.cachePath = cachePath;
		return true;
	}

	public void setOfflineMode(boolean offlineMode)
	{
		this.offlineMode = offlineMode;
	}

	public void setZoomRate(float zoomRate)
	{
		this.zoomRate = zoomRate;
	}

	/** WGS-84 lon/lat to map units. */
	public Point fromLonLat(double lon, double lat)
	{
		double s = Math.sin(Math.toRadians(lat));
		double y = (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * WORLD;
		return new Point((lon + 180.0) / 360.0 * WORLD, WORLD - y);
	}

	/** Map units to WGS-84 lon/lat. */
	public IPoint toLonLat(int x, int y)
	{
		double n = Math.PI * (1 - 2 * (WORLD - y) / WORLD);
		return new Point(x / WORLD * 360.0 - 180.0, Math.toDegrees(Math.atan(Math.sinh(n))));
	}

	/**
	 * The shift in map units from a WGS-84 point to the same point on the tiles, which are
	 * drawn in the GCJ-02 datum inside China; zero outside China.
	 */
	public Point getOffset(double lon, double lat)
	{
		if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271)
			return new Point(0, 0);
		double a = 6378245.0;
		double ee = 0.00669342162296594323;
		double x = lon - 105.0;
		double y = lat - 35.0;
		double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
				+ (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
				+ (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
				+ (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
				+ (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		double radLat = Math.toRadians(lat);
		double magic = Math.sin(radLat);
		magic = 1 - ee * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
		dLon = (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
		Point from = fromLonLat(lon, lat);
		Point to = fromLonLat(lon + dLon, lat + dLat);
		return new Point(to.getX() - from.getX(), to.getY() - from.getY());
	}

	/** Filter: a local-map lon/lat point to map units, offset included. */
	public IPoint fromMapPoint(IPoint mapPoint, IPoint result)
	{
		double lon = mapPoint.getX();
		double lat = mapPoint.getY();
		Point p = fromLonLat(lon, lat);
		Point offset = getOffset(lon, lat);
		if (result == null)
			result = new Point();
		result.setX(p.getX() + offset.getX());
		result.setY(p.getY() + offset.getY());
		return result;
	}

	/**
	 * Saves the projected bounds and zoom for this layer's own drawing; the local map's layers
	 * then read the zoom times the zoom rate and the visible bounds in lon/lat.
	 */
	public void beginZoomRate()
	{
		if (displayTransformation == null || savedBounds != null)
			return;
		savedBounds = displayTransformation.getVisibleBounds();
		savedZoom = displayTransformation.getZoom();
		IPoint center = toLonLat((int) ((savedBounds.getXMin() + savedBounds.getXMax()) / 2),
				(int) ((savedBounds.getYMin() + savedBounds.getYMax()) / 2));
		Point offset = getOffset(center.getX(), center.getY());
		IPoint min = toLonLat((int) (savedBounds.getXMin() - offset.getX()), (int) (savedBounds.getYMin() - offset.getY()));
		IPoint max = toLonLat((int) (savedBounds.getXMax() - offset.getX()), (int) (savedBounds.getYMax() - offset.getY()));
		displayTransformation.setFilterView(Envelope.createEnvelope(min.getX(), max.getX(), min.getY(), max.getY()),
				savedZoom * zoomRate);
	}

	public void endZoomRate()
	{
		if (displayTransformation == null || savedBounds == null)
			return;
		displayTransformation.setFilterView(null, 0);
		savedBounds = null;
	}

	public void draw(IDisplay display)
	{
		if (!getVisible() || zooms == null)
			return;
		IEnvelope bounds = savedBounds;
		float zoom = savedZoom;
		if (bounds == null) {
			IDisplayTransformation dt = display.getDisplayTransformation();
			bounds = dt.getVisibleBounds();
			zoom = dt.getZoom();
		}
		int z = WMSLayer.nearestLevel(zooms, zoom);
		double size = 256.0 * zooms[z];
		int last = (1 << z) - 1;
		int col0 = Math.max(0, (int) Math.floor(bounds.getXMin() / size));
		int col1 = Math.min(last, (int) Math.floor(bounds.getXMax() / size));
		int row0 = Math.max(0, (int) Math.floor((WORLD - bounds.getYMax()) / size));
		int row1 = Math.min(last, (int) Math.floor((WORLD - bounds.getYMin()) / size));
		Hashtable drawn = new Hashtable();
		for (int i = 0; i < mapTypes.size(); i++) {
			MapType mapType = (MapType) mapTypes.elementAt(i);
			if (mapType.type == null)
				continue;
			for (int row = row0; row <= row1; row++) {
				for (int col = col0; col <= col1; col++) {
					String key = mapType.type + "/" + mapMode + "/" + z + "/" + col + "/" + row;
					Bitmap tile = (Bitmap) tiles.get(key);
					if (tile == null)
						tile = loadTile(mapType, key, z, col, row);
					if (tile == null)
						continue;
					drawn.put(key, tile);
					float left = (float) ((col * size - bounds.getXMin()) / zoom);
					float top = (float) ((bounds.getYMax() - (WORLD - row * size)) / zoom);
					display.getCanvas().drawBitmap(tile, null,
							new RectF(left, top, left + (float) (size / zoom), top + (float) (size / zoom)), null);
				}
			}
		}
		tiles = drawn;
	}

	/** A tile from the cache, else from the server (and then into the cache) unless offline. */
	private Bitmap loadTile(MapType mapType, String key, int z, int x, int y)
	{
		File file = cachePath == null ? null : new File(cachePath, key);
		if (file != null && file.exists())
			return WMSLayer.decode(FileReader.readAll(file.getPath()));
		if (offlineMode)
			return null;
		String version = mapMode == 1 ? mapType.version2 : mapMode == 2 ? mapType.version3 : mapType.version1;
		if (version == null)
			version = "";
		String url;
		if (mapType.type == OpenSourceMapType.BING) {
			StringBuffer quadKey = new StringBuffer();
			for (int i = z; i > 0; i--) {
				int mask = 1 << (i - 1);
				quadKey.append((char) ('0' + ((x & mask) != 0 ? 1 : 0) + ((y & mask) != 0 ? 2 : 0)));
			}
			url = "http://" + bingHost + "/tiles/" + "rah".charAt(mapMode) + quadKey + ".png?g=" + version;
		} else {
			url = "http://" + googleHost + "/vt/lyrs=" + "msy".charAt(mapMode) + "&v=" + version
					+ "&x=" + x + "&y=" + y + "&z=" + z;
		}
		byte[] data = WMSLayer.fetch(url);
		Bitmap tile = WMSLayer.decode(data);
		if (tile != null && file != null) {
			try {
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				out.write(data);
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return tile;
	}
}
