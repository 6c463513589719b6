/*
 * Runs a configured database function before a request is dispatched and lets its answer decide
 * whether dispatch goes on. before returns the request unchanged when no function is configured,
 * when the web agent is unavailable, or when a dependency is missing. Otherwise invokePreHook
 * calls the function on the request's connection. A true answer continues. A false one either has
 * the web agent write its response, which makes before return null, or raises a forbidden error.
 */
package oracle.dbtools.rest.resource.jdbc.hooks;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.di.MissingDependencyException;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.http.dispatch.hooks.DispatchHookBase;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.rest.owa.OracleWebAgent;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;

class JDBCDispatchHookImpl extends DispatchHookBase implements JDBCDispatchHook {

    /**
     * Reason text for the forbidden error raised when the function answers false and the web agent
     * renders nothing.
     */
    private static final TranslatableMessage FORBIDDEN_BY_DISPATCH_HOOK = new TranslatableMessage(ResourceGeneratorMessages.class, "ForbiddenByDispatchHook", "");

    private final String preHook;

    JDBCDispatchHookImpl(final String preHook) {

        this.preHook = preHook;

    }

    @Override
    public HttpServletRequest before(final Servlet servlet, final HttpServletRequest request,
            final HttpServletResponse response) throws ServletResponseException, IOException {

        if(!NullOrEmpty.nullOrEmpty(this.preHook)) {

            try {

                // The agent and the connection come from the request's services; if either is
                // missing, the exception is caught below and the request continues.
                Services services = services(request);
                OracleWebAgent owa = services.acquire(OracleWebAgent.class);
                if(!owa.available()) {
                    services.acquire(Log.class).warning("Pre Hook can only be configured for Oracle connections, ignoring the Pre Hook on this request");
                    return request;
                }
                Connection conn = services.acquire(Connection.class);

                boolean continueProcessing = invokePreHook(conn, owa, request, response, this.preHook);
                if(!continueProcessing) {

                    return null;

                }
                return request;

            } catch(MissingDependencyException e) {

                return request;

            } catch(SQLException e) {

                // Every SQL error code reaches the default case and is mapped to a servlet
                // response exception.
                switch(e.getErrorCode()) {

                    default:
                        throw JDBCServletResponseExceptions.handle(e);
                }
            }
        }
        return request;
    }

    private boolean invokePreHook(final Connection conn, final OracleWebAgent owa, final HttpServletRequest request,
            final HttpServletResponse response, final String storedFunctionName) throws SQLException, IOException, ServletResponseException {

        owa.init(request);
        // The function name is placed as given into JDBC call escape syntax, so a name like
        // auth.check becomes {? = call auth.check}, with one VARCHAR result.
        String stmt = "{? = call " + storedFunctionName + "}";
        try (CallableStatement call = conn.prepareCall(stmt)) {

            call.registerOutParameter(1, Types.VARCHAR);
            call.execute();

            String text = call.getString(1);
            // PrimitiveTypes converts the returned text to a Boolean.
            boolean continueProcessing = PrimitiveTypes.valueOf(text, Boolean.class);
            if(continueProcessing) {

                return true;

            } else {

                // If renderResponse returns false, nothing was written and a ForbiddenException is
                // thrown. Otherwise the method falls through and returns false.
                if(!owa.renderResponse(response)) {

                    throw new ForbiddenException(Reason.reason("user", FORBIDDEN_BY_DISPATCH_HOOK));

                }
            }

        }
        return false;
    }

    @Override
    public String preHook() {

        return this.preHook;

    }
}
