package oracle.dbtools.rest.resource.objects.jdbc;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonException;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.routes.RoutePatternMatch;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.rest.resource.ResourceType;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorConnections;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorSQLDependencies;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.generator.json.JDBCResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.json.JDBCResourceGeneratorMetadataImpl;
import oracle.dbtools.rest.resource.generator.json.JSONResourceGeneratorBase;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;

/**
 * Generates the resources of an enabled table or view, the source of whose handlers is the
 * object's name: its rows are queried as JSON collection and item resources, and an item is
 * found, changed or removed by the object's primary key, which the URI gives as {@code :id}.
 * Column names are taken from the database's own metadata, never from the request.
 */
abstract class JDBCObjectResourceGeneratorBase extends JSONResourceGeneratorBase {

  private final Connection conn;

  JDBCObjectResourceGeneratorBase(JDBCResources jdbc, JDBCCollectionResources resources, Pagination pagination,
      ResourceType resourceType, ResourceGeneratorSQLDependencies sqlDeps, ResourceGeneratorConnections connections) {
    super(jdbc, resources, pagination, resourceType, sqlDeps);
    // The connection is taken once, when the generator is made, and every request after that uses
    // it.
    this.conn = connections.getConnection();
  }

  /**
   * The object's columns, by name, in their order, and which of them are its key.
   */
  final class ObjectColumns {
    /**
     * The name as the handler's source gives it, trimmed. It is used as is in the dictionary
     * lookups and quoted in SQL.
     */
    final String object;
    /**
     * Keys are lower-cased names and values are the names as the database has them, so request
     * fields match columns whatever their case.
     */
    final Map<String, String> columns = new LinkedHashMap<>();
    final List<String> keys = new ArrayList<>();

    ObjectColumns(ResourceGeneratorMetadata metadata) throws SQLException, NotFoundException {
      object = metadata.content().text().trim();
      DatabaseMetaData dictionary = conn.getMetaData();
      String schema = conn.getSchema();
      // Only the connection's current schema is searched.
      try (ResultSet rs = dictionary.getColumns(null, schema, object, null)) {
        while (rs.next()) {
          String column = rs.getString("COLUMN_NAME");
          columns.put(column.toLowerCase(Locale.ROOT), column);
        }
      }
      // No columns means the object is not there or not visible, so it answers 404.
      if (columns.isEmpty()) {
        throw new NotFoundException();
      }
      // Keys keep the database's spelling, so they match the values of the columns map.
      try (ResultSet rs = dictionary.getPrimaryKeys(null, schema, object)) {
        while (rs.next()) {
          keys.add(rs.getString("COLUMN_NAME"));
        }
      }
    }

    /** The query of the object's rows, or of the one whose key is bound as {@code :id}. */
    String query(boolean item) throws NotFoundException {
      // True binds the key as :id for the JSON generator to fill.
      return "select * from " + quote(object) + (item ? " where " + quote(key()) + " = :id" : "");
    }

    /** The object's key: the single column of its primary key. */
    String key() throws NotFoundException {
      // A composite key, or none, can't be named by one URI segment, so such an object has no
      // items.
      if (keys.size() != 1) {
        throw new NotFoundException();
      }
      return keys.get(0);
    }

    /** The metadata of the JSON resource answering the query. */
    JDBCResourceGeneratorMetadata metadata(ResourceGeneratorMetadata metadata, boolean item) throws NotFoundException {
      // Key fields are lower-cased, as the columns map's keys are.
      List<String> keyFields = new ArrayList<>();
      for (String key : keys) {
        keyFields.add(key.toLowerCase(Locale.ROOT));
      }
      JDBCResourceGeneratorMetadata.Builder builder = JDBCResourceGeneratorMetadataImpl.builder();
      builder.content(query(item));
      return builder.sourceType(metadata.sourceType()).pattern(metadata.pattern()).pagination(metadata.pagination())
          .editable(true).keyFields(keyFields).build();
    }

    /** Answers the item whose key has the value, as its item resource. */
    void item(ResourceGeneratorMetadata metadata, Object id, HttpServletRequest request, HttpServletResponse response)
        throws SQLException, IOException, ServletException {
      // The key is bound with a positional placeholder, not :id, because the value comes from code
      // here, not from the URI.
      try (PreparedStatement stmt = conn.prepareStatement("select * from " + quote(object) + " where " + quote(key()) + " = ?")) {
        stmt.setObject(1, id);
        try (ResultSet rs = stmt.executeQuery()) {
          itemResource(metadata(metadata, true)).generate(request, response, rs);
        }
      }
    }

