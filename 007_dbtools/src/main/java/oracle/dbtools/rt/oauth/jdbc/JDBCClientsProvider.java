package oracle.dbtools.rt.oauth.jdbc;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.JDBCCall;
import oracle.dbtools.common.query.ColumnIterator;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.home.tenants.TenantEntityAccess;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.jdbc.entity.JDBCEntityMetaData;
import oracle.dbtools.rt.jdbc.entity.JDBCEntityProviderBase;
import oracle.dbtools.rt.jdbc.entity.JDBCEntityStatementBuilder;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;
import oracle.dbtools.rt.oauth.ApprovalRequest;
import oracle.dbtools.rt.oauth.client.Client;
import oracle.dbtools.rt.oauth.client.ClientsProvider;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.rt.web.WebException;

/**
 * JDBC backed implementation of the ClientsProvider. The ClientsProvider manages the access
 * to the OAuth clients metadata, it is a tenant scoped entity.
 */
@Service ( provides = ClientsProvider.class, priority=1)
public class JDBCClientsProvider extends JDBCEntityProviderBase<Client> implements ClientsProvider {

	// Built from META_DATA, which is declared further down; static fields are set before any
	// instance exists, so META_DATA is ready when this runs.
	private final Statement byClientId = byClientId (META_DATA);
	private final Statement verify = verify (META_DATA);
        
	// create client account metadata
	private final static String CREATE_CLIENT_SCOPE =
		"insert into wwv_flow_rt$client_privileges " +
		"(client_id,privilege_id,security_group_id,created_by,created_on,updated_by,updated_on) values" +
		"(:client_id,:scope_id,:tenant_id,:created_by,:created_on,:created_by,:updated_on)";

        
	// Passes the clients table description to the base provider, which drives the generic insert,
	// retrieve and update paths that the hooks below extend.
	public JDBCClientsProvider () {
		super (META_DATA);
	}

	@Override
	public Client byClientId (
		Transaction 		txn,
		CompoundPrincipal 		principal,
		String 					id
	) {
		// A lookup that ends in a pool failure returns null, just like a client that was not
		// found, so callers cannot tell the two apart.
		try {
			// return the entity if found
			return entity (principal, byClientId, id, "client_id");
		} catch (ConnectionPoolException cpe) {
			// the contract of this call does not declare any checked exception
			return null;
		}
	}

	@Override
	public boolean verify (
		Transaction 		txn,
		CompoundPrincipal 	principal,
		String 				id,
		char [ ] 			credentials) {
		// Any pool failure counts as a failed verification, so verification never throws for that
		// cause.
		try {
			// binding the request to the session principal account
			Map<String, Object> parameters = new HashMap<>();
			parameters.put ("client_id", id);
			// The secret is compared as a plain string parameter, so it must match the stored
			// client_secret column exactly.
			parameters.put ("client_secret", new String (credentials));
			// Adds the principal's identifiers so the query only matches inside the caller's
			// tenant scope.
			JDBCIdentifiers.bind (parameters, principal);

			Iterator<ResultRow> matches = null;
			try {
				// there should be only one client matching the credentials in scope
				matches = queryOneRow (txn, verify, parameters);
				// Any matching row is a success, so a wrong id or secret simply gives false.
				return (matches.hasNext());
			} finally {
				// Runs on both the success and failure paths, so the result iterator is closed
				// even when the query throws.
				Closeables.close (matches, txn);
			}
		} catch (ConnectionPoolException cpe) {
			// the contract of this call does not declare any checked exception
			return false;
		}
	}

	@Override
	protected Client inserted (
		Transaction txn,
		CompoundPrincipal principal,
		Client instance) {
		// Scopes are inserted before the base processing. A missing scope name raises a bad
		// request from scopeByName, and a SQL failure becomes an internal error.
		try {
			// inserting all privileges (scopes) associated with the client account
			insertClientScopes (txn, principal, instance);
			// calling the default processing
			return super.inserted (txn, principal, instance);
		} catch (SQLException sqle) {
			throw WebException.internalError (sqle);
		}
	}

	@Override
	protected Client retrieved (
		Transaction txn,
		CompoundPrincipal principal,
		Client existing) {
		// A null entity means nothing was found, so it is passed back with no scope query.
		if (existing != null) {
			// retrieving all privileges (scopes) associated with the client account
			// from the database. This will ensure that the client object contains all
			// the provisioned scopes
			List<ApprovalRequest.Scope> scopes = clientScopes (txn, principal, existing.id());
			// Scope names read from the database are added onto the entity, so the returned client
			// lists every provisioned scope.
			for (ApprovalRequest.Scope scope : scopes) {
				// and for each scope we need to add its name
				existing.scope (scope.name());
			}
		}

		return existing;
	}

