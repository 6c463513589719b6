package oracle.dbtools.dbapi.openservicebroker;

import static oracle.dbtools.http.errors.Reason.reason;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.tash.TashTemplate;
import oracle.dbtools.common.tash.TashTemplates;
import oracle.dbtools.common.util.Lookup;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

/**
 * An open service broker for the database a request is mapped to: GET of the catalog answers the
 * broker's services, rendered from the static catalog template of the subclass with its tokens for
 * the mapped pool; PUT of a service instance reads the provisioning request and hands it to the
 * subclass. Also gives its handlers the resources, templates, JSON and connection they work with.
 */
public abstract class AbstractOpenServiceBroker extends HttpServlet {

	private static final long serialVersionUID = 4387717420181563811L;

	protected AbstractOpenServiceBroker(final Log log, final PathTemplates pathTemplates,
			final ClassLoaderResources classLoaderResources, final ObjectMapper jsonMapper,
			final URLMappingTargetIdentifier targetIdentifier, final TashTemplates tashTemplates,
			final IOStreams streams, final Connection connection, final boolean excludePool) {
		this.log = log;
		this.pathTemplates = pathTemplates;
		this.classLoaderResources = classLoaderResources;
		this.jsonMapper = jsonMapper;
		this.targetIdentifier = targetIdentifier;
		this.tashTemplates = tashTemplates;
		this.streams = streams;
		this.connection = connection;
		this.excludePool = excludePool;
	}

	/**
	 * Creates the service instance the request describes, and writes the response.
	 */
	protected abstract void provision(ProvisioningRequest provisioningRequest, HttpServletResponse resp)
			throws ServletResponseException;

	/**
	 * @return the class path of the template the catalog is rendered from
	 */
	protected abstract String staticCatalogPath();

	/**
	 * @return the values the catalog template is rendered with, for the encoded pool identifier
	 */
	protected abstract Map<String, String> tokens(String encodedPoolIdentifier);

	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		final String catalog;
		try (InputStream resource = classLoaderResources.get(staticCatalogPath()).inputStream()) {
			// Tokens are filled in first; the rendered text must then be valid JSON.
			catalog = template(streams.asString(resource), null).render(tokens(encodedPoolIdentifier()));
		}
		// Reading into ServiceOffering and writing it back means a catalog that does not parse
		// fails here, and the answer holds what that type reads and writes rather than the
		// rendered text as is.
		final Map<String, List<ServiceOffering>> services = mapper().readValue(catalog,
				new TypeReference<Map<String, List<ServiceOffering>>>() {
				});
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.setContentType(ContentTypes.JSON.mediaType());
		try (JsonGenerator json = createGenerator(resp.getWriter())) {
			mapper().writeValue(json, services);
		}
	}

	@Override
	protected void doPut(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		final String body = streams.asString(req.getInputStream());
		// A blank body gets its own message rather than a parse error.
		if (body.trim().isEmpty()) {
			throw new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class,
					DBAPIMessages.EmptyPayload, "Invalid request parameters")));
		}
		final ProvisioningRequest provisioningRequest;
		try {
			provisioningRequest = mapper().readValue(body, ProvisioningRequest.class);
		} catch (JsonProcessingException e) {
			// Parse errors are logged at fine level and answered as a bad request naming the
			// request.
			log.fine(e);
			throw new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class,
					DBAPIMessages.InvalidFormatException, "Invalid request parameters", new Object[] { "request" })));
		}
		// plan_id is the only field checked here; everything else is left to the subclass.
		if (provisioningRequest.plan_id == null) {
			throw new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class,
					DBAPIMessages.MISSING_REQUIRED_PARAMETER, "Invalid request parameters", new Object[] { "plan_id" })));
		}
		provision(provisioningRequest, resp);
	}

	public ClassLoaderResources classLoaderResources() {
		return classLoaderResources;
	}

	public Connection connection() {
		return connection;
	}

	/**
	 * True when any character is one of the characters that may not stand in a name, password or
	 * pattern given to the broker: a double or single quote, a line break or a space.
	 */
	public boolean containsIllegalChars(final char[] value) {
		return containsIllegalChars(INVALID_CHARS, value);
	}

	/**
	 * True when any character of the value is one of the given characters.
	 */
	public boolean containsIllegalChars(final String invalidChars, final char[] value) {
		// An empty value contains nothing illegal.
		for (final char c : value) {
			if (invalidChars.indexOf(c) >= 0) {
				return true;
			}
		}
		return false;
	}

	public JsonGenerator createGenerator(final Writer writer) throws IOException {
		return jsonMapper.getFactory().createGenerator(writer);
	}

	/**
	 * The first database error a script's output reports, from its error code on (e.g.
	 * {@code ORA-01919: role 'X' does not exist}); the whole output, trimmed, when none is there.
	 */
	public String errorReport(final String result) {
		for (final String line : result.split("\n")) {
			final int code = line.indexOf("ORA-");
			// Text before the code on the same line is dropped.
			if (code >= 0) {
				return line.substring(code).trim();
			}
		}
		// Output without "ORA-" never yields an answer containing it, so callers test the answer
		// for "ORA-" to spot a failure.
		return result.trim();
	}

	public Log log() {
		return log;
	}

	public ObjectMapper mapper() {
		return jsonMapper;
	}

	public IOStreams streams() {
		return streams;
	}

	public TashTemplate template(final String text, final Lookup<TashTemplate> partials) {
		return tashTemplates.template(text, partials);
	}

	/**
	 * Twelve hex digits that identify the pool the request is mapped to (or, when pools are
	 * excluded, the same for every pool), completing the ids the catalog gives.
	 */
	private String encodedPoolIdentifier() throws InternalServerException {
		// Excluded pools and unmapped requests both hash the empty name, so they share one
		// identifier.
		final String pool = excludePool || targetIdentifier == null ? "" : targetIdentifier.id().pool();
		try {
			final byte[] digest = MessageDigest.getInstance("SHA-256").digest(pool.getBytes(StandardCharsets.UTF_8));
			final StringBuilder hex = new StringBuilder();
			// Six digest bytes give twelve hex digits; %02x prints each byte as two digits,
			// negative ones too (-1 gives ff).
			for (int i = 0; i < 6; ++i) {
				hex.append(String.format("%02x", digest[i]));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must support SHA-256, so this is not expected to happen.
			throw new InternalServerException(e);
		}
	}

	/**
	 * Double quote, single quote, line feed and space.
	 */
	private static final String INVALID_CHARS = "\"'\n ";

	private final ClassLoaderResources classLoaderResources;
	private final Connection connection;
	private final boolean excludePool;
	private final ObjectMapper jsonMapper;
	private final Log log;
	private final PathTemplates pathTemplates;
	private final IOStreams streams;
	private final URLMappingTargetIdentifier targetIdentifier;
	private final TashTemplates tashTemplates;
}
