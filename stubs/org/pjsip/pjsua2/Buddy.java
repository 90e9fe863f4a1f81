/* Stand-in for the PJSIP pjsua2 Java binding (a native library not to be had here): only the members the app calls. */
package org.pjsip.pjsua2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Instant messages are kept in {@link #sent} as "uri content" instead of being sent. */
public class Buddy {
	public static final List<String> sent = new CopyOnWriteArrayList<String>();
	private String uri;

	public void create(Account acc, BuddyConfig cfg) throws Exception {
		uri = cfg.getUri();
	}

	public void sendInstantMessage(SendInstantMessageParam prm) throws Exception {
		sent.add(uri + " " + prm.getContent());
	}
}
