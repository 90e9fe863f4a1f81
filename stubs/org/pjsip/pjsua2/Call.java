/* Stand-in for the PJSIP pjsua2 Java binding (a native library not to be had here): only the members the app calls. */
package org.pjsip.pjsua2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Calls are kept in {@link #made} (the destination URIs) instead of being set up. */
public class Call {
	public static final List<String> made = new CopyOnWriteArrayList<String>();

	/**
	 * Ignores the account, which pjsua2 ties the call to.
	 */
	public Call(Account acc) {
	}

	public void makeCall(String dstUri, CallOpParam prm) throws Exception {
		made.add(dstUri);
	}
}
