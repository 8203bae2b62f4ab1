package edu.stanford.prpl.impl;

import edu.stanford.prpl.api.Device;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * The device this program runs on, described by the prpl.device.* properties as
 * DumbDeviceImpl.getCurrentDeviceInfo reads them; it needs no device manager.
 */
public class CurrentDeviceImpl extends DeviceImpl {

	private CurrentDeviceImpl(Map<String, String> info) throws MalformedURLException {
		super(info.get(PRPL_URI), null);
		name = info.get(NAME_URI);
		// prpl.device.server.type holds the roles separated by spaces
		roles = info.get(DumbDeviceImpl.ROLE_URI).split(" ");
		serverURL = new URL(info.get(DumbDeviceImpl.SERVER_URL_URI));
	}

	public static Device getCurrentDevice() {
		try {
			return new CurrentDeviceImpl(DumbDeviceImpl.getCurrentDeviceInfo());
		} catch (MalformedURLException e) {
			throw new PRPLRuntimeException(e);
		}
	}

	/**
	 * The properties are read once; there is nothing to reload.
	 */
	@Override
	public boolean refresh() {
		return true;
	}
}
