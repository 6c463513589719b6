package oracle.dbtools.common.util;

/**
 * Something whose content has a version, which changes whenever the content does.
 */
public interface HasVersion {

	/**
	 * Two equal versions mean the content did not change between them.
	 */
	String version();
}
