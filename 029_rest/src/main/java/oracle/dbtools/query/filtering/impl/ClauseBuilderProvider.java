/*
 * Translates a JSON filter into SQL around a given query. filterQuery parses the text with
 * Jackson, hands the root object to a fresh Clauses, and wraps the query as a subquery aliased Q_
 * with the resulting AS OF, WHERE and ORDER BY parts. Clauses walks the filter recursively:
 * filterObject handles objects, combine handles $and/$or arrays, and columnCondition with operator
 * handles per-column tests. Every literal goes through bind, which records it under a generated
 * name, so the SQL text holds only placeholders, column names and keywords.
 */
package oracle.dbtools.query.filtering.impl;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Inject;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.query.filtering.ClauseBuilder;

/**
 * Builds filtered queries from JSON filter objects.
 * <p>
 * A filter object holds column conditions, which are all required, e.g.
 * <code>{"deptno":10,"sal":{"$gt":1000}}</code>, the combinators <code>$and</code> and
 * <code>$or</code> holding arrays of filter objects, <code>$orderby</code> with columns and
 * <code>asc</code>/<code>desc</code>, and <code>$asof</code> with <code>$scn</code> or
 * <code>$timestamp</code>. The comparison operators are <code>$eq $ne $lt $lte $gt $gte $instr
 * $ninstr $like $null $notnull $between</code>; a plain value compares for equality; a value
 * <code>{"$date":"..."}</code> is a timestamp. Every value becomes a bind parameter.
 */
@Provides
public class ClauseBuilderProvider implements ClauseBuilder {

    /**
     * Every call of filterQuery builds its own Clauses and this class has no instance fields, so
     * one shared object can serve any number of callers.
     */
    public static final ClauseBuilderProvider INSTANCE = new ClauseBuilderProvider();

    /**
     * Column names are written into the SQL text rather than bound, so this pattern limits them to
     * a letter followed by letters, digits, _, $ or #. Quotes, spaces and dots are rejected, and
     * because the first character must be a letter, any unknown $ keyword fails here too.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*");

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Inject
    ClauseBuilderProvider() {
    }

    /**
     * Worked example: query SELECT * FROM EMP with filter {"deptno":10,"sal":{"$gt":1000}} gives
     * SELECT * FROM (SELECT * FROM EMP\n) Q_ WHERE DEPTNO = :q_1 AND SAL > :q_2, with q_1 = 10 and
     * q_2 = 1000.
     */
    @Override
    public FilteredSQLQuery filterQuery(String query, String jsonFilter) throws FilterSyntaxException {
        JsonNode filter;
        try {
            filter = MAPPER.readTree(jsonFilter);
        } catch (JsonProcessingException e) {
            throw new FilterSyntaxException("The filter is not valid JSON: " + e.getOriginalMessage(), e);
        }
        // Valid JSON that is not an object, such as an array, a string or a number, is rejected
        // here; the null test covers readTree yielding no node.
        if (filter == null || !filter.isObject()) {
            throw new FilterSyntaxException("The filter must be a JSON object");
        }
        // The filter must be fully walked before the SQL is assembled, because AS OF and ORDER BY
        // are only known once every field has been visited.
        Clauses clauses = new Clauses();
        String where = clauses.filterObject(filter);
        // The newline before the closing parenthesis stops a trailing -- comment at the end of the
        // given query from swallowing it.
        StringBuilder sql = new StringBuilder("SELECT * FROM (").append(query).append("\n)");
        // AS OF goes between the subquery and its alias, where Oracle flashback syntax places it.
        if (clauses.asOf != null) {
            sql.append(' ').append(clauses.asOf);
        }
        sql.append(" Q_");
        // An empty filter {} leaves where empty, so no WHERE is written and every row of the query
        // passes.
        if (!where.isEmpty()) {
            sql.append(" WHERE ").append(where);
        }
        if (clauses.orderBy != null) {
            sql.append(" ORDER BY ").append(clauses.orderBy);
        }
        // Bind numbering follows the order the filter's fields were visited, not their place in
        // the text. For example, a $asof written last gets the highest number even though AS OF
        // comes before WHERE.
        return new FilteredSQLQuery(sql.toString(), clauses.values);
    }

    /**
     * The state of one filter translation: bind values so far, ordering and flashback clause.
     */
    private static final class Clauses {
        /**
         * Bind values are keyed q_1, q_2 and so on, in creation order. orderBy and asOf stay null
         * unless the filter holds $orderby or $asof, and filterQuery writes those clauses only
         * when they are non-null.
         */
        private final Map<String, Object> values = new LinkedHashMap<>();
        private String orderBy;
        private String asOf;

