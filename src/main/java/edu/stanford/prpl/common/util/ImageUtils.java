package edu.stanford.prpl.common.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class ImageUtils {

	/**
	 * Scales an image down to fit maxWidth by maxHeight, keeping its proportions; a smaller image
	 * keeps its size.
	 * @return the scaled image as PNG bytes
	 * @throws IOException when the bytes are no image ImageIO can read
	 */
	public static byte[] scaleImage(InputStream in, int maxWidth, int maxHeight) throws IOException {
		BufferedImage source = ImageIO.read(in);
		if (source == null)
			throw new IOException("Not an image");
		double scale = Math.min(1.0, Math.min((double) maxWidth / source.getWidth(),
				(double) maxHeight / source.getHeight()));
		int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
		int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(source, 0, 0, width, height, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(scaled, "png", out);
		return out.toByteArray();
	}
}
