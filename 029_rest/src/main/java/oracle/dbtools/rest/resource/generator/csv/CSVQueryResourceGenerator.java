/*
 * Runs the query configured for a resource and writes each result row to the HTTP response as one
 * CSV line. service opens the bound query and its result set, sets the CSV content type, then
 * appends the lines built by commaSeparatedValues. That method turns timestamps and character
 * streams into text and passes each value through escape. Only data rows are written; no header
 * row with column names is produced. SQL failures become HTTP errors through the shared
 * ResourceGeneratorErrors instance.
 */
package oracle.dbtools.rest.resource.generator.csv;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorDescription;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;

@Provides
@Named("csv/query")
@ResourceGeneratorDescription(
    label = @TranslatableText(
        type = ResourceGeneratorMessages.class,
        id = "CSV_LABEL"
    ),
    description = @TranslatableText(
        type = ResourceGeneratorMessages.class,
        id = "CSV_DESCRIPTION"
    ),
    example = "select * from emp"
)
public class CSVQueryResourceGenerator implements ResourceGenerator {

    @Inject
    public CSVQueryResourceGenerator(JDBCResources jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public void service(
        ResourceGeneratorMetadata metadata, 
        HttpServletRequest request, 
        HttpServletResponse response 
    ) throws ServletException, IOException {
        // The query and result set are closed in reverse order of declaration, result set first,
        // even when writing a row fails.
        try (
            BindableQuery stmt = jdbc.query(
                metadata, 
                request
            );  ResultSet rs = stmt.executeQuery();
        ) {
            // The content type is set before getWriter is called, because the servlet API fixes
            // the writer's character encoding when the writer is obtained.
            response.setContentType(ContentTypes.CSV.mediaType());
            try (Writer writer = response.getWriter();) {
                while(rs.next()) {
                    final String line = commaSeparatedValues(rs);
                    writer.append(line);
                }
                writer.flush();
            }
        } catch (SQLException sqlException) {
            // handle returns the mapped exception rather than throwing it, so it is thrown here.
            // IOExceptions from the writer are not caught and propagate unchanged.
            throw ResourceGeneratorErrors.getInstance().handle(sqlException);
        }
    }

    private String commaSeparatedValues(final ResultSet rs) throws SQLException, InternalServerException {
        StringBuilder builder = new StringBuilder();
        // JDBC column indexes start at 1, so the loop runs from 1 to columnCount inclusive.
        final int columnCount = rs.getMetaData().getColumnCount();
        for (int i = 1; i <= columnCount; i++) {
            Object value = rs.getObject(i);
            // A null column adds no text, but its separating comma is still written so later
            // columns keep their positions. For example, the values a, null and c give "a,,c\n".
            if (value != null) { 
                if (value instanceof Timestamp) {
                    // The timestamp is formatted from its millisecond value rather than from
                    // Timestamp.toString.
                    value = Timestamps.toString(((Timestamp) value).getTime());
                }
                // A value returned as a Reader is read fully into a string so that it can be
                // escaped like any other text.
                if (value instanceof Reader) {
                    try {
                        value = StreamCopy.string((Reader) value);
                    } catch (IOException ioException) {
                        // A failed read becomes a server error.
                        throw new InternalServerException(ioException);
                    }
                }
                value = escape(value);
                builder.append(value);
            }
            if (i < columnCount) {
                builder.append(',');
            }
        }
        // Each row ends with a single '\n', with no carriage return.
        builder.append('\n');
        return builder.toString();
    }
    
    /**
     * Quotes a value only if it holds a comma, a double quote or a line break, doubling any inner quotes. For
     * example, say "hi" becomes "say ""hi""".
     */
    private String escape(final Object value) {
        String text = value.toString();
        if (needsEscaping(text)) {
            text = text.replace("\"", "\"\"");
            text = "\"" + text + "\"";
        }
        return text;
    }

    /**
     * String.matches must match the whole text, so the pattern has a leading and a trailing .*
     * around the one character it looks for.
     */
    private boolean needsEscaping(String text) {
        // (?s) lets the search span line breaks in multi-line values
        return text.matches("(?s).*[,\"\r\n].*");
    }

    /**
     * Supplies the query bound to the resource metadata and the current request.
     */
    private final JDBCResources jdbc;

    private static final Translatable LABEL = new TranslatableMessage(
        ResourceGeneratorMessages.class,
        "CSV_LABEL",
        "Query"
   );
}
