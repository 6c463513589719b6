package oracle.dbtools.rt.resource.generator;

import java.io.IOException;

import oracle.dbtools.rt.entity.Entity;

/**
 * This service interface provides a stable interface to external resources
 * through an Entity. The Entity is used instead of a byte array or a Stream
 * because it allows the resource headers and status to be asscoiated with the
 * resource. Furthermore, as an InputStream is lazily evaluated this means that
 * a resource generator can perform any work onto which the headers are set
 * before reading any data.
 * 
 * <p>
 * The default resource generators are:
 * <ul>
 * <li> <b>resource/attachments</b>
 * <p>
 * Generates a slug for JPEG attachments that are found in the <b>resultSet</b>
 * cursor. The slug contains the attachments as JSON objects. It has the
 * following structure:
 * 
 * <pre>
 * {
 *      &quot;attachments&quot;: [ { 
 *          &quot;mimeType&quot;: &quot;image/jpeg&quot;,
 *          &quot;file&quot;: &quot;ImageName.jpg&quot;,
 *          &quot;width&quot;: 1024,
 *          &quot;height&quot;: 768,
 *          &quot;squishMode&quot;: &quot;contain&quot;
 *       }, .. 
 *     ]
 * }
 * </pre>
 * 
 * <li><b>resource/dataUrl</b>
 * <p>
 * Generates a slug from a SQL query. The slug contains a collection of
 * dataUri's. It has the following structure:
 * 
 * <pre>
 * {
 *   &quot;dataUrls&quot;: [&lt;data:&gt;,.. ]
 * }
 * </pre>
 * 
 * <li> <b>resource/lob</b>
 * <p>
 * Generate a resource file from a cursor having two arguments. Where the first
 * argument is the MIME type of the resource and the second argument is the
 * resource content.
 * 
 * </ul>
 */
public interface ResourceGenerator {
	/**
	 * Service property keys under which each generator publishes its description, example, label
	 * and type string.
	 */
	public static final String DESCRIPTION = "oracle.dbtools.rt.web.ResourceGeneratorDescription";
    public static final String EXAMPLE = "oracle.dbtools.rt.web.ResourceGeneratorExample";
    public static final String LABEL = "oracle.dbtools.rt.web.ResourceGeneratorLabel";
	public static final String TYPE = "oracle.dbtools.rt.web.ResourceGenerator";

	/**
	 * generates a resource file from a {@link ResourceRequest}
	 * 
	 * @param request the request describing the resource
	 * @return an Entity used to create the response
	 */
	Entity generate( ResourceRequest request ) throws IOException;
}