	@Override
	protected Client updated (
		Transaction txn,
		CompoundPrincipal principal,
		Client instance) {

		// Update replaces the whole scope set. Old rows are deleted first so the re-insert cannot
		// hit existing associations, and an empty scope list leaves the client with none.
		try {
			// removing all existing scopes associated with the client account
			deleteClientScopes (txn, principal, instance);
			// inserting all privileges (scopes) associated with the client account
			insertClientScopes (txn, principal, instance);
			// continuing with the default processing
			return super.updated (txn, principal, instance);
		} catch (SQLException sqle) {
			throw WebException.internalError (sqle);
		}
	}

	// prepares the byClientId statement
	private Statement byClientId (
		JDBCEntityMetaData<Client> meta) {
		JDBCEntityMetaData.Table table = meta.table();
		// Selects the whole clients row where client_id equals the bound parameter.
		return JDBCEntityStatementBuilder.query ()
			.selectFrom (table)
			.where (table, JDBCEntityStatementBuilder.eq (
				JDBCEntityStatementBuilder.column (table, "client_id"),
				JDBCEntityStatementBuilder.parameter ("client_id", String.class, ParameterAccess.IN)))
			.build ();
	}

	/**
	 * Retrieves the set of privileges (scopes) associated with the current client.
	 * @param txn The current transaction. It could be null if there isn't an active
	 * transaction.
	 * @param principal The current session representation.
	 * @param id The client account identifier to search the scopes for.
	 * @return a possibly empty list of scopes associated with the current client.
	 */
	private List<ApprovalRequest.Scope> clientScopes (
		Transaction txn,
		CompoundPrincipal principal,
		TenantIdentifier id) {
		// preparing an array list to hold all client scopes
		ArrayList<ApprovalRequest.Scope> scopes = new ArrayList<> ();

		Iterator<ResultRow> matches = null;
		try {
			// binding the scope to the principal
			Map<String, Object> parameters = new HashMap<> ();
			// Binds the tenant from the principal and the client's own identifier for
			// GET_CLIENT_SCOPES_STMT.
			JDBCIdentifiers.bind (parameters, principal, id);
			matches = query (
				txn,
				JDBCOAuthDataAccess.GET_CLIENT_SCOPES_STMT,
				parameters
			);
			// converting the result row into a scope instance
			Iterator<ApprovalRequest.Scope> allScopes = null;
			// Each result row is mapped to a scope by RowToOAuthScope.
			allScopes = Iterators.transform (matches, new RowToOAuthScope ());
			// adding the scopes to the result set
			Iterators.add (scopes, allScopes, false);
		} finally {
			// Closes the query iterator even if mapping or copying fails.
			Closeables.close (matches);
		}

		return scopes;
	}

	// removes all scopes associated with the client account
	private void deleteClientScopes (
		Transaction txn,
		CompoundPrincipal principal,
		Client client) throws SQLException {

		JDBCCall deleteScopes = null;
		try {
			// DELETE_CLIENT_SCOPE_STMT binds :tenant_id and :id, so only this client's rows in
			// this tenant are removed.
			deleteScopes = jdbc ().call (txn, DELETE_CLIENT_SCOPE_STMT);
			Map<String, Object> parameters = new HashMap<> ();
			JDBCIdentifiers.bind (parameters, principal, client.id());
			deleteScopes.bind (parameters);
			deleteScopes.execute ();
		} finally {
			// Closes the call on every path, including when bind or execute throws.
			Closeables.close (deleteScopes);
		}
	}

	// prepares the verify statement
	private Statement verify (
		JDBCEntityMetaData<Client> meta) {
		JDBCEntityMetaData.Table table = meta.table();
		// Uses READ_INTERNAL access and adds a client_secret equality to the client_id match, so
		// only a row where both values match is returned.
		return JDBCEntityStatementBuilder.query ()
			.selectFrom (table)
			.where (table, TenantEntityAccess.READ_INTERNAL, JDBCEntityStatementBuilder.eq (
                                          JDBCEntityStatementBuilder.column (table, "client_id"),
                                          JDBCEntityStatementBuilder.parameter ("client_id", String.class, ParameterAccess.IN)),
                                          JDBCEntityStatementBuilder.eq (JDBCEntityStatementBuilder.column (table, "client_secret"),
                                          JDBCEntityStatementBuilder.parameter ("client_secret", String.class, ParameterAccess.IN)))
			.build ();
	}

	// prepares the statement to create a client account to scope association
	private static final Statement CREATE_CLIENT_SCOPE_STMT = JDBCIdentifiers.keyParameter (
		StatementBuilder
			.call ()
			.append (CREATE_CLIENT_SCOPE),
		"client_id",
		"scope_id"
	)
	.parameter("created_by", String.class, ParameterAccess.IN)
	.parameter("created_on", Timestamp.class, ParameterAccess.IN)
	.parameter("updated_on", Timestamp.class, ParameterAccess.IN)
	.build ();

	// The tenant filter keeps the delete from reaching another tenant's row that shares the same
	// client id.
	private static final String DELETE_CLIENT_SCOPE =
            "delete from wwv_flow_rt$client_privileges " +
            "where security_group_id = :tenant_id " +
            "and client_id = :id";
            