        /** The conditions of a filter object joined with AND, or empty when it has none. */
        String filterObject(JsonNode filter) throws FilterSyntaxException {
            if (!filter.isObject()) {
                throw new FilterSyntaxException("Expected a filter object but found: " + filter);
            }
            StringBuilder and = new StringBuilder();
            Iterator<Map.Entry<String, JsonNode>> fields = filter.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                String name = field.getKey();
                JsonNode value = field.getValue();
                String condition;
                // Keywords match in any case, so $OrderBy works. Column keys are uppercased later
                // by column.
                switch (name.toLowerCase(Locale.ROOT)) {
                case "$orderby":
                    orderBy(value);
                    // continue skips the append below, because $orderby and $asof set fields
                    // instead of adding a condition.
                    continue;
                case "$asof":
                    asOf(value);
                    continue;
                case "$and":
                    condition = combine(value, " AND ", null);
                    break;
                case "$or":
                    condition = combine(value, " OR ", null);
                    break;
                default:
                    condition = columnCondition(column(name), value);
                }
                // Sibling conditions are all required: {"deptno":10,"job":"CLERK"} gives DEPTNO =
                // :q_1 AND JOB = :q_2.
                append(and, " AND ", condition);
            }
            return and.toString();
        }

        /** Joins the filter objects (or, for a column, the operator objects) of an array. */
        private String combine(JsonNode array, String operator, String column) throws FilterSyntaxException {
            // Non-arrays are rejected, and so are empty arrays, which would produce an empty
            // group.
            if (!array.isArray() || array.size() == 0) {
                throw new FilterSyntaxException("Expected a non empty array but found: " + array);
            }
            StringBuilder joined = new StringBuilder();
            for (JsonNode item : array) {
                // A null column means each item is a whole filter object; otherwise each item is
                // an operator object or plain value for that column. For example,
                // {"sal":{"$or":[{"$lt":1000},{"$gt":5000}]}} gives ((SAL < :q_1) OR (SAL >
                // :q_2)).
                String condition = column == null ? filterObject(item) : columnCondition(column, item);
                // An item {} yields no condition; without this check it would drop out of the
                // group and change its meaning.
                if (condition.isEmpty()) {
                    throw new FilterSyntaxException("Empty condition in: " + array);
                }
                // Each item and the whole group are parenthesized, so an OR inside an item cannot
                // bind with an AND around it.
                append(joined, operator, "(" + condition + ")");
            }
            return "(" + joined + ")";
        }

        private String columnCondition(String column, JsonNode value) throws FilterSyntaxException {
            // A scalar, an array or a {"$date":...} object is an equality test, and bind rejects
            // arrays. Only other objects are read as operator maps.
            if (!value.isObject() || value.has("$date")) {
                return column + " = " + bind(value);
            }
            StringBuilder and = new StringBuilder();
            Iterator<Map.Entry<String, JsonNode>> operators = value.fields();
            while (operators.hasNext()) {
                Map.Entry<String, JsonNode> entry = operators.next();
                // Operator names are lowercased, and several operators on one column are all
                // required: {"$gte":1000,"$LT":2000} gives SAL >= :q_1 AND SAL < :q_2.
                append(and, " AND ", operator(column, entry.getKey().toLowerCase(Locale.ROOT), entry.getValue()));
            }
            // This is reached for {}, which names a column but tests nothing.
            if (and.length() == 0) {
                throw new FilterSyntaxException("No operator for column: " + column);
            }
            return and.toString();
        }

        private String operator(String column, String operator, JsonNode operand) throws FilterSyntaxException {
            switch (operator) {
            case "$eq":
                return column + " = " + bind(operand);
            case "$ne":
                return column + " <> " + bind(operand);
            case "$lt":
                return column + " < " + bind(operand);
            case "$lte":
                return column + " <= " + bind(operand);
            case "$gt":
                return column + " > " + bind(operand);
            case "$gte":
                return column + " >= " + bind(operand);
            case "$like":
                return column + " LIKE " + bind(operand);
            // INSTR returns the 1-based position of the bound text, or 0 when it is absent, so
            // $instr means "contains" and $ninstr means "does not contain".
            case "$instr":
                return "INSTR(" + column + ", " + bind(operand) + ") > 0";
            case "$ninstr":
                return "INSTR(" + column + ", " + bind(operand) + ") = 0";
            // The operand is not read, so any value may follow $null or $notnull.
            case "$null":
                return column + " IS NULL";
            case "$notnull":
                return column + " IS NOT NULL";
            case "$between":
                if (!operand.isArray() || operand.size() != 2) {
                    throw new FilterSyntaxException("$between takes an array of two values: " + operand);
                }
                // A null bound leaves that side open: [null,5000] gives SAL <= :q_1 and
                // [1000,null] gives SAL >= :q_1. When both are null, this first test applies.
                if (operand.get(0).isNull()) {
                    return column + " <= " + bind(operand.get(1));
                }
                if (operand.get(1).isNull()) {
                    return column + " >= " + bind(operand.get(0));
                }
                return column + " BETWEEN " + bind(operand.get(0)) + " AND " + bind(operand.get(1));
            case "$and":
                return combine(operand, " AND ", column);
            case "$or":
                return combine(operand, " OR ", column);
            default:
                throw new FilterSyntaxException("Unknown operator: " + operator);
            }
        }

