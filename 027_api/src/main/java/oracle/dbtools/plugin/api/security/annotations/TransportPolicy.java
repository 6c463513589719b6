/*
 * Two transport policy choices, ANY and SECURE.
 */
package oracle.dbtools.plugin.api.security.annotations;

public enum TransportPolicy {
	ANY,

	SECURE;

	private TransportPolicy() {
	}
}
