/*
 * Maps database parameter type names onto OpenAPI/JSON schema fragments. It flags excluded and
 * simple types, supplies a date-time pattern, and collapses interval and timestamp spellings to
 * short names. It also writes the schema object for an out parameter through the caller's
 * JSONWriter. The class holds no state, and most name comparisons ignore case.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter;

@Provides
public class ORDSTypes {

  /**
   * True only for BFILE or NBLOB in any case; null yields false.
   */
  public boolean isExcludedComplexType(String paramType) {
    return "BFILE".equalsIgnoreCase(paramType) || "NBLOB".equalsIgnoreCase(paramType);
  }

  public boolean isExcludedComplexType(Parameter param) {
    return isExcludedComplexType(param.paramType);
  }

  /**
   * Simple means INT, DOUBLE, STRING or BOOLEAN in any case, or no type at all.
   * writeRequestBodyParameters treats everything else as complex and records it for a $ref schema.
   */
  public boolean isSimpleType(Parameter p) {
    return "INT".equalsIgnoreCase(p.paramType)
            || "DOUBLE".equalsIgnoreCase(p.paramType)
            || "STRING".equalsIgnoreCase(p.paramType)
            || "BOOLEAN".equalsIgnoreCase(p.paramType)
            || p.paramType == null;
  }

  /**
   * Returns the date-time regex for DATE in any case, or for any name whose upper-cased form
   * starts with TIMESTAMP, such as TIMESTAMP(6) WITH TIME ZONE. Every other name, and null, yields
   * null.
   */
  public String getSimpleTypePattern(String paramType) {
    if (paramType == null) {
      return null;
    }
    if (paramType.toUpperCase().startsWith("TIMESTAMP")
            || "date".equalsIgnoreCase(paramType)) {
      // Requires a four-digit year, month, day, a T, hours, minutes, seconds, an optional
      // fraction, and either Z or a signed hh:mm offset.
      return "^\\d{4}-[01]\\d-[0123]\\dT[012]\\d:[0-5]\\d:[0-5]\\d(.\\d+)?(Z|([-+][012]\\d:[0-5]\\d))$";
    } else {
      return null;
    }
  }

  /**
   * Writes exactly one schema object per call, trying the branches in order, so the order of the
   * suffix tests matters. NCLOB also ends in LOB but stops at the CLOB branch, and BLOB is caught
   * before the generic LOB branch. Names that match nothing get a plain string schema. paramType
   * must be non-null once the startsWith tests are reached.
   */
  public void handleComplexOutType(JSONWriter json, String paramType) {
    if ("INTERVALDS".equalsIgnoreCase(paramType)) {
      // Day-to-second intervals become an object whose HOURS, MINUTES, SECONDS and NANOS
      // properties are each integers.
      json.startObject();

      json.propertyName("properties");
      json.startObject();

      json.propertyName("HOURS");
      json.startObject();
      json.property("type", "integer");
      json.endObject();

      json.propertyName("MINUTES");
      json.startObject();
      json.property("type", "integer");
      json.endObject();

      json.propertyName("SECONDS");
      json.startObject();
      json.property("type", "integer");
      json.endObject();

      json.propertyName("NANOS");
      json.startObject();
      json.property("type", "integer");
      json.endObject();

      json.endObject();

      json.endObject();
      return;
    } else if ("INTERVALYM".equalsIgnoreCase(paramType)) {
      json.startObject();

      json.propertyName("properties");
      json.startObject();

      json.propertyName("YEARS");
      json.startObject();
      json.property("type", "integer");
      json.endObject();

      json.propertyName("MONTHS");
      json.startObject();
      json.property("type", "integer");
      json.endObject();

      json.endObject();

      json.endObject();
      return;
    } else if ("NUMBER".equalsIgnoreCase(paramType)) {
      json.startObject();
      json.property("type", "number");
      json.endObject();
      return;
    } else if ("DATE".equalsIgnoreCase(paramType) || paramType.startsWith("TIMESTAMP")) {
      // Date/timestamp
      json.startObject();
      // Reached for DATE in any case, or for names starting with upper-case TIMESTAMP; the pattern
      // is the one getSimpleTypePattern gives.
      json.property("type", "string");
      json.property("format", "date-time");
      json.property("pattern", getSimpleTypePattern(paramType));
      getSimpleTypePattern(paramType);
      json.endObject();
      return;
    } else if ("VARCHAR2".equalsIgnoreCase(paramType)) {
      json.startObject();
      json.property("type", "string");
      json.endObject();
      return;
    } else if ("VARCHAR".equalsIgnoreCase(paramType)) {
      json.startObject();
      json.property("type", "string");
      json.endObject();
      return;
    } else if (paramType.startsWith("ANY")) {
      json.startObject();
      json.property("type", "string");

      json.endObject();
      return;
    } else if (paramType.endsWith("BLOB")) {
      // Binary LOBs are strings with format byte, meaning base64 content in OpenAPI.
      json.startObject();
      json.property("type", "string");
      json.property("format", "byte");
      json.endObject();
      return;
    } else if (paramType.endsWith("CLOB")) {
      json.startObject();
      json.property("type", "string");
      json.endObject();
      return;
    }  else if (paramType.endsWith("LOB")) {
      json.startObject();
      json.property("type", "string");
      json.endObject();
      return;
    }  else if (paramType.endsWith("BFILE")) {
      json.startObject();
      json.property("type", "string");
      json.endObject();
      return;
    }  else if (paramType.endsWith("RAW")) {
      json.startObject();
      json.property("type", "string");
      json.property("format", "byte");
      json.endObject();
      return;
    }  else if (paramType.endsWith("DOUBLE") || paramType.endsWith("FLOAT")) {
      json.startObject();
      json.property("type", "number");
      json.endObject();
      return;
    }  else if ("CHAR".equalsIgnoreCase(paramType)) {
      json.startObject();
      json.property("type", "string");
      json.endObject();
      return;
    } else {
      // Any other name, for example NCHAR or NVARCHAR2, still gets a plain string schema.
      json.startObject();
      json.property("type", "string");
      json.endObject();
    }
  }
  
  /**
   * Collapses qualified names to the keys handleComplexOutType recognises. INTERVAL YEAR(2) TO
   * MONTH gives INTERVALYM, INTERVAL DAY(2) TO SECOND(6) gives INTERVALDS, and TIMESTAMP(6) WITH
   * TIME ZONE gives TIMESTAMP. Matching is case-sensitive, and other names pass through unchanged.
   */
  public String normalizeComplexType(String paramType) {
    if (paramType == null) {
      return null;
    }
    if (paramType.startsWith("INTERVAL") && paramType.contains("YEAR")) {
      return "INTERVALYM";
    } else if (paramType.startsWith("INTERVAL") && paramType.contains("DAY")) {
      return "INTERVALDS";
    } else if (paramType.startsWith("TIMESTAMP")) {
      return "TIMESTAMP";
    } else {
      return paramType;
    }
  }

}
