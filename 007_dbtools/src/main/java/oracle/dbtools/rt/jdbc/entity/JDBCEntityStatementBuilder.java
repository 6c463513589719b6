/*
 * Builds the SQL text and bind-parameter declarations for the standard entity statements: list
 * query, by-id query, insert, update and delete. Each instance wraps one StatementBuilder and
 * appends fragments in the order its methods are called, so calls must follow SQL order: select,
 * projection, from, where, order by. Conditions and expressions are small visitor objects;
 * visiting one appends its text, and a parameter also registers its named bind parameter. Every
 * where clause starts with a tenant filter on security_group_id. It is narrowed to the creator for
 * creator-scoped tables and widened to the internal tenant for read-internal queries.
 */
package oracle.dbtools.rt.jdbc.entity;

import static oracle.dbtools.common.util.Iterables.iterable;
import static oracle.dbtools.common.util.Iterables.join;
import static oracle.dbtools.common.util.Iterables.transform;
import static oracle.dbtools.rt.jdbc.entity.JDBCEntityMetaData.internalTenantId;

import java.util.Iterator;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.rt.home.NumericIdentifiers;
import oracle.dbtools.rt.home.tenants.TenantEntityAccess;
import oracle.dbtools.rt.jdbc.JDBCKey;

public class JDBCEntityStatementBuilder {
  /**
   * Conditions are joined with " and " and no parentheses are added around them.
   */
  public static Condition and(Condition... condition) {
    return new AndCondition(condition);
  }
  
  public static JDBCEntityStatementBuilder call() {
    return new JDBCEntityStatementBuilder(StatementBuilder.call());
  }

  public static ColumnExpression column(JDBCEntityMetaData.Table t, String column) {
    return new ColumnExpression(t, column);
  }
  
  public static Condition eq(Expression left, Expression right) {
    return new BinaryCondition(Operator.EQ, left, right);
  }
  
  /**
   * The right side is rendered as a parenthesized, comma-separated list, giving left in (a,b).
   */
  public static Condition in(Expression left, Expression... expressions) {
    return new BinaryCondition(Operator.IN, left, new Expressions(expressions));
  }
  
  public static ParameterExpression parameter(String name, Class<?> type, ParameterAccess access) {
    return new ParameterExpression(name, type, access);
  }

  public static JDBCEntityStatementBuilder query() {
    return new JDBCEntityStatementBuilder(StatementBuilder.query());
  }
  
  /**
   * Matches rows whose security_group_id is either the internal tenant id, written as a literal,
   * or the :tenant_id bind value, i.e. security_group_id in (internal,:tenant_id).
   */
  public static Condition tenantOrInternalEquals(JDBCEntityMetaData.Table t) {
    return in(column(t, "security_group_id"), literal(internalTenantId()), parameter("tenant_id", NumericIdentifiers.NUMERIC_IDENTIFIER_TYPE, ParameterAccess.IN));
  }
  
  private static Condition creatorEquals(JDBCEntityMetaData.Table t) {
    return eq(column(t, "created_by"), parameter("created_by", String.class, ParameterAccess.IN));
  }
  
  private static LiteralExpression literal(Object value) {
    return new LiteralExpression(value);
  }
  
  /**
   * Requires both the tenant and the created_by match, for creator-scoped tables.
   */
  private static Condition tenantAndCreator(JDBCEntityMetaData.Table t) {
    return and(tenantEquals(t), creatorEquals(t));
  }

  private static Condition tenantEquals(JDBCEntityMetaData.Table t) {
    return eq(column(t, "security_group_id"), parameter("tenant_id", NumericIdentifiers.NUMERIC_IDENTIFIER_TYPE, ParameterAccess.IN));
  }
  
  private JDBCEntityStatementBuilder(StatementBuilder stmt) {
    this.stmt = stmt;
  }
  
  public Statement build() {
    return stmt.build();
  }
  
  /**
   * Tables without a natural key are ordered by id descending; otherwise they are ordered
   * ascending on the natural key column.
   */
  public JDBCEntityStatementBuilder defaultOrdering(JDBCEntityMetaData.Table t) {
    if (t.naturalKey() == null) {
      return orderByIdDesc(t);
    }
    return orderByNaturalKey(t);
  }
  
  /**
   * Produces "delete from T l where l.security_group_id = :tenant_id and l.id = :id" for table T
   * labelled l (the tenant part depends on the table's access).
   */
  public Statement delete(JDBCEntityMetaData.Table t) {
    delete().from(t).whereIdEquals(t);
    return build();
  }
  
  /**
   * For table T labelled l with columns a and b this gives roughly "select l.a, l.b from T l where
   * l.security_group_id = :tenant_id order by l.id desc".
   */
  public Statement entities(JDBCEntityMetaData.Table t) {
    selectFrom(t); where(t); defaultOrdering(t);
    return build();
  }
  
