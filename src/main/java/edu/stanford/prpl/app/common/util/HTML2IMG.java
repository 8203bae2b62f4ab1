/*
 * Renders the page at a URL into PNG bytes: it loads the page into a Swing component, paints that
 * component onto an ARGB BufferedImage and encodes the image with ImageIO. Two methods load
 * through a JEditorPane and wait on an AtomicBoolean that the nested listener clears once the pane
 * fires its "page" property change. The third paints a MiniBrowser window instead. The methods
 * differ in how the painted size is chosen.
 */
package edu.stanford.prpl.app.common.util;

import edu.stanford.prpl.common.MiniBrowser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JEditorPane;

public class HTML2IMG {

	public static class DefaultPropertyChangeListener implements
			PropertyChangeListener {

		/**
		 * Shared with the converting method; it stays true while the page loads and is set false
		 * by propertyChange.
		 */
		AtomicBoolean locked;

		public DefaultPropertyChangeListener(AtomicBoolean locked) {
			this.locked = locked;
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// JEditorPane reports the new page through a "page" property change; other property
			// events leave the flag alone.
			if (evt.getPropertyName().equals("page")) {
				locked.set(false);
			}
		}

	}

	public static byte[] convertUrlToImage(URL url) throws Exception {
		AtomicBoolean locked = new AtomicBoolean(true);

		Dimension prefSize = new Dimension(640, 320);

		JEditorPane editorPane = new JEditorPane();
		editorPane.addPropertyChangeListener(new DefaultPropertyChangeListener(
				locked));
		editorPane.setPage(url);

		// Spins until the listener clears the flag; the compare-and-set also puts it back to true.
		while (!locked.compareAndSet(false, true)) {
			// busy loop
		}

		JDialog frame = new JDialog();
		frame.getContentPane().add(editorPane, BorderLayout.NORTH);
		// The 640-by-320 preferred size fixes the pane's width, and the pane's height is computed
		// from that width below.
		frame.setPreferredSize(prefSize);
		frame.pack();
		// Packing gave the pane its width; at that width the page is laid out again for its height.
		editorPane.setSize(editorPane.getWidth(), editorPane.getPreferredSize().height);

		BufferedImage img = new BufferedImage(editorPane.getWidth(),
				editorPane.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics g = img.getGraphics();
		editorPane.paint(g);

		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bao);

		g.dispose();
		frame.dispose();
		return bao.toByteArray();
	}

	public static byte[] convertUrlToImage3(URL url) throws Exception {
		MiniBrowser mb = new MiniBrowser(url.toString());

		mb.pack();
		mb.setVisible(true);

		// The image takes whatever size pack gave the window.
		BufferedImage img = new BufferedImage(mb.getWidth(),
				mb.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics g = img.getGraphics();
		mb.paint(g);

		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bao);

		g.dispose();
		mb.dispose();
		return bao.toByteArray();
	}
	
	public static byte[] convertUrlToImage2(URL url) throws Exception {
		AtomicBoolean locked = new AtomicBoolean(true);

		JEditorPane editorPane = new JEditorPane();
		editorPane.addPropertyChangeListener(new DefaultPropertyChangeListener(
				locked));
		editorPane.setPage(url);

		while (!locked.compareAndSet(false, true)) {
			// busy loop
		}

		// Here the pane is set to a fixed 800 by 640, so only that area is painted, whatever the
		// page's length.
		Dimension prefSize = new Dimension(800, 640);
		editorPane.setSize(prefSize);

		BufferedImage img = new BufferedImage(editorPane.getWidth(),
				editorPane.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics g = img.getGraphics();
		editorPane.paint(g);

		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bao);

		g.dispose();
		return bao.toByteArray();
	}
	
}
