/*
 * Configuration key names for the ICAP scanner: server host, plain port, secure port and preview
 * flag.
 */
package oracle.dbtools.listener.icap;

public interface ICAPConstants {
	
	  public static final String ICAP_SERVER      = "icap.server";
	  public static final String ICAP_PORT        = "icap.port";
	  public static final String ICAP_SECURE_PORT = "icap.secure.port";
	  public static final String ICAP_PREVIEW     = "icap.prview";

}