  public Statement entity(JDBCEntityMetaData.Table t) {
    selectFrom(t).whereIdEquals(t);
    return build();
  }
  
  public JDBCEntityStatementBuilder from(JDBCEntityMetaData.Table... tables) {
    stmt.append(" from ");
    // Each table is written as "name label", and several tables are comma-separated.
    stmt.append(join(transform(iterable(tables), LABELLED_TABLE), ", "));
    return this;
  }
  
  public Statement insert(JDBCEntityMetaData.Table t) {
    // Columns are listed in the order allInsertColumns returns, and the values list uses the same
    // order, so each placeholder lines up with its column.
    Iterable<String> all = JDBCEntityMetaData.allInsertColumns(t.columnNames());
    stmt.append("insert into ");
    stmt.append(t.name());
    stmt.append(" (");
    stmt.append(join(all, ", "));
    stmt.append(") values (");
    stmt.append(join(transform(all, AS_BIND), ", "));
    stmt.append(")");
    for (String name : all) {
      // The column is looked up under its real name before the rename below, because the table
      // knows no tenant_id column.
      JDBCEntityMetaData.Column column = t.column(name);
      // security_group_id is declared as tenant_id, matching the :tenant_id placeholder that
      // AS_BIND wrote into the values list.
      if ("security_group_id".equals(name)) {
        name="tenant_id";
      }
      stmt.parameter(name, column.type(), ParameterAccess.IN);
    }
    return build();
  }
  
  /**
   * Needs at least one column, since " order by " is appended unconditionally. Each column is
   * qualified with the table label; for example "id<" becomes "l.id desc".
   */
  public JDBCEntityStatementBuilder orderBy(JDBCEntityMetaData.Table t, String... columns) {
    stmt.append(" order by ");
    for (int i = 0; i < columns.length; i++) {
      String column     = columns[i];
      boolean descending = false;
      // a trailing '<' marks a descending column
      if (column.endsWith("<")) {
        column = column.substring(0, column.length() - 1);
        descending = true;
      }
      stmt.append(t.label());
      stmt.append(".");
      stmt.append(column);
      if (descending) {
        stmt.append(" desc");
      }
      if (i < columns.length - 1) {
        stmt.append(", ");
      }
    }
    return this;
  }
  
  public JDBCEntityStatementBuilder orderByIdDesc(JDBCEntityMetaData.Table t) {
    return orderBy(t, "id<");
  }
  
  public JDBCEntityStatementBuilder orderByNaturalKey(JDBCEntityMetaData.Table t) {
    return orderBy(t, t.naturalKey().column());
  }
  
  /**
   * Projections are separated by ", ", so several tables' columns form one select list.
   */
  public JDBCEntityStatementBuilder project(JDBCEntityMetaData.TableProjection... projections) {
    for (int i = 0; i < projections.length; i++) {
      project(stmt, projections[i]);
      if (i < projections.length - 1) {
        stmt.append(", ");
      }
    }
    return this;
  }
  
  public JDBCEntityStatementBuilder select() {
    stmt.append("select ");
    return this;
  }
  
  /**
   * Appends select, the table's full column list and the from clause; a where clause must come
   * next if one is wanted.
   */
  public JDBCEntityStatementBuilder selectFrom(JDBCEntityMetaData.Table t) {
    return select().project(t.all()).from(t);
  }
  
  @Override
  public String toString() {
    return stmt.toString();
  }
  
  /**
   * Each set item is "l.col = :col" under the raw column name, with no tenant_id rename. The where
   * clause declares its own parameters as it is visited, and the set parameters are declared after
   * it.
   */
  public Statement update(JDBCEntityMetaData.Table t) {
    Iterable<String>                all = JDBCEntityMetaData.allUpdateColumns(t.columnNames());
    LabelledUpdateColumn labelledColumn = new LabelledUpdateColumn(t.label());
    stmt.append("update ");
    stmt.append(LABELLED_TABLE.apply(t));
    stmt.append(" set ");
    stmt.append(join(transform(all, labelledColumn), ", "));
    whereIdEquals(t);
    for (String name : all) {
      JDBCEntityMetaData.Column column = t.column(name);
      stmt.parameter(name, column.type(), ParameterAccess.IN);
    }
    return build();
  }
  
