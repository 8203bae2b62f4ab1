/*
 * Fills in missing photo thumbnails. It queries the store for resources typed as both Photo and
 * Resource. For each photo without a thumbnail it reads the blob, scales it to 125 by 125,
 * Base64-encodes the bytes and stores the string as the thumbnail.
 */
package edu.stanford.prpl.app.common.util;

import edu.stanford.prpl.api.PRPLAppClient;
import edu.stanford.prpl.api.QueryResultIterator;
import edu.stanford.prpl.api.Resource;
import edu.stanford.prpl.app.common.resource.type.Photo;
import edu.stanford.prpl.common.util.ImageUtils;
import edu.stanford.prpl.impl.client.app.PRPLAppClientImpl;

import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ws.commons.util.Base64;

public class ThumbnailGenerator {
	private static Log log = LogFactory.getLog(ThumbnailGenerator.class);

	public static void main(String[] args) {
		PRPLAppClient client = PRPLAppClientImpl.newInstance();

		String query = "SELECT ?resource where { "
				+ "?resource rdf:type prpl:Photo . "
				+ " ?resource rdf:type prpl:Resource }";

		QueryResultIterator it = client.runQuery(query);

		while (it.hasNext()) {
			QueryResultIterator.Solution solution = it.next();
			Resource r = solution.getResource("resource");
			Photo photo = new Photo(r);

			Object[] thumbnails = photo.getThumbnail();

			// Only photos with an empty thumbnail list are processed, so running again does not
			// regenerate existing thumbnails.
			if (thumbnails.length == 0) {
				InputStream is = null;
				try {
					is = client.getBlobResource(r.getURI()).getBlob();
				} catch (Exception e) {
					e.printStackTrace();
				}

				byte[] thumbnail = null;
				try {
					thumbnail = ImageUtils.scaleImage(is, 125, 125);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A photo whose blob could not be read or scaled is left as it is.
				if (thumbnail == null)
					continue;
				// The thumbnail is stored as text, so the scaled bytes are Base64-encoded first.
				String encodedString = Base64.encode(thumbnail);
				photo.setThumbnail(encodedString);
			}

		}

		// Printed once after every result has been visited, marking the end of the run.
		System.out.println("--------------------");
	}

}
