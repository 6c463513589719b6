/*
 * Builds immutable bind descriptions by copying a Builder's fields into final fields, resolving
 * the bind name once at construction time. Existing binds are altered by calling modify(), which
 * seeds a Builder from the current values, then building a fresh instance. The bind's mode is
 * turned into a ParameterAccess through a static lookup table in which RETURNING counts as OUT.
 * The properties map is stored by reference, so a builder and the binds built from it share the
 * same map object.
 */
package oracle.dbtools.rest.script.model.bind;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.util.Collections;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataValue;

public class SQLBindImpl implements SQLBind {

    private final Number index;

    private final String name;

    private final DataType dataType;

    private final List<DataValue> inDataValues;

    private final JSONObject bindJSONObject;

    private final SQLBind.BindMode mode;

    private final SQLBind.BindDefinitionType bindDefinitionType;

    private final Map<String, Object> properties;

    private final BindProcess bindProcess;

    private SQLBindImpl(Builder builder) throws IllegalArgumentException {
        index = builder.index;
        name = processBindName(builder);
        dataType = builder.dataType;
        // The builder's list goes through the project's unmodifiableList helper rather than being
        // stored directly, so getInDataValues() returns that result and not the caller's list
        // itself.
        inDataValues = Collections.unmodifiableList(builder.inDataValues);
        bindJSONObject = builder.bindJSONObject;
        mode = builder.mode;
        bindDefinitionType = builder.bindDefinitionType;
        bindProcess = builder.bindProcess;
        properties = builder.properties;

    }

    /**
     * Picks the name in three steps. An explicit name wins. Otherwise, if a parameter list exists
     * and holds at least index entries, the 1-based index selects from it: parameters ["A","B"]
     * with index 2 gives "B". Failing that, the default prefix plus the index is used, so index 3
     * gives "adhocbind3". When the name is null and a parameter list is given, index must be set,
     * because intValue() is called on it.
     */
    private String processBindName(Builder builder) {
        final String formalName;
        if (builder.name == null) {
            // Do best with cached information
            if (builder.parameters != null && builder.parameters.size() >= index.intValue()) {
                // Nice we got a name
                formalName = builder.parameters.get(index.intValue() - 1);
            } else {
                // We are getting desperate
                formalName = SQLBindImpl.DEFAULT_BIND_NAME + builder.index;
            }
        } else {
            // The perfect world a name is supplied.
            formalName = builder.name;
        }
        return formalName;
    }

    @Override
    public Builder modify() {
        // The copy keeps the resolved name, so the rebuilt bind takes the explicit-name branch and
        // no parameter list is needed.
        return new Builder(this);
    }

    @Override
    public Number getIndex() {
        return index;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataType getDataType() {
        return dataType;
    }

    @Override
    public List<DataValue> getInDataValues() {
        return inDataValues;
    }

    @Override
    public JSONObject getBindJSONObject() {
        return bindJSONObject;
    }

    @Override
    public BindMode getMode() {
        return mode;
    }

    @Override
    public SQLBind.BindDefinitionType getBindDefinitionType() {
        return bindDefinitionType;
    }

    @Override
    public BindProcess getBindProcess() {
        return bindProcess;
    }

    @Override
    public ParameterAccess getAccess() {
        // Resolved through the static table on each call: IN, INOUT and OUT map one to one, and
        // RETURNING maps to OUT. A null mode gives null, because HashMap.get(null) finds no entry.
        return BIND_MODE_TO_ACCESS_MAP.get(getMode());
    }

    /**
     * @return true when input values were supplied
     */
    @Override
    public boolean hasValue() {
        // Depends on the stored list being non-null; any non-empty list counts as having a value,
        // whatever the DataValue entries contain.
        return !getInDataValues().isEmpty();
    }

    @Override
    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * Filled once in the static block below and only read afterwards.
     */
    private static final Map<BindMode, ParameterAccess> BIND_MODE_TO_ACCESS_MAP = new HashMap<>();

    static {
        BIND_MODE_TO_ACCESS_MAP.put(BindMode.IN, ParameterAccess.IN);
        BIND_MODE_TO_ACCESS_MAP.put(BindMode.INOUT, ParameterAccess.INOUT);
        BIND_MODE_TO_ACCESS_MAP.put(BindMode.OUT, ParameterAccess.OUT);
        BIND_MODE_TO_ACCESS_MAP.put(BindMode.RETURNING, ParameterAccess.OUT);
    }

    /**
     * A mutable, chainable builder; each setter overwrites one field and returns this, and nothing
     * is validated until build().
     */
    public static class Builder implements SQLBind.Builder {

        private Number index;

        private String name;

        private DataType dataType;

        private List<DataValue> inDataValues;

        private JSONObject bindJSONObject;

        private BindMode mode;

        private SQLBind.BindDefinitionType bindDefinitionType;

        private BindProcess bindProcess;

        /**
         * Only used for name resolution during build(); it is not carried onto the built bind and
         * not copied by the copy constructor.
         */
        private List<String> parameters;

        private Map<String, Object> properties;

        /**
         * Copies every field that SQLBind exposes. The name copied here is the already-resolved
         * one, so calling parameters() on this builder changes nothing unless name(null) is also
         * called.
         */
        public Builder(SQLBind sqlBind) {
            this.bindDefinitionType = sqlBind.getBindDefinitionType();
            this.bindProcess = sqlBind.getBindProcess();
            this.dataType = sqlBind.getDataType();
            this.inDataValues = sqlBind.getInDataValues();
            this.bindJSONObject = sqlBind.getBindJSONObject();
            this.index = sqlBind.getIndex();
            this.mode = sqlBind.getMode();
            this.name = sqlBind.getName();
            // The map is shared, not copied; changing it later changes it for the source bind as
            // well.
            this.properties = sqlBind.getProperties();
        }

        public Builder() {
        }

        @Override
        public SQLBind build() {
            // Each call creates a new instance from the builder's current state, so one builder
            // can produce several binds.
            return new SQLBindImpl(this);
        }

        @Override
        public Builder index(Number index) {
            this.index = index;
            return this;
        }

        @Override
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        @Override
        public Builder dataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        @Override
        public Builder inDataValues(List<DataValue> dataValues) {
            this.inDataValues = dataValues;
            return this;
        }

        @Override
        public Builder bindJSONObject(JSONObject bindJSONObject) {
            this.bindJSONObject = bindJSONObject;
            return this;
        }

        @Override
        public Builder bindDefinitionType(BindDefinitionType bindDefinitionType) {
            this.bindDefinitionType = bindDefinitionType;
            return this;
        }

        @Override
        public Builder mode(BindMode mode) {
            this.mode = mode;
            return this;
        }

        @Override
        public Builder bindProcess(BindProcess bindProcess) {
            this.bindProcess = bindProcess;
            return this;
        }

        @Override
        public Builder parameters(List<String> parameters) {
            this.parameters = parameters;
            return this;
        }

        public Builder properties(Map<String, Object> properties) {
            this.properties = properties;
            return this;
        }

    }

}
