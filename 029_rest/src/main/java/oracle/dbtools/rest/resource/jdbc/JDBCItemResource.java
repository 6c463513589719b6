package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes the first row of a result set as a JSON item with its links; no row is a 404.
 */
public interface JDBCItemResource {

    public interface Builder {

        JDBCItemResource build();

        Builder editable(boolean editable);

        Builder hasMetadata(boolean hasMetadata);

        Builder ignoreFields(Iterable<String> ignoreFields);

        Builder includeKeyFields(boolean includeKeyFields);

        Builder keyFields(Iterable<String> keyFields);

        Builder resourceBundle(String resourceBundle);
    }

    void generate(HttpServletRequest request, HttpServletResponse response, ResultSet rs) throws IOException;
}
