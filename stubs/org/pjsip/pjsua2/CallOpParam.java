/* Stand-in for the PJSIP pjsua2 Java binding (a native library not to be had here): only the members the app calls. */
package org.pjsip.pjsua2;

/**
 * Empty; pjsua2's version carries call settings.
 */
public class CallOpParam {
}
