package cn.braverex.gridgis.gridMap;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: writes a small raster-free map in the layout of the README ("Grid data") into a
 * folder: map.txt, the data source data.gd with its block files data.gd0.. (256 bytes; 1 MiB
 * with bulk; the data ends exactly on a block boundary, inside grid1's cell), grid0.gix (4x4 cells of 250 over 0..1000, zooms 0..5), grid1.gix (one cell,
 * zooms 5..100000) and lib/poi.png (6x4 red). Layers in file order: 0 roads (lines, blue
 * width 6), 1 parks (polygons, green), 2 pois (points, picture poi.png), 3 a shapefile layer
 * "landuse" with a unique-value renderer.
 * Picture writing needs GraphicsMode NATIVE.
 */
public final class SampleMap {
	/** layer, oid, name, then x,y pairs (a polygon gives its closed ring) */
	public static final Object[][] FEATURES = {
			{ 0, 1, "Main St", new double[] { 20, 180, 180, 180 } },
			{ 0, 2, "Side St", new double[] { 203, 20, 203, 180 } },
			{ 0, 3, "Far Rd", new double[] { 600, 600, 700, 700 } },
			{ 1, 1, "Park", new double[] { 40, 40, 100, 40, 100, 100, 40, 100, 40, 40 } },
			{ 1, 2, "Far Park", new double[] { 800, 100, 900, 100, 900, 200, 800, 200, 800, 100 } },
			{ 2, 1, "Well", new double[] { 150, 60 } },
			{ 2, 2, "Tower", new double[] { 220, 30 } } };
	static final String[][] FIELDS = { { "NAME", "KIND" }, { "NAME" }, { "NAME", "TEL" }, { "NAME" } };
	static final String[] NAMES = { "roads", "parks", "pois", "landuse" };
	static final byte[] TYPES = { 3, 5, 1, 5 };

	static final String MAP = "[Map]\nLabelColor=10,20,30\nEagleZoom=64\nEagleSizeGene=0.25\n"
			+ "DefaultZoom=2\nDataProviderType=1\nDicSizePerFile=1048576\nDicIndSizePerFile=65536\n"
			+ "DataSource=data.gd\nGridCount=2\nGrid0=0;5;grid0.gix\nGrid1=5;100000;grid1.gix\n"
			+ "XMin=0\nYMin=0\nXMax=1000\nYMax=1000\nLayerCount=4\n"
			+ "[FeatureLayer]\nValid=1\nVisible=1\nDisplayField=NAME\nSelectable=1\nScaleSymbols=0\n"
			+ "[SimpleRenderer]\n[LineSymbol]\nWidth=6\nColor=0,0,255\n"
			+ "[FeatureLayer]\nValid=1\nVisible=1\nDisplayField=NAME\nSelectable=0\nScaleSymbols=0\n"
			+ "[SimpleRenderer]\n[FillSymbol]\nColor=0,255,0\nOutlineWidth=1\nOutlineColor_64=0,128,0\n"
			+ "[FeatureLayer]\nValid=1\nVisible=1\nDisplayField=NAME\nSelectable=1\nScaleSymbols=1\n"
			+ "[SimpleRenderer]\n[PictureMarkerSymbol]\nSize=16\nAngle=0\nColor=255,0,0\nXOffset=0\n"
			+ "YOffset=0\nPicture=poi.png\n"
			+ "[ShapefileLayer]\nLowZoom=0\nHighZoom=50\nValid=1\nVisible=0\nName=landuse\n"
			+ "Selectable=1\nScaleSymbols=0\n[UniqueValueRenderer]\nCount=2\nFieldIndex=1\n"
			+ "Value=well\n[MarkerSymbol]\nSize=8\nAngle=0\nColor_128=255,0,0\nXOffset=1\nYOffset=2\n"
			+ "Value=road\n[SimpleLineSymbol]\nWidth=3\nColor=255,255,255\nStyle=Dash\nColor2=128,128,128\n";

	private SampleMap() {
	}

	/**
	 * Writes the sample into dir and returns the map file's path. With bulk > 0 every cell of
	 * grid0 also gets a roads line of bulk points ("Bulk"+cell), about bulk*16 bytes each.
	 */
	public static String write(File dir, int bulk) throws IOException {
		new File(dir, "lib").mkdirs();
		Bitmap b = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xffff0000);
		FileOutputStream png = new FileOutputStream(new File(dir, "lib/poi.png"));
		b.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		save(new File(dir, "map.txt"), MAP.getBytes(StandardCharsets.UTF_8), 0, MAP.length());

