/* Stand-in for the PJSIP pjsua2 Java binding (a native library not to be had here): only the members the app calls. */
package org.pjsip.pjsua2;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

public class Endpoint {
	private final List<DatagramSocket> transports = new ArrayList<DatagramSocket>();

	/**
	 * Empty; pjsua2 creates and starts its native library here.
	 */
	public void libCreate() throws Exception {
	}

	public void libInit(EpConfig cfg) throws Exception {
	}

	/** Binds a real UDP socket, so a port in use fails as it would. */
	public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
		transports.add(new DatagramSocket((int) cfg.getPort()));
		return transports.size() - 1;
	}

	public void libStart() throws Exception {
	}

	public void libDestroy() throws Exception {
		for (DatagramSocket s : transports) {
			s.close();
		}
		transports.clear();
	}

	public void delete() {
	}
}
