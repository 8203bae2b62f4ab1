/*
 * Copies bytes from an input stream to an output stream or a named file in buffer-sized chunks;
 * both convenience methods allocate a fresh default-size buffer and delegate to the three-argument
 * loop.
 */
package edu.stanford.prpl.common.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
	/**
	 * Each read uses 8 * 1024 = 8192 bytes.
	 */
	private static int DEFAULT_BUFFER_SIZE = 8 * 1024;

	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		copyStream(in, out, new byte[DEFAULT_BUFFER_SIZE]);
	}

	public static void copyStreamToFile(InputStream in, String filename) throws IOException {
		// The output file is created or truncated, and try-with-resources closes it even if
		// copying throws; the input stream stays open for the caller.
		try (FileOutputStream out = new FileOutputStream(filename)) {
			copyStream(in, out, new byte[DEFAULT_BUFFER_SIZE]);
		}
	}

	/**
	 * The buffer's length sets the most bytes read per call, and its contents are overwritten.
	 */
	public static void copyStream(InputStream in, OutputStream out, byte[] buffer) throws IOException {
		int bytesRead;
		// The loop stops when read returns 0 or -1. Neither stream is closed here.
		while ((bytesRead = in.read(buffer)) > 0) {
			out.write(buffer, 0, bytesRead);
		}
	}
}
