package cn.braverex.gridgis.geodatabase;

import java.io.File;
import java.io.FileInputStream;

final class DataFileReader {
	private DataProvider provider;

	DataFileReader(DataProvider provider) {
		this.provider = provider;
	}

	// reads length bytes at offset from data split over files of blockFileSize bytes each
	byte[] readBytes(int offset, int length) {
		try {
			File f = null;
			int i, j = 0;
			// Block file i is dataFilePath with i appended. With blockFileSize 1000000 and offset
			// 2500000, file "…2" is read from offset 500000.
			i = offset / provider.blockFileSize;
			f = new File(provider.dataFilePath + i);
			FileInputStream fis = new FileInputStream(f);
			j = offset - i * provider.blockFileSize;
			// Skips in 200000-byte chunks so no single skip buffer grows with the offset.
			while(j > 200000){
				fis.read(new byte[200000]);
				j-= 200000;
				System.gc();
			}
			fis.read(new byte[j]);
			System.gc();
			int hi = (i + 1) * provider.blockFileSize;
			byte[] bs = new byte[length];
			// A read that crosses a block boundary continues at offset 0 of each following file.
			if (offset + length > hi) {
				fis.read(bs, 0, j = hi - offset);
				int n = (length - j) / provider.blockFileSize;
				i++;
				for (int k = 0; k < n; k++) {
					fis.close();
					f = new File(provider.dataFilePath + i);
					fis = new FileInputStream(f);
					fis.read(bs, j, provider.blockFileSize);
					j += provider.blockFileSize;
					i++;
				}
				fis.close();
				// Nothing is left when the read ends on a block boundary, and the next file
				// may not exist.
				if (j < length) {
					f = new File(provider.dataFilePath + i);
					fis = new FileInputStream(f);
					fis.read(bs, j, length - j);
				}
			} else {
				fis.read(bs);
			}
			fis.close();
			fis = null;
			return bs;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
}