		int block = bulk > 0 ? 1 << 20 : 256;
		ByteBuffer h = buffer(4096);
		h.putInt(block).putDouble(0).putDouble(0).putDouble(1000).putDouble(1000).putInt(3);
		string(h, "Sample");
		h.putShort((short) NAMES.length);
		for (int i = 0; i < NAMES.length; i++) {
			string(h, NAMES[i]);
			h.put(TYPES[i]).putShort((short) FIELDS[i].length);
			for (int j = 0; j < FIELDS[i].length; j++) {
				string(h, FIELDS[i][j]);
			}
		}
		save(new File(dir, "data.gd"), h.array(), 0, h.position());

		Object[][] fs = FEATURES;
		if (bulk > 0) {
			fs = new Object[FEATURES.length + 16][];
			System.arraycopy(FEATURES, 0, fs, 0, FEATURES.length);
			for (int c = 0; c < 16; c++) {
				double[] xy = new double[bulk * 2];
				for (int k = 0; k < bulk; k++) {
					xy[2 * k] = c % 4 * 250 + 10 + 200.0 * k / bulk;
					xy[2 * k + 1] = c / 4 * 250 + 10 + k % 2;
				}
				fs[FEATURES.length + c] = new Object[] { 0, 100 + c, "Bulk" + c, xy };
			}
		}
		// unread padding, then attribute records: a byte count, then NAME and the layer's other
		// values; the second pass pads so that the data ends on a block boundary
		ByteBuffer data = null;
		for (int pad = 0, pass = 0; pass < 2; pass++,
				pad = (block - data.position() % block) % block) {
			data = buffer(bulk * 16 * 40 + 65536 + block);
			data.position(pad);
			int[] att = new int[fs.length];
			for (int i = 0; i < fs.length; i++) {
				att[i] = data.position();
				int layer = ((Integer) fs[i][0]).intValue();
				ByteBuffer a = buffer(256);
				string(a, (String) fs[i][2]);
				for (int j = 1; j < FIELDS[layer].length; j++) {
					string(a, FIELDS[layer][j].charAt(0) + "-" + fs[i][1]);
				}
				data.putInt(a.position()).put(a.array(), 0, a.position());
			}
			writeGrid(new File(dir, "grid0.gix"), data, fs, att, 4, 250);
			writeGrid(new File(dir, "grid1.gix"), data, fs, att, 1, 1000);
		}
		for (int i = 0; i * block < data.position(); i++) {
			save(new File(dir, "data.gd" + i), data.array(), i * block,
					Math.min(block, data.position() - i * block));
		}
		return new File(dir, "map.txt").getPath();
	}

	// a feature goes to the cell holding its first point; layers 0..2 are the grid's layers
	private static void writeGrid(File f, ByteBuffer data, Object[][] fs, int[] att, int n,
			double cell) throws IOException {
		ByteBuffer g = buffer(4096);
		g.putInt(n).putInt(n).putDouble(0).putDouble(0).putDouble(cell).putDouble(cell);
		g.put((byte) 3).put(new byte[] { 0, 1, 2 });
		for (int c = 0; c < n * n; c++) {
			int start = data.position(), count = 0;
			short[] lengths = new short[3];
			for (int layer = 0; layer < 3; layer++) {
				for (int i = 0; i < fs.length; i++) {
					double[] xy = (double[]) fs[i][3];
					if (((Integer) fs[i][0]).intValue() != layer
							|| (int) (xy[1] / cell) * n + (int) (xy[0] / cell) != c) {
						continue;
					}
					data.putInt(((Integer) fs[i][1]).intValue()).putInt(i).putInt(att[i]);
					string(data, (String) fs[i][2]);
					data.put(TYPES[layer]);
					if (layer == 1) {
						data.putInt(1);
					}
					if (layer != 2) {
						data.putInt(xy.length / 2);
					}
					for (int k = 0; k < xy.length; k++) {
						data.putDouble(xy[k]);
					}
					lengths[layer]++;
					count++;
				}
			}
			g.putInt(start).putInt(count).putInt(data.position() - start);
			for (int layer = 0; layer < 3; layer++) {
				g.putShort(lengths[layer]);
			}
		}
		save(f, g.array(), 0, g.position());
	}

	private static ByteBuffer buffer(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static void string(ByteBuffer b, String s) {
		byte[] bs = s.getBytes(StandardCharsets.UTF_8);
		b.putShort((short) bs.length).put(bs);
	}

	private static void save(File f, byte[] b, int off, int len) throws IOException {
		FileOutputStream out = new FileOutputStream(f);
		out.write(b, off, len);
		out.close();
	}
}
