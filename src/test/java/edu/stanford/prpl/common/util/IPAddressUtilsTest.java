package edu.stanford.prpl.common.util;

import static org.junit.Assert.assertEquals;

import edu.stanford.prpl.impl.PRPLProperties;

import org.junit.Test;

public class IPAddressUtilsTest {

	@Test
	public void interfaceIsFoundByNameOrByIP() throws Exception {
		IPAddressUtils.main(new String[0]);
		PRPLProperties.setProperty("prpl.device.net.interface.name", "lo");
		try {
			assertEquals("127.0.0.1", IPAddressUtils.getHostInterfaceIP().getHostAddress());
			PRPLProperties.setProperty("prpl.device.net.interface.ip", "127.0.0.2");
			assertEquals("127.0.0.2", IPAddressUtils.getHostInterfaceIP().getHostAddress());
		} finally {
			// Both properties are reset to empty strings so later tests in the same JVM do not
			// inherit them.
			PRPLProperties.setProperty("prpl.device.net.interface.name", "");
			PRPLProperties.setProperty("prpl.device.net.interface.ip", "");
		}
	}
}
