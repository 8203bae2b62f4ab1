package edu.stanford.prpl.common;

import java.awt.Dimension;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;

/**
 * A window showing one web page. The page is loaded before the constructor returns, so the window
 * can be packed and painted at once.
 */
public class MiniBrowser extends JFrame {
	private static final long serialVersionUID = 1L;

	public MiniBrowser(String url) throws IOException {
		super(url);
		JEditorPane pane = new JEditorPane();
		pane.setEditable(false);
		pane.setEditorKitForContentType("text/html", new HTMLEditorKit() {
			private static final long serialVersionUID = 1L;

			@Override
			public Document createDefaultDocument() {
				AbstractDocument doc = (AbstractDocument) super.createDefaultDocument();
				// A negative priority makes setPage read the page on this thread.
				doc.setAsynchronousLoadPriority(-1);
				return doc;
			}
		});
		pane.setPage(new URL(url));
		pane.setPreferredSize(new Dimension(800, 600));
		getContentPane().add(pane);
	}
}
