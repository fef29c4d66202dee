package cn.braverex.gridgis.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes text to a file: open, write, close.
 */
public class FileWriter {

	private OutputStream out;

	public FileWriter() {
	}

	/**
	 * Opens path for writing, creating or overwriting it.
	 */
	public void open(String path, boolean create) throws IOException {
		close();
		out = new FileOutputStream(path, false);
	}

	public void write(String s) throws IOException {
		out.write(s.getBytes("UTF-8"));
	}

	public void close() throws IOException {
		if (out != null) {
			out.close();
			out = null;
		}
	}
}
