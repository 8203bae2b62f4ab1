/*
 * Converts byte arrays to and from zlib-compressed form with java.util.zip. Output is collected in
 * fixed-size chunks in a ByteArrayOutputStream until the Deflater or Inflater reports that it has
 * finished. Null input returns null, and compression always uses BEST_COMPRESSION.
 */
package edu.stanford.prpl.common.util;

import edu.stanford.prpl.impl.PRPLRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class CompressUtils {

	/**
	 * Decompresses the given byte array
	 * 
	 * @param bytes
	 */
	public static byte[] decompress(byte[] bytes) {
		if (bytes == null) return null;
		Inflater decompressor = new Inflater();
		decompressor.setInput(bytes);
		decompressor.finished();
		ByteArrayOutputStream bo= new ByteArrayOutputStream();
		try {
			byte[] buf= new byte[1024];
			// Each pass inflates at most 1024 bytes, and the loop ends when the end of the
			// compressed stream is reached.
			while (!decompressor.finished()) {
				try {
					int count = decompressor.inflate(buf);
					// truncated or empty input: no more data can be produced
					if (count == 0 && (decompressor.needsInput() || decompressor.needsDictionary())) break;
					bo.write(buf, 0, count);
				} catch (DataFormatException e) {
					// On malformed data the inflater's native resources are released before the
					// exception is thrown.
					decompressor.end();
					throw new PRPLRuntimeException("Blobticket parsing error.");
				}
			}
			bo.close();			
		} catch (IOException e) {
			e.printStackTrace();
		}
		decompressor.end();
		return bo.toByteArray();
	}

	/**
	 * Compresses the given byte array
	 * 
	 * @param bytes
	 */
	public static byte[] compress(byte[] bytes) {
		if (bytes == null) return null;
		Deflater compressor = new Deflater(Deflater.BEST_COMPRESSION);
		compressor.setInput(bytes);
		// finish() marks the input as complete. Without it, finished() never turns true and the
		// loop below would not end.
		compressor.finish();
		ByteArrayOutputStream bo= new ByteArrayOutputStream();
		try {
			byte[] buf= new byte[512];
			while (!compressor.finished()) {
				int count = compressor.deflate(buf);
				bo.write(buf, 0, count);
			}
			bo.close();			
		} catch (IOException e) {
			e.printStackTrace();
		}
		// end() frees the deflater's native memory. The deflater cannot be used afterwards.
		compressor.end();
		return bo.toByteArray();
	}	
		
}
