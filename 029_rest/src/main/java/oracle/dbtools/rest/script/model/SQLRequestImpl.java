/*
 * Holds an immutable description of a SQL request: its statements, binds, substitution variables,
 * conditions, paging limits, SCN and output settings. It is created only through the nested
 * Builder. The Builder gathers values through chained setters and add methods, and build() hands
 * the whole builder to the private constructor. That constructor passes the lists and map through
 * Collections.unmodifiableList/Map and fills in defaults for an unset request type, offset, limit,
 * emulate type and response format. modify() goes the other way, seeding a new Builder from an
 * existing request so that a changed copy can be built without touching the original.
 */
package oracle.dbtools.rest.script.model;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.util.Collections;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.bind.SQLBind;
import oracle.dbtools.rest.script.model.substitution.SQLSubVariable;

/**
 * Representation of one or more SQL statements that when executed should return just one result.
 * If multiple SQLRequests exists then they can be looked at being run in different transactions
 * to another SQLRequests. If a SQLRequest has multiple sql statements then they are executed in
 * the same transaction.
 */
public class SQLRequestImpl implements SQLRequest {

  /**
   * Supplies the connection that isValid checks conditions against, the logger for its warnings,
   * and the configuration read for the default row limit.
   */
  private final SQLDependencies sqlDeps;
  private final Map<String, Object> properties;
  private final List<String> sqls;
  private final List<Condition> conditions;
  private final boolean valid;
  private final SQLRequest.RequestType requestType;
  /**
   * Offset and limit are never null after construction, because unset values fall back to NOOFFSET
   * and to either NOLIMIT or the configured maximum.
   */
  private final Number offset;
  private final Number limit;
  private final String scn;
  private final List<SQLBind> binds;
  private final List<SQLSubVariable> subVars;
  private final SQLRequest.EmulateType emulateType;
  private final ExportDetails exportDetails;
  private final ResponseFormat responseFormat;
  
  /**
   * Constructor for building up a SQLRequest. Delegates through to the builder to create 
   * what it is needed.
   * @param builder
   */
  private SQLRequestImpl(final Builder builder){
    this.sqlDeps = builder.sqlDeps;
    this.sqls = Collections.unmodifiableList(builder.sqls);
    this.properties = Collections.unmodifiableMap(builder.properties);
    this.conditions = Collections.unmodifiableList(builder.conditions);
    // A builder that never set a request type gets INDIVIDUAL; the same null-means-default pattern
    // is used below for offset, emulate type and response format.
    this.requestType = builder.requestType != null ? builder.requestType : SQLRequest.RequestType.INDIVIDUAL;
    this.offset = builder.offset != null ? builder.offset : SQLRequest.NOOFFSET;
        
    // An explicit limit always wins; only when none was set does ignoreMaxRows matter. For
    // example, with no limit and ignoreMaxRows false the limit becomes
    // SQLConstants.getMaxRows(sqlDeps.conf), while with ignoreMaxRows true it becomes NOLIMIT.
    this.limit = builder.limit != null ? builder.limit : builder.ignoreMaxRows ? NOLIMIT : SQLConstants.getMaxRows(sqlDeps.conf);
    this.scn = builder.scn;
    this.binds = Collections.unmodifiableList(builder.binds);
    this.valid = builder.valid;
    this.emulateType = builder.emulateType != null ? builder.emulateType : SQLRequest.EmulateType.STANDARD;
    this.exportDetails = builder.exportDetails;
    this.subVars = Collections.unmodifiableList(builder.subVars);
    // When no format was supplied, each request builds its own default ResponseFormat.
    this.responseFormat =  builder.responseFormat != null ? builder.responseFormat : new ResponseFormatImpl.Builder().build();
  }

