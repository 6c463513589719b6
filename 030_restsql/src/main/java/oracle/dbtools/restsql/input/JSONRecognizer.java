/*
 * Turns a JSON request body into a script of one process with one request. getScript first reads
 * the whole body and requires a JSON object, then copies the statement text, limit, offset, as-of
 * SCN, each bind and the export settings onto a single request builder. Binds are converted here:
 * each gets a data type looked up on the connection, and its values become that type's data
 * values, so a bad type or mode fails while the body is read rather than while it runs.
 */
package oracle.dbtools.restsql.input;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.json.objects.JSONArray;
import oracle.dbtools.plugin.api.json.objects.JSONNode;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataTypeFactory;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.rest.script.InputRecognitionException;
import oracle.dbtools.rest.script.InputRecognizer;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.ExportDetails;
import oracle.dbtools.rest.script.model.ExportDetailsImpl;
import oracle.dbtools.rest.script.model.SQLProcessOne;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.SQLRequestImpl;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.rest.script.model.ScriptImpl;
import oracle.dbtools.rest.script.model.bind.SQLBind;
import oracle.dbtools.rest.script.model.bind.SQLBindImpl;
import oracle.dbtools.restsql.util.JSONUtil;

/**
 * Reads an application/json body: an object with {@code statementText} (a script, or an array of
 * statements run as one batch), {@code offset}, {@code limit}, {@code binds} (objects with
 * {@code index}, {@code name}, {@code data_type}, {@code mode}, {@code batch} and {@code value}),
 * {@code $asof} ({@code {"$scn": ...}}) and {@code formatDetails} (the export settings).
 */
public class JSONRecognizer implements InputRecognizer {

  /**
   * Read to its end by the first call to getScript.
   */
  private final Reader reader;
  private final SQLDependencies sqlDeps;
  private final boolean ignoreMaxRows;

  public JSONRecognizer(Reader reader, SQLDependencies sqlDeps, HttpServletRequest request) {
    this(reader, sqlDeps, request, false);
  }

  /**
   * @param ignoreMaxRows true when a request without a limit returns every row rather than the
   *          configured maximum
   */
  public JSONRecognizer(Reader reader, SQLDependencies sqlDeps, HttpServletRequest request, boolean ignoreMaxRows) {
    this.reader = reader;
    this.sqlDeps = sqlDeps;
    this.ignoreMaxRows = ignoreMaxRows;
  }

  @Override
  public Script getScript() throws InputRecognitionException {
    final JSONObject json = read();
    final Object statementText = json.get(SQLRequest.STATEMENT_TEXT);
    // Checked before any builder is made, so a body without statement text fails as unrecognized
    // input.
    if (statementText == null) {
      throw new InputRecognitionException("the request has no " + SQLRequest.STATEMENT_TEXT);
    }
    final SQLRequestImpl.Builder request = new SQLRequestImpl.Builder(sqlDeps, null);
    request.setIgnoreMaxRows(ignoreMaxRows);
    // A single script string and an array of statements both go through getList; only the array
    // form, checked next, marks the request as a batch.
    request.setSQL(JSONUtil.<String>getList(json, SQLRequest.STATEMENT_TEXT));
    if (statementText instanceof JSONArray) {
      request.setRequestType(SQLRequest.RequestType.BATCH);
    }
    request.setLimit(JSONUtil.getNumber(json, SQLRequest.LIMIT));
    request.setOffset(JSONUtil.getNumber(json, SQLRequest.OFFSET));
    // $asof is ignored unless it is an object; an object without $scn sets a null SCN. The SCN is
    // passed on as text, so a number such as 123 becomes "123".
    if (json.get(SQLRequest.ASOF) instanceof JSONObject) {
      final Object scn = ((JSONObject) json.get(SQLRequest.ASOF)).get(SQLRequest.SCN);
      request.setSCN(scn == null ? null : scn.toString());
    }
    // Binds are added in the body's order; the first element that is not an object stops reading
    // with an exception, so no script is returned with a partial bind list.
    if (json.get(SQLRequest.BINDS) != null) {
      for (final Object bind : JSONUtil.getList(json, SQLRequest.BINDS)) {
        if (!(bind instanceof JSONObject)) {
          throw new InputRecognitionException("a bind is not a JSON object: " + bind);
        }
        request.addBind(bind((JSONObject) bind));
      }
    }
    // formatDetails is ignored unless it is an object, leaving the request without export details.
    if (json.get(SQLRequest.FORMAT_DETAILS) instanceof JSONObject) {
      request.setExportDetails(exportDetails((JSONObject) json.get(SQLRequest.FORMAT_DETAILS)));
    }
    return new ScriptImpl.Builder()
        .addSQLProcess(new SQLProcessOne.Builder().addSQLRequest(request.build()).build())
        .build();
  }

