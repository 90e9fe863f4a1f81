/* Stand-in for the PJSIP pjsua2 Java binding (a native library not to be had here): only the members the app calls. */
package org.pjsip.pjsua2;

/** Registration answers at once through onRegState, as a registrar that accepts every user. */
public class Account {
	private boolean created;

	public void create(AccountConfig cfg) throws Exception {
		created = true;
		// Reports registration inside create; pjsua2 reports it later, asynchronously.
		onRegState(new OnRegStateParam(pjsip_status_code.PJSIP_SC_OK, 300));
	}

	public void setRegistration(boolean renew) throws Exception {
		if (!created) {
			throw new Exception("account not created");
		}
		onRegState(new OnRegStateParam(pjsip_status_code.PJSIP_SC_OK, renew ? 300 : 0));
	}

	public void onRegState(OnRegStateParam prm) {
	}

	public void delete() {
		created = false;
	}
}