    /** The values of the request's JSON object, by the columns they name. */
    Map<String, Object> values(HttpServletRequest request) throws IOException, BadRequestException {
      JsonObject body;
      try (JsonReader reader = Json.createReader(new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8))) {
        body = reader.readObject();
      } catch (JsonException | IllegalStateException e) {
        throw new BadRequestException(e);
      }
      Map<String, Object> values = new LinkedHashMap<>();
      // Fields that name no column are dropped. Two fields differing only in case set the same
      // column, and the later value wins.
      for (Map.Entry<String, JsonValue> field : body.entrySet()) {
        String column = columns.get(field.getKey().toLowerCase(Locale.ROOT));
        if (column != null) {
          values.put(column, value(field.getValue()));
        }
      }
      return values;
    }

    /** Runs the statement with the values bound in their order, then the trailing ones. */
    int update(String sql, Iterable<Object> values, Object... more) throws SQLException {
      try (PreparedStatement stmt = conn.prepareStatement(sql)) {
        return bind(stmt, values, more).executeUpdate();
      }
    }

    /** Runs the insert with the values bound in their order, and answers the key of the row as the database made it. */
    Object insert(String sql, Iterable<Object> values) throws SQLException, NotFoundException {
      // The key column is asked for by name, so the first generated-key column is the key. Calling
      // key() first means an object without one key column answers 404 before any row is inserted.
      try (PreparedStatement stmt = conn.prepareStatement(sql, new String[] { key() })) {
        bind(stmt, values).executeUpdate();
        try (ResultSet rs = stmt.getGeneratedKeys()) {
          // Null when the driver gives back no key.
          return rs.next() ? rs.getObject(1) : null;
        }
      }
    }

    private PreparedStatement bind(PreparedStatement stmt, Iterable<Object> values, Object... more) throws SQLException {
      // JDBC parameters count from 1, and values come before the trailing ones. Two values and an
      // id bind at 1, 2 and 3.
      int position = 0;
      for (Object value : values) {
        stmt.setObject(++position, value);
      }
      for (Object value : more) {
        stmt.setObject(++position, value);
      }
      return stmt;
    }
  }

  @Override
  public final void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    try {
      // The columns are read again on each request, so a change to the object is seen at once. A
      // SQL error becomes the generators' error response.
      service(new ObjectColumns(metadata), metadata, request, response);
    } catch (SQLException e) {
      throw ResourceGeneratorErrors.getInstance().handle(e);
    }
  }

  /** Answers the JSON resource of the query, as the JSON generators do. */
  final void query(JDBCResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    super.service(metadata, request, response);
  }

  abstract void service(ObjectColumns object, ResourceGeneratorMetadata metadata, HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException, SQLException;

  /** The value of {@code :id} in the request's URI. */
  static String id(ResourceGeneratorMetadata metadata, HttpServletRequest request) throws NotFoundException {
    RoutePatternMatch match = metadata.pattern().matches(request);
    // No pattern match and no id parameter both answer 404.
    String id = match == null ? null : match.parameters().get("id");
    if (id == null) {
      throw new NotFoundException();
    }
    return id;
  }

  private static Object value(JsonValue value) {
    switch (value.getValueType()) {
      case NUMBER:
        // Numbers are bound as BigDecimal, so no precision is lost to a double.
        return ((JsonNumber) value).bigDecimalValue();
      case STRING:
        return ((JsonString) value).getString();
      case TRUE:
        return Boolean.TRUE;
      case FALSE:
        return Boolean.FALSE;
      case NULL:
        return null;
      default:
        // Arrays and objects are bound as their JSON text.
        return value.toString();
    }
  }

  /** The identifier, as a quoted identifier. */
  static String quote(String identifier) {
    // Embedded double quotes are doubled, so a"b becomes "a""b" and the name stays one identifier.
    // Quoting keeps the case the dictionary gave.
    return '"' + identifier.replace("\"", "\"\"") + '"';
  }
}
