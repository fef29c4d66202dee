/*
 * Test stand-in for the outside servers of cn.braverex.ucmap: a WMS server (GetMap), a WMTS
 * server (GetTile, KVP), the Google-style x/y/z and Bing-style quadkey tile servers of
 * OpenSourceMapLayer, and the vendor register page of MapLoader (WMSWithDynamicIP).
 * One loopback HTTP server on the JDK's com.sun.net.httpserver, started by the tests that need it;
 * they point MapLoader.registerUrl, OpenSourceMapLayer.googleHost/bingHost and the service URLs of
 * their map XML at getHost(). Each tile is drawn per request: one colour made from the request
 * (colorOf of the box, the tile matrix/row/col, z/x/y or the quadkey) with a one-pixel black border.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class TileServer
{
	/** Every request line (path and query) in the order received. */
	public final Vector requests = new Vector();
	private final HttpServer server;

	public TileServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** host:port of the running server, as the register page answers it. */
	public String getHost()
	{
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	/** The colour of the tile named by key: never black, so borders stay apart. */
	public static int colorOf(String key)
	{
		return 0xFF000000 | (key.hashCode() & 0x7F7F7F) | 0x808080;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.addElement(query == null ? path : path + "?" + query);
		// Google-style tile urls carry their parameters in the path: /vt/lyrs=m&x=..&y=..&z=..
		if (query == null && path.startsWith("/vt/"))
			query = path.substring(4);
		Hashtable params = new Hashtable();
		if (query != null) {
			String[] pairs = query.split("&");
			for (int i = 0; i < pairs.length; i++) {
				int eq = pairs[i].indexOf('=');
				if (eq > 0)
					params.put(pairs[i].substring(0, eq).toUpperCase(), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
			}
		}
		String request = (String) params.get("REQUEST");
		byte[] body;
		if (path.endsWith("/register.html")) {
			body = getHost().getBytes("UTF-8");
		} else if ("GetMap".equalsIgnoreCase(request)) {
			body = png(Integer.parseInt((String) params.get("WIDTH")), Integer.parseInt((String) params.get("HEIGHT")),
					colorOf("wms:" + params.get("BBOX")));
		} else if ("GetTile".equalsIgnoreCase(request)) {
			body = png(256, 256, colorOf("wmts:" + params.get("TILEMATRIX") + "/" + params.get("TILEROW") + "/" + params.get("TILECOL")));
		} else if (path.startsWith("/vt/")) {
			body = png(256, 256, colorOf("google:" + params.get("Z") + "/" + params.get("X") + "/" + params.get("Y")));
		} else if (path.startsWith("/tiles/")) {
			// /tiles/<r|a|h><quadkey>, the quadkey ends before any dot
			String name = path.substring(8);
			int dot = name.indexOf('.');
			body = png(256, 256, colorOf("bing:" + (dot < 0 ? name : name.substring(0, dot))));
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** A w x h RGB PNG filled with color and framed by a one-pixel black border. */
	static byte[] png(int w, int h, int color) throws IOException
	{
		byte[] raw = new byte[h * (1 + w * 3)];
		int k = 0;
		for (int y = 0; y < h; y++) {
			raw[k++] = 0;
			for (int x = 0; x < w; x++) {
				int c = (x == 0 || y == 0 || x == w - 1 || y == h - 1) ? 0 : color;
				raw[k++] = (byte) (c >> 16);
				raw[k++] = (byte) (c >> 8);
				raw[k++] = (byte) c;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		while (!deflater.finished())
			zipped.write(buffer, 0, deflater.deflate(buffer));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		chunk(out, "IHDR", new byte[] { (byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
				(byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", zipped.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException
	{
		int n = data.length;
		out.write(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		out.write(type.getBytes("US-ASCII"));
		out.write(data);
		long c = crc.getValue();
		out.write(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}
}
