/* Stand-in for the PJSIP pjsua2 Java binding (a native library not to be had here): only the members the app calls. */
package org.pjsip.pjsua2;

public class TransportConfig {
	private long port;

	public void setPort(long port) {
		this.port = port;
	}

	public long getPort() {
		return port;
	}
}
