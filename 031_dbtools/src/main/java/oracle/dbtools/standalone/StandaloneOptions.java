/*
 * Collects the Standalone startup option names as public string constants; the class holds no
 * state or methods.
 */
package oracle.dbtools.standalone;

/**
 * Options for Standalone startup
 **/
public class StandaloneOptions {

	/**
	 * Each value is a compile-time constant, so Java copies it into the classes that use it, and
	 * changing a value means recompiling those classes too.
	 */
	public static final String CONFIG = "config";
	public static final String PORT_OPTION = "port";
	public static final String SECURE_OPTION = "secure";
	public static final String CERTIFICATE_PATH_OPTION = "certificate";
	public static final String KEY_PATH_OPTION = "key";
	public static final String CONTEXT_PATH_OPTION = "context-path";
	public static final String APEX_IMAGES_OPTION = "apex-images";
	public static final String IP_ADDRESSES_OPTION = "ip-addresses";
	public static final String APEX_IMAGES_CONTEXT_PATH_OPTION = "apex-images-context-path";
	public static final String DOCUMENT_ROOT_OPTION = "document-root";
	
}
