/*
 * Reads the whole POST body as SQL text, runs it through a Format instance whose only configured
 * option is uppercase identifier case, and writes the formatted text back as the response body
 * with the SQL content type. The class keeps no state between requests: each call builds its own
 * formatter and options map.
 */
package oracle.dbtools.sdw;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.app.Format;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;

/**
 * The template names no methods, and only doPost is overridden, so other HTTP methods fall to
 * HttpServlet's default handling.
 */
@Dispatches( { @PathTemplate(
    value = "/_sdw/_services/formatter/",
    requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules",
    accepts = "application/sql") })
@EnabledBy("feature.sdw")
@Provides
@Priority(5)
public class SDWFormatter extends HttpServlet {
    private static final long serialVersionUID = 3243217266175217841L;

    @Inject
    SDWFormatter() {}

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        String rawInput = StreamCopy.string(req.getInputStream());
        Format formatter = new Format();
        // Only idCase is set, so every other formatting choice stays at the Format defaults.
        final Map<String,Object> options = new HashMap<>();
        options.put("idCase",Format.Case.UPPER);
        formatter.setOptions(options);
        String formattedInput = formatter.format(rawInput);

        try {
            resp.getWriter().append(formattedInput);
            resp.setContentType(ContentTypes.SQL.toString());
            resp.flushBuffer();
        } catch (final IOException e) {
            // A write or flush failure is rethrown as a server error with an empty reason list
            // instead of a raw IOException.
            throw new InternalServerException(e, new Reason[0]);
        }

    }
}
