/*
 * Ordinal positions for servlet filters, from streaming at 0 through dispatching at 4.
 */
package oracle.dbtools.plugin.api.servlet;

public abstract interface FilterOrder {
	public static final int STREAMING = 0;

	public static final int URL_MAPPING = 1;

	public static final int AUTHENTICATION = 2;

	public static final int RETARGETTING = 3;

	public static final int DISPATCHING = 4;
}
