/*
 * Answers the device questions of the API from three lazily filled fields, so a subclass that sets
 * them in its constructor needs no device manager. isPCB, isBlobServer and isCache all go through
 * hasRole, which compares role names without regard to case. Batches are not offered here:
 * beginBatch and commitBatch return false and change nothing.
 */
package edu.stanford.prpl.impl;

import edu.stanford.prpl.api.Device;
import edu.stanford.prpl.api.PRPLObjectManager;

import java.net.URL;

/**
 * Device view that asks the device manager once for each property and keeps the answer until
 * refresh.
 */
public class DeviceImpl extends PRPLObjectImpl implements Device {

	/**
	 * Null when the object manager is null; the getters call it only while their own field is
	 * still null.
	 */
	PRPLObjectManager.DeviceManager deviceManager;

	String name;
	String[] roles;
	URL serverURL;

	public DeviceImpl(String deviceURI, PRPLObjectManager objManager) {
		super(deviceURI, objManager);
		if (objManager != null)
			deviceManager = objManager.getDeviceManager();
	}

	@Override
	public String getURI() {
		return objectURI;
	}

	@Override
	public synchronized String getName() {
		if (name == null)
			name = deviceManager.getDeviceName(objectURI);
		return name;
	}

	@Override
	public synchronized URL getServerURL() {
		if (serverURL == null)
			serverURL = deviceManager.getDeviceServerURL(objectURI);
		return serverURL;
	}

	@Override
	public boolean isPCB() {
		return hasRole(DumbDeviceImpl.PCB_DEVICE);
	}

	@Override
	public boolean isBlobServer() {
		return hasRole(DumbDeviceImpl.BLOB_SERVER_DEVICE);
	}

	@Override
	public boolean isCache() {
		return hasRole(DumbDeviceImpl.CACHE_DEVICE);
	}

	/**
	 * Roles are fetched once and shared by all three role checks; an empty array makes every check
	 * false.
	 */
	private synchronized boolean hasRole(String role) {
		if (roles == null)
			roles = deviceManager.getDeviceRoles(objectURI);
		for (String r : roles) {
			if (r.equalsIgnoreCase(role))
				return true;
		}
		return false;
	}

	@Override
	public boolean beginBatch() {
		return false;
	}

	@Override
	public boolean commitBatch() {
		return false;
	}

	@Override
	public synchronized boolean refresh() {
		name = null;
		roles = null;
		serverURL = null;
		return true;
	}
}
