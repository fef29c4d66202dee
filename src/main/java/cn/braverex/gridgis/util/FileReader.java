/*
 * Reads a whole file into a byte array sized from its length, or gives null for a missing or
 * unreadable path.
 */
package cn.braverex.gridgis.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileReader {

	/**
	 * The whole file, or null when it is missing or cannot be read.
	 */
	public static byte[] readAll(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return null;
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] data = new byte[(int) file.length()];
			int n = 0;
			// read may return fewer bytes than asked, so the loop continues until the array is
			// full; if the stream ends early, the remaining bytes stay zero.
			while (n < data.length) {
				int r = in.read(data, n, data.length - n);
				if (r < 0) {
					break;
				}
				n += r;
			}
			return data;
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
