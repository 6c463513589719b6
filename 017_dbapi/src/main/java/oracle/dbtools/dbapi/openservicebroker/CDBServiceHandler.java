/*
 * Serves the container database catalog and provisions pluggable databases for an open service
 * broker servlet, whose mapper, connection and log it borrows. The servlet renders the catalog
 * from staticCatalogPath with the ids from tokens, then calls provision with the parsed request.
 * Provision binds the parameters, checks both names, builds a create-and-open script and runs it
 * on the servlet's connection. It answers 201 with a JSON state, or 400 when the output reports a
 * database error.
 */
package oracle.dbtools.dbapi.openservicebroker;

import static oracle.dbtools.http.errors.Reason.reason;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.SQLScripts;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.dbapi.dba.pdb.utils.PDBNameValidator;
import oracle.dbtools.dbapi.dba.pdb.utils.StorageSize;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.ServletResponseException;

/**
 * Provisions a pluggable database in the container database that the CDB administrator connection
 * reaches: a clone of the source pluggable database the request names, with its storage limit,
 * then opened.
 */
public class CDBServiceHandler implements OpenServiceBrokerHandler {

	private static final String STATIC_CATALOG = "oracle/dbtools/dbapi/openservicebroker/static_cdb_catalog.tash";

	/**
	 * Each id is this prefix followed by the twelve hex digits identifying the pool, so every pool
	 * gets its own service and plan ids.
	 */
	private static final String SERVICE_ID_PREFIX = "c03a85a4-dc35-db7d-3693-";
	private static final String CREATE_PDB_PLAN_PREFIX = "c03a85a4-dc35-c8ef-a5c1-";

	private static final String TOKEN_KEY_SERVICE_ID = "service_id";
	private static final String TOKEN_KEY_CREATE_PDB_PLAN = "create_pdb_plan_id";

	/**
	 * Dotted names used in error messages to point at the field inside the request's parameters
	 * object.
	 */
	private static final String PARAMETERS_PDB_NAME = "parameters." + OSBConstants.PDB_NAME;
	private static final String PARAMETERS_SRC_PDB_NAME = "parameters." + OSBConstants.SRC_PDB_NAME;

	private final AbstractOpenServiceBroker osbServlet;

	CDBServiceHandler(final AbstractOpenServiceBroker osbServlet) {
		this.osbServlet = osbServlet;
	}

	@Override
	public void provision(ProvisioningRequest provisioningRequest, HttpServletResponse resp) throws ServletResponseException {
		final ProvisionTenantRequest parameters;
		try {
			// convertValue throws IllegalArgumentException when the parameters do not fit
			// ProvisionTenantRequest, and gives null when no parameters were sent, which the next
			// check reports as a missing pdb name.
			parameters = osbServlet.mapper().convertValue(provisioningRequest.parameters, ProvisionTenantRequest.class);
		} catch (IllegalArgumentException ex) {
			throw new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class,
					"InvalidFormatException", "Invalid request parameters", new Object[] { "parameters" })));
		}
		if (parameters == null || parameters.pdbName == null) {
			throw missing(PARAMETERS_PDB_NAME);
		}
		if (parameters.srcPdbName == null) {
			throw missing(PARAMETERS_SRC_PDB_NAME);
		}
		// Both names go through PDBNameValidator before being placed in the SQL text, which is
		// built by concatenation.
		final String pdbName = new PDBNameValidator(parameters.pdbName, PARAMETERS_PDB_NAME).toString();
		final String srcPdbName = new PDBNameValidator(parameters.srcPdbName, PARAMETERS_SRC_PDB_NAME).toString();
		// E.g. names HR and SRC with a max size give "create pluggable database HR from SRC
		// storage (maxsize <size>);" and then "alter pluggable database HR open;", each on its own
		// line.
		final StringBuilder script = new StringBuilder("create pluggable database ").append(pdbName)
				.append(" from ").append(srcPdbName);
		if (parameters.maxSize != null) {
			script.append(" storage (maxsize ").append(new StorageSize(parameters.maxSize)).append(')');
		}
		script.append(";\nalter pluggable database ").append(pdbName).append(" open;\n");

		try {
			final String result = SQLScripts.execute(osbServlet.connection(), script.toString());
			final String errorReport = osbServlet.errorReport(result);
			// Errors show up in the script output rather than as exceptions; errorReport returns
			// the whole trimmed output when no line has ORA-, so this test succeeds only when some
			// line reports one.
			if (errorReport.contains("ORA-")) {
				osbServlet.log().fine("OpenServiceBrokerServlet did not provision pluggable database " + pdbName + ": " + errorReport);
				throw new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class,
						"ERROR_PROCESSING_REQUEST", "Invalid request parameters", new Object[] { errorReport })));
			}
			// Insertion order keeps state ahead of description in the JSON.
			final Map<String, String> state = new LinkedHashMap<>();
			state.put("state", "succeeded");
			state.put("description", "Created pluggable database " + pdbName);
			resp.setStatus(HttpServletResponse.SC_CREATED);
			resp.setContentType(ContentTypes.JSON.mediaType());
			osbServlet.mapper().writeValue(resp.getWriter(), state);
		} catch (IOException ioException) {
			// Failures running the script or writing the response become a server error.
			throw new InternalServerException(ioException);
		}
	}

	@Override
	public String staticCatalogPath() {
		return STATIC_CATALOG;
	}

	@Override
	public Map<String, String> tokens(String encodedPoolIdentifier) {
		return Map.of(TOKEN_KEY_SERVICE_ID, SERVICE_ID_PREFIX + encodedPoolIdentifier,
				TOKEN_KEY_CREATE_PDB_PLAN, CREATE_PDB_PLAN_PREFIX + encodedPoolIdentifier);
	}

	private static BadRequestException missing(final String parameter) {
		return new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class,
				"MISSING_REQUIRED_PARAMETER", "Invalid request parameters", new Object[] { parameter })));
	}
}
