package oracle.dbtools.http.dispatch;

/**
 * Something carrying the {@link CommonMetaData} (security, pagination, CORS...) of a resource.
 */
public interface HasCommonMetaData {
	/**
	 * The resource's settings; for a score, these are already merged from its sources.
	 */
	CommonMetaData common();
}
