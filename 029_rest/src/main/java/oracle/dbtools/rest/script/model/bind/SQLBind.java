/*
 * Defines the read-only contract for a SQL bind variable: its position, name, data type, input
 * values, mode, access and extra properties. Changes go through modify(), which returns a fluent
 * Builder whose build() produces a new SQLBind rather than altering the existing one. The nested
 * enums give each mode and processing style a lowercase external name, and the string constants
 * below spell the same names.
 */
package oracle.dbtools.rest.script.model.bind;

import java.util.List;
import java.util.Map;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataValue;

public interface SQLBind {

	/**
	 * Prefix for the name of a bind that has neither an explicit name nor a matching parameter
	 * name; the index is appended, so index 3 becomes "adhocbind3".
	 */
	String DEFAULT_BIND_NAME = "adhocbind";

	Builder modify();

	String getName();

	List<DataValue> getInDataValues();

	DataType getDataType();

	boolean hasValue();

	JSONObject getBindJSONObject();

	Number getIndex();

	BindMode getMode();

	BindDefinitionType getBindDefinitionType();

	BindProcess getBindProcess();

	ParameterAccess getAccess();

	Map<String, Object> getProperties();

	/**
	 * Lowercase keys; IN, INOUT, OUT and BATCH hold the same text that BindMode and BindProcess
	 * return from getJSONName().
	 */
	static final String INDEX = "index";

	static final String NAME = "name";

	static final String DATA_TYPE = "data_type";

	static final String VALUE = "value";

	static final String MODE = "mode";

	static final String IN = "in";

	static final String INOUT = "inout";

	static final String OUT = "out";

	static final String BATCH = "batch";

	public enum BindDefinitionType {

		JSON, STRING;

	}

	public enum BindProcess {

		BATCH, INDIVIDUAL;


		/**
		 * Filled in by the static block, after all constants exist, so getJSONName() returns null
		 * for any constant added without a matching assignment there.
		 */
		private String jsonName;

		static {
			BATCH.jsonName = "batch";
			INDIVIDUAL.jsonName = "individual";
		}

		public String getJSONName() {
			return jsonName;
		}

	}

	enum BindMode {

		IN, OUT, INOUT, RETURNING;

		private String jsonName;

		/**
		 * Only IN has no result; OUT, INOUT and RETURNING all report true, so every mode except
		 * pure input yields a value back.
		 */
		private boolean hasResult;

		static {
			IN.jsonName = "in";
			OUT.jsonName = "out";
			INOUT.jsonName = "inout";
			RETURNING.jsonName = "returning";
			IN.hasResult = false;
			OUT.hasResult = true;
			INOUT.hasResult = true;
			RETURNING.hasResult = true;
		}

		public String getJSONName() {
			return jsonName;
		}

		public boolean hasResult() {
			return hasResult;
		}

	}

	interface Builder {

		SQLBind build();

		Builder index(Number index);

		Builder name(String name);

		Builder mode(BindMode mode);

		Builder bindProcess(BindProcess bindProcess);

		Builder dataType(DataType dataType);

		Builder inDataValues(List<DataValue> dataValues);

		Builder bindJSONObject(JSONObject bindJSONObject);

		Builder bindDefinitionType(BindDefinitionType bindDefinitionType);

		Builder parameters(List<String> parameters);
	}

}