  /**
   * The lists are copied before being handed to the new builder, but the properties map, export
   * details and response format are passed as the same objects this request holds.
   */
  @Override
  public Builder modify(){
    // The copy carries over the binds, conditions, limit, offset, request type, properties, SCN,
    // emulate type, export details, substitution variables and response format. It does not carry
    // over ignoreMaxRows. Because the limit is passed on explicitly, the copy keeps the limit
    // already resolved here.
    return new Builder(sqlDeps, copyList(sqls))
    .setBinds(copyList(binds))
    .setConditions(copyList(conditions))
    .setLimit(limit)
    .setOffset(offset)
    .setRequestType(requestType)
    .setProperty(properties)
    .setSCN(scn)
    .setEmulateType(emulateType)
    .setExportDetails(exportDetails)
    .setSubVars(copyList(subVars))
    .setResponseFormat(responseFormat);
  }

  /**
   * Gives the new builder its own ArrayList so that later add calls on it cannot reach this
   * request's lists. A null list stays null, so the builder's lazy creation still applies.
   */
  private static <T> List<T> copyList(final List<T> list){
    return list == null ? null : new ArrayList<T>(list);
  }
  @Override
  public Number getLimit() {
    return limit;
  }

  @Override
  public Number getOffset() {
    return offset;
  }

  @Override
  public String getSCN() {
    return scn;
  }

  @Override
  public RequestType getRequestType() {
    return requestType;
  }

  @Override
  public PaginationMetadata getPaginationMetadata() {
    // Built fresh on each call from the resolved limit, which the constructor guarantees is
    // non-null; a fractional Number is truncated by longValue().
    return new SQLPaginationMetadata( getLimit().longValue() );
  }

  @Override
  public Map getProperties() {
    return properties;
  }
  