  private JSONObject read() throws InputRecognitionException {
    final StringBuilder text = new StringBuilder();
    final char[] buffer = new char[4096];
    try {
      // Reads 4096 characters at a time until read reports the end of the stream with -1.
      for (int n; (n = reader.read(buffer)) > 0;) {
        text.append(buffer, 0, n);
      }
    } catch (IOException e) {
      throw new InputRecognitionException("the request body cannot be read", e);
    }
    // Any JSON value parses here; only an object passes the check below, so an array or scalar
    // body is rejected.
    final JSONNode node = sqlDeps.jsonObjects.read(text);
    if (!(node instanceof JSONObject)) {
      throw new InputRecognitionException("the request body is not a JSON object");
    }
    return (JSONObject) node;
  }

  /**
   * A bind without a data type takes the type of its value: NUMBER for a number, BOOLEAN for a
   * boolean, else VARCHAR2; without a mode it is IN. A batch bind's value is an array, one value
   * per row.
   */
  private SQLBind bind(JSONObject json) throws InputRecognitionException {
    // Only a JSON true marks a batch bind; a string "true" or a missing flag gives an individual
    // bind.
    final boolean batch = Boolean.TRUE.equals(json.get(SQLBind.BATCH));
    final Object value = json.get(SQLBind.VALUE);
    final List<Object> values = new ArrayList<>();
    // A batch bind with an array value contributes every element; otherwise a present value key
    // gives one value, which may itself be an array or a JSON null, and an absent key gives no
    // values.
    if (batch && value instanceof JSONArray) {
      for (final Object item : ((JSONArray) value).values()) {
        values.add(item);
      }
    } else if (JSONUtil.properyExists(json, SQLBind.VALUE)) {
      values.add(value);
    }
    String typeName = (String) json.get(SQLBind.DATA_TYPE);
    // For example {"value": 5} gives NUMBER, {"batch": true, "value": [true, false]} gives BOOLEAN
    // from its first element, and a bind with no value gives VARCHAR2.
    if (typeName == null) {
      final Object sample = values.isEmpty() ? null : values.get(0);
      typeName = sample instanceof Number ? "NUMBER" : sample instanceof Boolean ? "BOOLEAN" : "VARCHAR2";
    }
    final DataTypeFactory factory = DataTypeFactory.getLocalInstance();
    // Upper-casing with Locale.ROOT lets "number" match NUMBER whatever the server's default
    // locale; the type is resolved against the request's connection.
    final DataType dataType = factory.getDataType(sqlDeps.conn, factory.getTypeMetadata(sqlDeps.conn, typeName.toUpperCase(Locale.ROOT)));
    // A name the factory cannot resolve yields null and is reported by the name the body gave.
    if (dataType == null) {
      throw new InputRecognitionException("unknown data type: " + typeName);
    }
    final List<DataValue> dataValues = new ArrayList<>();
    // Each value is converted with the resolved type, in array order, so batch rows keep their
    // positions.
    for (final Object item : values) {
      dataValues.add(dataType.getDataValue(item));
    }
    return new SQLBindImpl.Builder()
        .index(JSONUtil.getNumber(json, SQLBind.INDEX))
        .name((String) json.get(SQLBind.NAME))
        .dataType(dataType)
        .mode(mode((String) json.get(SQLBind.MODE)))
        .bindProcess(batch ? SQLBind.BindProcess.BATCH : SQLBind.BindProcess.INDIVIDUAL)
        .inDataValues(dataValues)
        .bindJSONObject(json)
        .bindDefinitionType(SQLBind.BindDefinitionType.JSON)
        .build();
  }

  /**
   * The name is compared, ignoring case, with each mode's JSON name, so "inout" and "INOUT" find
   * the same mode; no match is an error.
   */
  private static SQLBind.BindMode mode(String mode) throws InputRecognitionException {
    if (mode == null) {
      return SQLBind.BindMode.IN;
    }
    for (final SQLBind.BindMode bindMode : SQLBind.BindMode.values()) {
      if (bindMode.getJSONName().equalsIgnoreCase(mode)) {
        return bindMode;
      }
    }
    throw new InputRecognitionException("unknown bind mode: " + mode);
  }

  /**
   * Values are copied as given; a missing key passes null for that setting to the builder.
   */
  private static ExportDetails exportDetails(JSONObject json) {
    return new ExportDetailsImpl.Builder().format((String) json.get("format"))
        .header((Boolean) json.get("header"))
        .delimiter((String) json.get("delimiter"))
        .leftEnclosure((String) json.get("leftEnclosure"))
        .rightEnclosure((String) json.get("rightEnclosure"))
        .lineTerminator((String) json.get("lineTerminator"))
        .encoding((String) json.get("encoding"))
        .build();
  }
}
