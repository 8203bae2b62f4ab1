package edu.stanford.prpl.impl;

import edu.stanford.prpl.api.Resource;

/**
 * Base of the typed views over a resource; the subclass sets resource.
 */
public abstract class AbstractResourceWrapper {

	protected Resource resource;

	public Resource asResource() {
		return resource;
	}
}