        private void orderBy(JsonNode value) throws FilterSyntaxException {
            if (!value.isObject() || value.size() == 0) {
                throw new FilterSyntaxException("$orderby takes an object of columns: " + value);
            }
            StringBuilder order = new StringBuilder();
            Iterator<Map.Entry<String, JsonNode>> fields = value.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                // Direction is matched in any case, so "desc" becomes DESC. A non-text value
                // becomes its text form and fails the check below.
                String direction = field.getValue().asText().toUpperCase(Locale.ROOT);
                if (!"ASC".equals(direction) && !"DESC".equals(direction)) {
                    throw new FilterSyntaxException("$orderby direction must be ASC or DESC: " + field.getValue());
                }
                // Columns keep the order written: {"ename":"asc","sal":"desc"} gives ENAME ASC,
                // SAL DESC.
                append(order, ", ", column(field.getKey()) + " " + direction);
            }
            // The field is assigned rather than appended, so a later $orderby key replaces an
            // earlier one.
            orderBy = order.toString();
        }

        private void asOf(JsonNode value) throws FilterSyntaxException {
            // $scn is checked first, so an object holding both keys uses the SCN. The value is
            // bound and only the keywords enter the text.
            if (value.has("$scn")) {
                asOf = "AS OF SCN " + bind(value.get("$scn"));
            } else if (value.has("$timestamp")) {
                asOf = "AS OF TIMESTAMP " + bind(timestamp(value.get("$timestamp")));
            } else {
                throw new FilterSyntaxException("$asof takes $scn or $timestamp: " + value);
            }
        }

        private String bind(JsonNode value) throws FilterSyntaxException {
            return bind(value(value));
        }

        private String bind(Object value) {
            // Names derive from the map size, which grows by one per call and never shrinks, so
            // each name is new: the third call returns :q_3.
            String name = "q_" + (values.size() + 1);
            values.put(name, value);
            return ":" + name;
        }

        private Object value(JsonNode value) throws FilterSyntaxException {
            if (value.isNull()) {
                return null;
            } else if (value.isNumber()) {
                // Numbers pass through their text into BigDecimal, so integers and decimals reach
                // the query as one type.
                return new BigDecimal(value.asText());
            } else if (value.isBoolean()) {
                return value.asBoolean();
            } else if (value.isTextual()) {
                return value.asText();
            } else if (value.isObject() && value.has("$date")) {
                return timestamp(value.get("$date"));
            }
            throw new FilterSyntaxException("Unsupported value: " + value);
        }

        private Timestamp timestamp(JsonNode value) throws FilterSyntaxException {
            try {
                // OffsetDateTime.parse needs an explicit offset or Z. The instant is kept as a
                // Timestamp, and the offset itself is not stored.
                return Timestamp.from(OffsetDateTime.parse(value.asText()).toInstant());
            } catch (DateTimeParseException e) {
                throw new FilterSyntaxException("Not an ISO 8601 date: " + value, e);
            }
        }

        private static String column(String name) throws FilterSyntaxException {
            if (!IDENTIFIER.matcher(name).matches()) {
                throw new FilterSyntaxException("Not a column name: " + name);
            }
            // Unquoted Oracle identifiers are stored in upper case, so ename becomes ENAME.
            return name.toUpperCase(Locale.ROOT);
        }

        /**
         * The separator goes in only when text already has content, and empty parts are dropped,
         * so no leading or doubled separators appear.
         */
        private static void append(StringBuilder text, String separator, String part) {
            if (part.isEmpty()) {
                return;
            }
            if (text.length() > 0) {
                text.append(separator);
            }
            text.append(part);
        }
    }
}