  /**
   * The statement's type decides whether READ_INTERNAL widening is allowed: only queries see
   * internal rows, so writes stay within the caller's tenant. CREATOR is checked first and applies
   * to any statement type. Extra conditions follow " and " and are parenthesized when there are
   * two or more, e.g. "... = :tenant_id and (c1 and c2)".
   */
  public JDBCEntityStatementBuilder where(JDBCEntityMetaData.Table t, TenantEntityAccess access, Condition... conditions) {
    stmt.append(" where ");
    boolean isRead = Statement.Type.QUERY == stmt.type();
    Condition whereClause = tenantEquals(t);
    if (TenantEntityAccess.CREATOR == access) {
      whereClause = tenantAndCreator(t);
    } else if (isRead && TenantEntityAccess.READ_INTERNAL == access) {
      whereClause = tenantOrInternalEquals(t);
    }
    whereClause.visit(stmt);
    if (conditions.length > 0) {
      Operator.AND.visit(stmt);
    }
    if (conditions.length > 1) {
      stmt.append("(");
    }
    for (int i = 0; i < conditions.length; i++) {
      Condition condition = conditions[i];
      condition.visit(stmt);
      if (i < conditions.length - 1) {
        stmt.append(" and ");
      }
    }
    if (conditions.length > 1) {
      stmt.append(")");
    }
    return this;
  }

  public JDBCEntityStatementBuilder where(JDBCEntityMetaData.Table t, Condition... conditions) {
    return where(t, t.access(), conditions);
  }
  
  /**
   * The id parameter is declared with type JDBCKey; the tenant filter from the table's access
   * comes before it.
   */
  public JDBCEntityStatementBuilder whereIdEquals(JDBCEntityMetaData.Table t) {
    where(t, eq(column(t, "id"), parameter("id", JDBCKey.class, ParameterAccess.IN)));
    return this;
  }
  
  public JDBCEntityStatementBuilder delete() {
    stmt.append("delete");
    return this;
  }
  
  /**
   * Prefixes each of the projection's columns with its label, e.g. columns a, b with label l give
   * "l.a, l.b".
   */
  private void project(StatementBuilder stmt, JDBCEntityMetaData.TableProjection projection) {
    String label = projection.label();
    stmt.append(join(transform(projection.columns(), new LabelColumn(label)), ", "));
  }
  
  public static interface Condition extends StatementVisitor {
  }
  
  public static interface Expression extends StatementVisitor {
  }
  
  /**
   * Joins any number of conditions with one operator. toString produces the same text as visit but
   * registers no parameters.
   */
  protected static class LogicalCondition implements Condition {
    protected LogicalCondition(Operator operator, Condition... conditions) {
      this.conditions = iterable(conditions);
      this.operator   = operator;
    }
    
    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      Iterator<Condition> values = conditions.iterator();
      while (values.hasNext()) {
        Condition value = values.next();
        builder.append(value);
        if (values.hasNext()) {
          builder.append(operator.text);
        }
      }
      return builder.toString();
    }
    
    @Override
    public void visit(StatementBuilder stmt) {
      Iterator<Condition> values = conditions.iterator();
      while (values.hasNext()) {
        Condition value = values.next();
        value.visit(stmt);
        if (values.hasNext()) {
          operator.visit(stmt);
        }
      }
    }
    
