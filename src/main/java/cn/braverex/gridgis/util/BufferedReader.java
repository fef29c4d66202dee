package cn.braverex.gridgis.util;

import java.io.IOException;
import java.io.Reader;

/**
 * Line reader that throws no IOException: readLine gives null at the end or on an error.
 */
public class BufferedReader {

	private java.io.BufferedReader in;

	public BufferedReader(Reader in, int size) {
		this.in = new java.io.BufferedReader(in, Math.max(size, 16));
	}

	/**
	 * The next line without its '\n' or '\r', or null at the end.
	 */
	public String readLine() {
		try {
			return in.readLine();
		} catch (IOException e) {
			return null;
		}
	}

	public void close() {
		try {
			in.close();
		} catch (IOException e) {
		}
	}
}
