package edu.stanford.prpl.api;

import java.net.URL;

/**
 * A device of the owner: a PCB, a blob server or a cache.
 */
public interface Device extends PRPLObject {

	String getName();

	URL getServerURL();

	boolean isPCB();

	boolean isBlobServer();

	boolean isCache();
}