    private final Iterable<Condition> conditions;
    private final Operator            operator;
  }
  
  /**
   * Turns a column name into a set item, e.g. "name" with label l gives "l.name = :name".
   */
  private static final class LabelledUpdateColumn implements Transform<String, String> {
    private LabelledUpdateColumn(String label) { this.label = label; }
    @Override
    public String apply(String x) {
      StringBuilder b = new StringBuilder();
      b.append(label);
      b.append('.');
      b.append(x);
      b.append(" = :");
      b.append(x);
      return b.toString();
    }
    private final String label;
  }
  
  /**
   * Implementations append their SQL to the builder and declare any bind parameters they contain.
   */
  private static interface StatementVisitor {
    void visit(StatementBuilder stmt);
  }
  
  public static class AndCondition extends LogicalCondition {
    public AndCondition(Condition... conditions) {
      super(Operator.AND, conditions);
    }
  }
  
  /**
   * Visits left, then the operator, then right, so parameters are registered in the order they
   * appear in the text.
   */
  public static class BinaryCondition implements Condition {
    
    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append(left);
      builder.append(operator.text);
      builder.append(right);
      return builder.toString();
    }
    
    BinaryCondition(Operator operator, Expression left, Expression right) {
      this.operator = operator;
      this.left     = left;
      this.right    = right;
    }
    
    Expression left() {
      return left;
    }
    
    Operator operator() {
      return operator;
    }
    
    Expression right() {
      return right;
    }
    @Override
    public void visit(StatementBuilder stmt) {
      left.visit(stmt);
      operator.visit(stmt);
      right.visit(stmt);
    }
    private final Expression left;
    private final Operator   operator;
    private final Expression right;
  }
  
  public static class ColumnExpression implements Expression {
    private ColumnExpression(JDBCEntityMetaData.Table t, String column) {
      this.table  = t;
      this.column = column;
    }
    
    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append(table.label());
      builder.append(".");
      builder.append(column);
      return builder.toString();
    }
    
    @Override
    public void visit(StatementBuilder stmt) {
      stmt.append(table.label());
      stmt.append(".");
      stmt.append(column);
    }
    private final String                     column;
    private final JDBCEntityMetaData.Table   table;
  }
  
  /**
   * Renders its values as "(v1,v2)", with no space after the commas.
   */
  public static class Expressions implements Expression {
    private Expressions(Expression... values) {
      this.values = iterable(values);
    }
    
    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("(");
      Iterator<Expression> values = this.values.iterator();
      while (values.hasNext()) {
        Expression value = values.next();
        builder.append(value);
        if (values.hasNext()) {
          builder.append(",");
        }
      }
      builder.append(")");
      return builder.toString();
    }
    
    @Override
    public void visit(StatementBuilder stmt) {
      stmt.append("(");
      Iterator<Expression> values = this.values.iterator();
      while (values.hasNext()) {
        Expression value = values.next();
        value.visit(stmt);
        if (values.hasNext()) {
          stmt.append(",");
        }
      }
      stmt.append(")");
    }
    private final Iterable<Expression> values;
  }
  
  /**
   * A null value is written as the SQL keyword null. A CharSequence is wrapped in single quotes,
   * and any other value is written as its toString unquoted.
   */
  public static class LiteralExpression implements Expression {
    private LiteralExpression(Object value) {
      this.value = value;
    }
    
    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      if (value == null) {
        builder.append("null");
        return builder.toString();
      }
      boolean isText = value instanceof CharSequence;
      String  text   = value.toString();
      if (isText) {
        builder.append("'");
      }
      builder.append(text);
      if (isText) {
        builder.append("'");
      }
      return builder.toString();
    }
    
    @Override
    public void visit(StatementBuilder stmt) {
      if (value == null) {
        stmt.append("null");
        return;
      }
      boolean isText = value instanceof CharSequence;
      String  text   = value.toString();
      if (isText) {
        stmt.append("'");
      }
      stmt.append(text);
      if (isText) {
        stmt.append("'");
      }
    }
    private final Object value;
  }
  
  /**
   * Each operator's text carries its own surrounding spaces, so callers append it with no extra
   * padding.
   */
  public static enum Operator implements StatementVisitor {
    AND (" and "),
    EQ  (" = "),
    IN  (" in ");
    
    public void visit(StatementBuilder stmt) {
      stmt.append(text);
    }
    
    private Operator(String text) {
      this.text = text;
    }
    
    private final String text;
  }
  
  public static class ParameterExpression implements Expression {
    private ParameterExpression(String name, Class<?> type, ParameterAccess access) {
      this.name   = name;
      this.type   = type;
      this.access = access;
    }
    
    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append(":");
      builder.append(name);
      return builder.toString();
    }
    
    /**
     * Registers the parameter's name, type and access with the builder before writing the ":name"
     * placeholder.
     */
    @Override
    public void visit(StatementBuilder stmt) {
      stmt.parameter(name, type, access);
      stmt.append(":");
      stmt.append(name);
    }
    private final ParameterAccess access;
    private final String          name;
    private final Class<?>        type;
  }
  
  private static final class LabelColumn implements Transform<String, String> {
    private LabelColumn(String label) { this.label = label; }
    @Override public String apply(String x) {
      StringBuilder b = new StringBuilder();
      b.append(label);
      b.append('.');
      b.append(x);
      return b.toString();
    }
    private final String label;
  }
  
  /**
   * Turns a column name into its placeholder: "name" becomes ":name", and "security_group_id"
   * becomes ":tenant_id".
   */
  private static Transform<String, String> AS_BIND = new Transform<String, String>() {
    public String apply(String x) {
      StringBuilder b = new StringBuilder(x.length() + 1);
      b.append(':');
      if ("security_group_id".equals(x)) {
        x="tenant_id";
      }
      b.append(x);
      return b.toString();
    }
  };
  
  /**
   * Renders a table as "name label", the form used by from and update.
   */
  private static final Transform<JDBCEntityMetaData.Table, String> LABELLED_TABLE = new Transform<JDBCEntityMetaData.Table, String>() {
    @Override public String apply(JDBCEntityMetaData.Table x) {
      StringBuilder b = new StringBuilder(x.name());
      b.append(' ');
      b.append(x.label());
      return b.toString();
    }
  };
  /**
   * Accumulates all appended text and declared parameters for this builder.
   */
  private final StatementBuilder stmt;
}