  /** 
   * {@inheritDoc}
   */
  @Override
  public ResponseFormat getResponseFormat(){
    return responseFormat;
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public List<String> getSQLs() {
    return sqls;
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public boolean isValid(){
    // Conditions are checked in order against sqlDeps.conn, and the first failing one returns
    // false. If a check throws SQLException, the loop stops, the exception is logged as warnings
    // and the method returns true; an empty condition list also gives true.
    try {
      for(Condition condition : conditions){
        if(!condition.isValid(sqlDeps.conn)){
          return false;
        }
      }
    } catch (SQLException e) {
      sqlDeps.log.warning("problem validating conditions");
      sqlDeps.log.warning(e);
    }
    return true;
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public SQLDependencies getSQLDeps(){
    return this.sqlDeps;
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public List<SQLBind> getBinds(){
    return this.binds;
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public List<SQLBind> getBinds(SQLBind.BindDefinitionType bindDef){
    // Keeps the binds whose definition type is the same object as bindDef, in their original
    // order, in a new list on each call; the list is empty when none match.
    final List<SQLBind> specificSQLBinds = new ArrayList<SQLBind>();
    for(SQLBind sqlBind : this.binds){
      if(sqlBind.getBindDefinitionType() == bindDef){
        specificSQLBinds.add(sqlBind);
      }
    }
    return specificSQLBinds;
  }

  @Override
  public List<SQLBind> getBinds(SQLBind.BindProcess bindProcess) {
    // Same filtering as the definition-type overload but keyed on the bind process, and it
    // likewise returns a new, possibly empty list.
    final List<SQLBind> specificSQLBinds = new ArrayList<SQLBind>();
    for(SQLBind sqlBind : this.binds){
      if(sqlBind.getBindProcess() == bindProcess){
        specificSQLBinds.add(sqlBind);
      }
    }
    return specificSQLBinds;
  }
  
  /** 
   * {@inheritDoc}
   */
  @Override
  public EmulateType getEmulateType(){
    return this.emulateType;
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public ExportDetails getExportDetails(){
    return this.exportDetails;
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public List<SQLSubVariable> getSubVars(){
    return this.subVars;
  }
  
  /**
   * Builds up a SQLRequest with the given input.
   * @see SQLRequest.Builder to identify what kind of input is supported.
   */
  public static class Builder implements SQLRequest.Builder{

    /**
     * All fields start null or false, so build() may run with only the constructor arguments set
     * and leave the defaults to SQLRequestImpl's constructor.
     */
    private SQLDependencies sqlDeps;
    private Map<String, Object> properties;
    private List<String> sqls;
    private List<Condition> conditions;
    private SQLRequest.RequestType requestType;
    private boolean valid;
    private Number offset;
    private Number limit;
    private String scn;
    private List<SQLBind> binds;
    private SQLRequest.EmulateType emulateType;
    private ExportDetails exportDetails;
    private List<SQLSubVariable> subVars;
    private ResponseFormat responseFormat;
  
    /**
     * The list is stored as given, without the non-empty check that setSQL applies, and later
     * addSQL calls append to this same list object.
     */
    public Builder(final SQLDependencies sqlDeps, final List<String> sqls){
      this.sqlDeps = sqlDeps;
      this.sqls = sqls;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public SQLRequest build() {
      return new SQLRequestImpl(this);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public Builder addSQL(final String sql){
      // The list is created before the argument check, so a rejected null or empty statement on a
      // fresh builder still leaves an empty list behind.
      if(sqls == null){
        sqls = new ArrayList<String>();
      }
      if(sql == null || sql.length() == 0){
        throw new IllegalArgumentException("sql statement cannot be null or empty");
      }
      sqls.add(sql);
      return this;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public Builder addCondition(final Condition condition){
      // Unlike addSQL, no check is made, so a null condition is added as is.
      if(conditions == null){
        conditions = new ArrayList<Condition>();
      }
      conditions.add(condition);
      return this;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public Builder addBind(final SQLBind bind){
      // No check is made, so a null bind is stored and would be reached by getBinds filtering.
      if(binds == null){
        binds = new ArrayList<SQLBind>();
      }
      binds.add(bind);
      return this;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public Builder setSCN(final String scn){
      this.scn = scn;
      return this;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public Builder setLimit(final Number limit){
      this.limit = limit;
      return this;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public Builder setOffset(final Number offset){
      this.offset = offset;
      return this;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public Builder setRequestType(final SQLRequest.RequestType requestType){
      this.requestType = requestType;
      return this;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public Builder setSQL(final List<String> sqls){
      // Rejects a null or empty list, whereas the constructor and addSQL allow the builder to
      // start without statements.
      if(sqls == null || sqls.size() == 0){
        throw new IllegalArgumentException("at least one sql statement must be provided");
      }
      this.sqls = sqls;
      return this;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public Builder setConditions(final List<Condition> conditions){
      // The caller's list is kept by reference, so the caller's later changes to it show up in the
      // built request.
      this.conditions = conditions;
      this.valid = evaluateConditions(conditions);
      return this;
    }

    private boolean evaluateConditions(final List<Condition> conditions){
      return true;
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public Builder setProperty(final Map<String, Object> properties){
      this.properties = properties;
      return this;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public Builder setResponseFormat(final ResponseFormat responseFormat){
      this.responseFormat = responseFormat;
      return this;
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public Builder setBinds(final List<SQLBind> binds){
      this.binds = binds;
      return this;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public Builder setEmulateType(final SQLRequest.EmulateType emulateType){
      this.emulateType = emulateType;
      return this;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public Builder setExportDetails(final ExportDetails exportDetails){
      this.exportDetails = exportDetails;
      return this;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public Builder setSubVars(final List<SQLSubVariable> subVars){
      this.subVars = subVars;
      return this;
    }
    
    /**
     * allows the maximum return to be ignored
     * @param ignoreMaxRows true allows all the result to be returned
     * @return instance of the Builder
     */
    public Builder setIgnoreMaxRows(final boolean ignoreMaxRows){
      // Only consulted when no explicit limit is set, and with true the limit becomes NOLIMIT
      // instead of the configured maximum.
      this.ignoreMaxRows = ignoreMaxRows;
      return this;
    }

    /**
     * Defaults to false and is not copied by modify(), which matters little because the copy
     * always receives an explicit limit.
     */
    private boolean ignoreMaxRows = false;
  }
  
}