	// keyParameter with no names supplies the key binding for :id. CREATE_CLIENT_SCOPE_STMT, by
	// contrast, names client_id and scope_id.
	private static final Statement DELETE_CLIENT_SCOPE_STMT = JDBCIdentifiers.keyParameter (
		StatementBuilder
			.call ()
			.append (DELETE_CLIENT_SCOPE)
	).build ();

	// description of the clients table
	private static final JDBCEntityMetaData<Client> META_DATA =
            JDBCEntityMetaData.builder (
                    Client.class, "wwv_flow_rt$clients", "c", TenantEntityAccess.CREATOR)
                    .column ("name", String.class, JDBCEntityMetaData.NaturalKeyScope.TENANT)
                    .column ("description")
                    .column ("auth_flow", ApprovalRequest.AuthFlow.class)
                    .column ("response_type", ApprovalRequest.ResponseType.class)
                    .column ("client_id")
                    .column ("client_secret")
                    .column ("redirect_uri")
                    .column ("support_email")
		.build ();

	/**
	 * Inserts the scopes associated with the current client. All scopes must be already
	 * available in the OAuth scope table for the current tenant before creating the
	 * client account.
	 *
	 * @param txn The current transaction to work with. It could be null for
	 * stand alone operations.
	 * @param principal The current session representation.
	 * @param client The client with the scope to process.
	 * @throws SQLException in case of execution error.
	 */
	private void insertClientScopes (
		Transaction txn,
		CompoundPrincipal principal,
		Client client) throws SQLException {

		JDBCCall insertScope = null;
		try {
			// The client's own metadata timestamps are reused, so scope rows carry the same
			// created and updated times as the client.
			Timestamp created = new Timestamp (client.metadata ().created ());
			Timestamp updated = new Timestamp (client.metadata ().updated ());

			List<String> clientScopes = client.scopes ();
			// With a null or empty scope list no statement is prepared and nothing is written.
			if (!NullOrEmpty.nullOrEmpty (clientScopes)) {
				// we are now ready to create the association between the client
				// and the scopes
				insertScope = jdbc ().insert (
					txn,
					CREATE_CLIENT_SCOPE_STMT,
					new String [0]
				);

				// One batched row per scope. The first unknown name aborts the loop before
				// execute, so no rows from this call are written.
				for (String scope : clientScopes) {
					// getting the scope identifier, it must exist already
					TenantIdentifier scopeId = scopeByName (txn, principal, scope);

					Map<String, Object> parameters = new HashMap<> ();
					// Fills created_by from the principal. The SQL uses :created_by for both
					// created_by and updated_by.
					creator (parameters, principal);
					JDBCIdentifiers.bind (parameters, principal, scopeId, "scope_id");
					JDBCIdentifiers.bind (parameters, principal, client.id(), "client_id");
					parameters.put ("created_on", created);
					parameters.put ("updated_on", updated);
					insertScope.bind (parameters);
					insertScope.batch ();
				}

				// executing any pending statement
				insertScope.execute ();
			}
		} finally {
			// insertScope stays null when there are no scopes, so closing it there must cope with
			// null.
			Closeables.close (insertScope);
		}
	}

	// support method fetching the scope by name
	private final TenantIdentifier scopeByName (
		Transaction txn,
		CompoundPrincipal principal,
		String scopeName) {
		Iterator<ResultRow> matches = null;
		try {
			Map<String, Object> parameters = new HashMap<> ();
			// adding the scope to the set of parameters
			parameters.put ("name", scopeName);
			// binding the parameters
			JDBCIdentifiers.bind (parameters, principal);
			matches = queryOneRow (
				txn,
				SCOPE_BY_NAME_STMT,
				parameters
			);
			// At most the first row is used. The lookup covers both group 10 and the tenant, so a
			// name present in both resolves to whichever row comes back first.
			if (matches.hasNext ()) {
				ResultRow row = matches.next ();
				ColumnIterator columns = new ColumnIterator (row);
				return JDBCIdentifiers.valueOf (columns, principal);
			}
		} finally {
			Closeables.close (matches);
		}

		// Reached only when no scope row matched, and reported as a client error that names the
		// missing scope.
		throw WebException.badRequest (
			Reason.reason ("scope",
				new TranslatableMessage (
					ResourceTemplateMessages.class,
					"JDBCClientsProvider.0",
					"The OAuth2 Scope named: {0} does not exist",
					scopeName
				)
			)
		);
	}
        
       
	// looks up a scope by name in security group 10 or the current tenant
	private static final String SCOPE_BY_NAME =
            "select s.id from wwv_flow_rt$privileges s " +
            "where s.security_group_id in (10,:tenant_id) " +
            "and s.name = :name";

	// prepares the statement returning the scope id from its name
	private static final Statement SCOPE_BY_NAME_STMT = JDBCIdentifiers.tenantKeyParameter (
		StatementBuilder.query ()
			.append (SCOPE_BY_NAME))
		.parameter ("name", String.class, ParameterAccess.IN)
		.build ();
	
}
