/*
 * Decodes little-endian integers, shorts and floats from a byte array at a byte offset; each read
 * needs two or four bytes from off onward.
 */
package cn.braverex.gridgis.util;

/**
 * Little-endian decoding; offsets count bytes.
 */
public final class Converter {

	private Converter() {
	}

	public static int bytesToIntLittleEndian(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16
				| (b[off + 3] & 0xff) << 24;
	}

	public static short bytesToShortLittleEndian(byte[] b, int off) {
		// Masking each byte stops sign extension; the cast keeps 16 bits, so bytes 0xff, 0xff give
		// -1.
		return (short) ((b[off] & 0xff) | (b[off + 1] & 0xff) << 8);
	}

	public static float bytesToFloatLittleEndian(byte[] b, int off) {
		return Float.intBitsToFloat(bytesToIntLittleEndian(b, off));
	}
}
