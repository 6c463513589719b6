/*
 * Describes how a tenant entity type maps onto a database table and converts between rows and
 * entity objects. A Builder collects column declarations in order, adds the shared id, tenant,
 * audit and version columns, and supplies a default reflection-based reader and writer when none
 * is given. The reader walks a result row by position: the id first, then the entity columns, then
 * the trailing metadata columns. The writer turns an entity into a map from column name to value.
 * Both depend on the column order held in the Table's LinkedHashMap, so changing that order
 * changes what every row means.
 */
package oracle.dbtools.rt.jdbc.entity;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.query.ColumnIterator;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Reflections;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.rt.csv.CommaSeparatedValues;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityAccess;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.jdbc.JDBCKey;
import oracle.dbtools.rt.jdbc.JDBCVersionNumber;

/**
 * JDBC persistence meta data.
 * 
 * @param <T>
 *            entity
 */
public class JDBCEntityMetaData<T extends TenantEntity> {

	/**
	 * Reads a {@link T} from a {@link ResultRow}.
	 * 
	 * <p>
	 * An implementation of this interface has responsibility for converting the
	 * following basic database types to basic entity types:
	 * <ul>
	 * <li>JDBCKey to TenantIdentifier</li>
	 * <li>Timestamp to long</li>
	 * <li>String to Enum</li>
	 * </ul>
	 * 
	 * @param <T>
	 *            entity type
	 */
	public interface JDBCEntityReader<T extends TenantEntity> extends Transform<ResultRow, T> {
	}

	/**
	 * Writes {@link T} values to a Map.
	 * 
	 * <p>
	 * An implementation of this interface has responsibility for converting the
	 * following entity types to basic database types:
	 * <ul>
	 * <li>TenantIdentifier to JDBCKey</li>
	 * <li>Enum to String</li>
	 * </ul>
	 * 
	 * @param <T>
	 *            entity type
	 */
	public interface JDBCEntityWriter<T extends TenantEntity> extends Transform<T, Map<String, Object>> {
	}

	/**
	 * Default reader that sets entity fields by reflection, matching each column to its field by
	 * name. It can only be used after build() has given it a projection, because projection and
	 * tenantIdIndex are set there.
	 */
	public static class BaseReader<T extends TenantEntity> implements JDBCEntityReader<T> {

		@Override
		public T apply(ResultRow x) {
			Table table = projection.table;
			T instance = Reflections.newInstance(type);
			// The identifier is built from the security_group_id value at tenantIdIndex and the id
			// value in column 1, so it is known before any entity field is read.
			TenantIdentifier id = JDBCIdentifiers.valueOf(x, tenantIdIndex, 1);
			ColumnIterator columns = new ColumnIterator(x);
			// Consumes the leading id column so that the iterator lines up with the first entity
			// column.
			columns.next();
			for (String c : projection.columns()) {
				// Metadata columns are skipped without advancing the iterator, because their
				// values are read in a fixed order after the loop.
				if (isMetaDataColumn(c)) {
					continue;
				}
				Column column = table.column(c);
				String fieldName = column.field();
				// The column's value must still be consumed, or every later field would receive
				// its neighbour's value.
				if (fieldName == null) {
					// not mapped to entity field
					columns.next();
					continue;
				}
				try {
					Field field = Reflections.field(type, fieldName);
					Class<?> fieldType = field.getType();
					Object value = null;
					// Identifier fields may consume more than one value from the iterator through
					// JDBCIdentifiers, with the entity's own id as context. Every other type
					// consumes exactly one value.
					if (fieldType == TenantIdentifier.class) {
						value = JDBCIdentifiers.valueOf(columns, id);
					} else {
						value = columns.next();
						value = massageValue(value, fieldType);
					}
					Reflections.fieldValue(instance, fieldName, value);
				} catch (NoSuchFieldException e) {
					throw new IllegalStateException(e);
				}
			}
			instance.id(id);

			columns.next(); // skip JDBCKey for security_group_id as already set
							// in TenantEntity
			instance.metadata().createdBy(columns.next(String.class), readTimestamp(columns));
			instance.metadata().updatedBy(columns.next(String.class), readTimestamp(columns));
			instance.metadata().version(columns.next(Number.class));

			// Subclasses get the raw row and the filled-in instance, so they can set values the
			// generic mapping cannot handle.
			return entityRead(x, instance);
		}

		/**
		 * Converts a raw JDBC value to the field's type. An enum field takes the constant whose
		 * name equals the string. A Number is converted to the field's numeric type. A Reader is
		 * read fully into a String. A String is split on commas for a String[] field. Any other
		 * value is passed through unchanged.
		 */
		private static Object massageValue(Object value, Class<?> fieldType) {
			if (Enum.class.isAssignableFrom(fieldType)) {
				value = Enum.valueOf(fieldType.asSubclass(Enum.class), (String) value);
			} else if (value instanceof Number) {
				value = PrimitiveTypes.valueOf(value, fieldType);
			} else if (String.class == fieldType && value instanceof Reader) {
				try {
					value = StreamCopy.string((Reader) value);
				} catch (IOException e) {
					throw UnrecoverableException.unrecoverable(e);
				}
			} else if (String[].class == fieldType && value instanceof String) {
				value = Text.commaDelimited((String) value);
			}
			return value;
		}

		protected BaseReader(Class<T> type) {
			this.type = type;
		}

		/**
		 * Hook called last in apply. The default returns the instance as it is.
		 */
		protected T entityRead(ResultRow row, T instance) {
			return instance;
		}

		/**
		 * Reads a Timestamp and converts to entity long.
		 */
		protected long readTimestamp(ColumnIterator columns) {
			Timestamp ts = (Timestamp) columns.next(Timestamp.class);
			// A null timestamp becomes 0, so entity code sees 0 rather than null for an unset
			// time.
			if (ts == null) {
				return 0;
			}
			return ts.getTime();
		}

		/**
		 * Derives the 1-based position of security_group_id from the total column count. Seven
		 * metadata columns minus two gives an offset of 5. With id, three entity columns and six
		 * trailing columns, the count is 10 and the index is 10 - 5 = 5, which is
		 * security_group_id's position.
		 */
		void projection(TableProjection projection) {
			this.projection = projection;
			int columnCount = Iterables.size(projection.columns());
			int tenantIdOffset = METADATA_COLUMNS.size() - 2;
			this.tenantIdIndex = columnCount - tenantIdOffset;
		}

		private final Class<T> type;

		/**
		 * Recomputed whenever projection() is called. It is only correct for the full table
		 * layout.
		 */
		private int tenantIdIndex;

		private TableProjection projection;
	}

	/**
	 * Default writer that reads each mapped entity field by reflection and puts its database form
	 * into a map keyed by column name. table must be set by build() before apply is called.
	 */
	public static class BaseWriter<T extends TenantEntity> implements JDBCEntityWriter<T> {

		protected BaseWriter() {
		}

		/**
		 * Get map of column values.
		 */
		public Map<String, Object> apply(T x) {
			// Each call starts a new map, so results from different entities never share entries.
			Map<String, Object> params = new HashMap<String, Object>();
			write(params, x);
			return params;
		}

		/**
		 * Called for each column that is not mapped to an entity field. This
		 * does nothing by default, subclasses may override to provide custom
		 * processing.
		 * 
		 * @param column
		 *            column
		 * @param params
		 *            params (for insertion)
		 */
		protected void unmappedColumn(Column column, Map<String, Object> params, T x) {
			// NOP
		}

		/**
		 * Set by Builder.build(), after all columns, metadata ones included, are in place.
		 */
		void table(Table table) {
			this.table = table;
		}

		/**
		 * Chooses the conversion from the field's declared type, not the value's type. A String[]
		 * field is joined with commas only when the column is declared as String. Otherwise the
		 * value is stored as it is.
		 */
		private void write(Map<String, Object> params, Column column, Field field, Object value) {
			if (TenantIdentifier.class.isAssignableFrom(field.getType())) {
				write(params, column, (TenantIdentifier) value);
			} else if (Enum.class.isAssignableFrom(field.getType())) {
				writeEnum(params, column, (Enum<?>) value);
			} else if (String[].class == field.getType() && String.class == column.type()) {
				value = CommaSeparatedValues.string((Object[])value);
				params.put(column.column(), value);
			} else {
				params.put(column.column(), value);
			}
		}

		/**
		 * A column named id also gets a tenant_id entry, so one identifier fills two parameters.
		 */
		private void write(Map<String, Object> params, Column column, TenantIdentifier value) {
			String firstParam = column.column();
			String secondParam = null;
			if ("id".equals(column.column())) {
				secondParam = "tenant_id";
			}
			write(params, value, firstParam, secondParam);
		}

		/**
		 * A null identifier writes nothing, so the column is absent from the map rather than
		 * mapped to null.
		 */
		private void write(Map<String, Object> params, TenantIdentifier value, String firstParam, String secondParam) {
			if (value != null) {
				params.put(firstParam, JDBCIdentifiers.entityId(value));
				if (secondParam != null) {
					params.put(secondParam, JDBCIdentifiers.id(value));
				}
			}
		}

		/**
		 * Iterates in table order. Metadata columns are left out here, and any values for them
		 * must be supplied elsewhere.
		 */
		private void write(Map<String, Object> params, T x) {
			for (Column column : table.columns.values()) {
				if (isMetaDataColumn(column.column())) {
					continue;
				}
				String fieldName = column.field();
				// Unlike the reader, a blank field name also counts as unmapped.
				if (NullOrEmpty.nullOrEmpty(fieldName)) {
					unmappedColumn(column, params, x);
					continue;
				} else {
					Class<?> clazz = x.getClass();
					try {
						Field field = Reflections.field(clazz, fieldName);
						Object value = Reflections.fieldValue(x, field);
						write(params, column, field, value);
					} catch (NoSuchFieldException e) {
						throw new IllegalStateException(e);
					}
				}
			}

		}

		/**
		 * Stores the constant's name, which massageValue turns back into the enum through
		 * Enum.valueOf.
		 */
		private void writeEnum(Map<String, Object> params, Column column, Enum<?> value) {
			params.put(column.column(), value.name());
		}

		private Table table;
	}

	/**
	 * Collects column declarations for one entity type. The constructor puts the id column first,
	 * each column() call adds an entity column after it, and build() appends the remaining
	 * metadata columns. This gives the layout that the reader's positional logic expects.
	 */
	public static class Builder<T extends TenantEntity> {

		/**
		 * Should be called once, after all column, parent and child declarations, because the
		 * projection and table handed to the defaults reflect the columns present at this point.
		 */
		public JDBCEntityMetaData<T> build() {
			// Appended after the entity columns, so security_group_id through row_version_number
			// always end the table.
			for (Map.Entry<String, Column> column : Iterables.subsequent(METADATA_COLUMNS.entrySet())) {
				table.columns.put(column.getKey(), column.getValue());
			}
			if (writer == null) {
				writer = new BaseWriter<T>();
			}
			// Custom writers that extend BaseWriter still get the table. Other implementations are
			// used as given.
			if (writer instanceof BaseWriter) {
				((BaseWriter<?>) writer).table(table);
			}
			if (reader == null) {
				reader = new BaseReader<T>(entityType);
			}
			// The projection is taken here, after the metadata columns are added, so its column
			// count includes them.
			if (reader instanceof BaseReader) {
				((BaseReader<?>) reader).projection(table.all());
			}
			JDBCEntityMetaData<T> metadata = new JDBCEntityMetaData<T>(entityType, table, reader, writer,
					childEntity, childEntityColumn);
			return metadata;
		}

		/**
		 * The child column must already exist in the child's table. Otherwise Table.column throws
		 * IllegalArgumentException.
		 */
		public Builder<T> child(JDBCEntityMetaData<?> childEntity, String childColumnName) {
			this.childEntity = childEntity;
			this.childEntityColumn = childEntity.table().column(childColumnName);
			return this;
		}

		public Builder<T> column(String column) {
			return column(column, String.class, NaturalKeyScope.NONE);
		}

		public Builder<T> column(String column, Class<?> type) {
			return column(column, type, NaturalKeyScope.NONE);
		}

		/**
		 * The field name is derived from the column name. For example, created_on becomes
		 * createdOn.
		 */
		public Builder<T> column(String column, Class<?> type, NaturalKeyScope naturalKey) {
			return column(column, type, camelCase(column), naturalKey);
		}

		public Builder<T> column(String column, Class<?> type, String field) {
			return column(column, type, field, NaturalKeyScope.NONE);
		}

		/**
		 * Re-declaring a name replaces its Column but keeps its original position. When several
		 * columns are declared as natural keys, the last one wins.
		 */
		public Builder<T> column(String column, Class<?> type, String field, NaturalKeyScope naturalKey) {
			Column c = new Column(column, type, field);
			table.columns.put(column, c);
			if (naturalKey != NaturalKeyScope.NONE) {
				table.naturalKeyScope = naturalKey;
				table.naturalKey = c;
			}
			return this;
		}

		/**
		 * Only columns already declared can be named. Metadata columns other than id are not added
		 * until build().
		 */
		public Builder<T> parentColumn(String name) {
			table.parentColumn = table.column(name);
			return this;
		}

		public Builder<T> reader(JDBCEntityReader<T> reader) {
			this.reader = reader;
			return this;
		}

		public Builder<T> writer(JDBCEntityWriter<T> writer) {
			this.writer = writer;
			return this;
		}

		private Builder(Class<T> entityType, String table, String label, TenantEntityAccess access) {
			this.entityType = entityType;
			this.table = new Table(table, label, access);
			Map.Entry<String, Column> id = Iterables.first(METADATA_COLUMNS.entrySet());
			this.table.columns.put(id.getKey(), id.getValue());
		}

		/**
		 * The first segment is kept as it is, and each later segment has its first letter
		 * upper-cased. For example, parent_row_id becomes parentRowId.
		 */
		private String camelCase(String column) {

			String[] segments = column.split("_");
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < segments.length; i++) {
				String segment = segments[i];
				if (i > 0) {
					b.append(Character.toUpperCase(segment.charAt(0)));
					b.append(segment.substring(1));
				} else {
					b.append(segment);
				}
			}
			return b.toString();
		}

		private final Class<T> entityType;

		private final Table table;

		private JDBCEntityMetaData<?> childEntity;

		private Column childEntityColumn;

		private JDBCEntityReader<T> reader;

		private JDBCEntityWriter<T> writer;

	}

	/**
	 * Pairs a database column name and its declared JDBC type with the entity field it maps to.
	 * The field may be null, which marks the column as unmapped.
	 */
	public static class Column {

		public String column() {
			return columnName;
		}

		public String field() {
			return entityField;
		}

		public Class<?> type() {
			return type;
		}

		Column(String columnName, Class<?> type, String entityField) {
			this.columnName = columnName;
			this.type = type;
			this.entityField = entityField;
		}

		private final String columnName;

		private final String entityField;

		private final Class<?> type;

	}

	public enum NaturalKeyScope {

		/** No natural key. */
		NONE,
		/** Unique within parent entity context. */
		PARENT,
		/** Unique within tenant context. */
		TENANT

	}

	/**
	 * Holds its own copy of the projections passed in, so later changes to the source do not
	 * affect it.
	 */
	public static class Projections {

		Iterable<TableProjection> projections() {
			return projections;
		}

		private Projections(Iterable<TableProjection> projections) {
			Iterables.add(this.projections, projections);
		}

		private final List<TableProjection> projections = new ArrayList<TableProjection>();

	}

	/**
	 * Column definitions in insertion order, plus optional parent and natural-key columns. The
	 * column order is what the reader and writer depend on.
	 */
	public static class Table {

		public TenantEntityAccess access() {
			return access;
		}

		/**
		 * Snapshot of the column names in their current order. Columns added later are not
		 * included.
		 */
		public TableProjection all() {
			return new TableProjection(this);
		}

		/**
		 * Unknown names throw IllegalArgumentException instead of returning null.
		 */
		public Column column(String name) {
			Column c = columns.get(name);
			if (c == null) {
				throw new IllegalArgumentException(name);
			}
			return c;
		}

		/**
		 * A live view of the keys, so it reflects columns added after the call.
		 */
		public Iterable<String> columnNames() {
			return columns.keySet();
		}

		public String label() {
			return label;
		}

		public String name() {
			return name;
		}

		public Column parentColumn() {
			return parentColumn;
		}

		public Column naturalKey() {
			return naturalKey;
		}

		public NaturalKeyScope naturalKeyScope() {
			return naturalKeyScope;
		}

		private Table(String name, String label, TenantEntityAccess access) {
			this.name = name;
			this.label = label;
			this.access = access;
		}

		private final TenantEntityAccess access;

		private final Map<String, Column> columns = new LinkedHashMap<String, Column>();

		private final String label;

		private final String name;

		private Column naturalKey;

		private Column parentColumn;

		private NaturalKeyScope naturalKeyScope = NaturalKeyScope.NONE;

	}

	/**
	 * An ordered list of column names copied from a Table or given explicitly, tied to its table
	 * for the label.
	 */
	public static class TableProjection {

		public Iterable<String> columns() {
			return columns;
		}

		public String label() {
			return table.label();
		}

		private TableProjection(Table table) {
			this(table, table.columnNames());
		}

		private TableProjection(Table table, Iterable<String> columns) {
			this.table = table;
			Iterables.add(this.columns, columns);
		}

		private final List<String> columns = new ArrayList<String>();

		private final Table table;

	}

	/**
	 * Removes the first and last entries, which are id and row_version_number in the standard
	 * layout. Needs at least two names, or remove throws IndexOutOfBoundsException.
	 */
	static Iterable<String> allInsertColumns(Iterable<String> entityColumns) {
		// Strip out the leading id and trailing row version columns
		List<String> all = new ArrayList<String>();
		Iterables.add(all, entityColumns);
		all.remove(0);
		all.remove(all.size() - 1);
		return all;
	}

	/**
	 * Trace with [id, name, security_group_id, created_by, created_on, updated_by, updated_on,
	 * row_version_number]. Removing the first and last entries leaves six names. Each remove at
	 * size - 3 then takes created_on, then created_by, then security_group_id, leaving [name,
	 * updated_by, updated_on].
	 */
	static Iterable<String> allUpdateColumns(Iterable<String> entityColumns) {
		// Strip out id, row version, creation and tenant columns
		List<String> all = new ArrayList<String>();
		Iterables.add(all, entityColumns);
		all.remove(0);
		all.remove(all.size() - 1);
		all.remove(all.size() - 3);
		all.remove(all.size() - 3);
		all.remove(all.size() - 3);
		return all;
	}

	public static long internalTenantId() {
		return 10L;
	}

	/**
	 * The names are used as given and are not checked against the table's columns.
	 */
	public static TableProjection projection(Table table, String... columns) {
		return new TableProjection(table, Iterables.iterable(columns));
	}

	private static Column column(String name, Class<?> type, String field) {
		return new Column(name, type, field);
	}

	/**
	 * A LinkedHashMap keeps the argument order, which fixes the order of the metadata columns.
	 */
	private static Map<String, Column> columns(Column... columns) {
		LinkedHashMap<String, Column> all = new LinkedHashMap<String, Column>();
		for (Column column : columns) {
			all.put(column.column(), column);
		}
		return all;
	}

	/**
	 * True for the seven shared columns only.
	 */
	private static boolean isMetaDataColumn(String name) {
		return METADATA_COLUMNS.containsKey(name);
	}

	/**
	 * The order here defines the row layout: id first for lookup, then the six columns that
	 * build() appends after the entity columns.
	 */
	private static final Map<String, Column> METADATA_COLUMNS = columns(column("id", JDBCKey.class, "id"),
			column("security_group_id", JDBCKey.class, "tenantId"), column("created_by", String.class, "createdBy"),
			column("created_on", Timestamp.class, "created"), column("updated_by", String.class, "updatedBy"),
			column("updated_on", Timestamp.class, "updated"),
			column("row_version_number", JDBCVersionNumber.class, "version"));

	public static <T extends TenantEntity> JDBCEntityMetaData.Builder<T> builder(Class<T> entityType, String table,
			String label, TenantEntityAccess access) {
		return new JDBCEntityMetaData.Builder<T>(entityType, table, label, access);
	}

	public JDBCEntityMetaData<?> childEntity() {
		return childEntity;
	}

	public Column childEntityColumn() {
		return childEntityColumn;
	}

	public Class<? extends TenantEntity> entityType() {
		return entityType;
	}

	public JDBCEntityReader<T> reader() {
		return reader;
	}

	public Table table() {
		return table;
	}

	public JDBCEntityWriter<T> writer() {
		return writer;
	}

	private JDBCEntityMetaData(Class<T> entityType, Table table, JDBCEntityReader<T> reader,
			JDBCEntityWriter<T> writer, JDBCEntityMetaData<?> childEntity, Column childEntityColumn) {
		this.entityType = entityType;
		this.table = table;
		this.reader = reader;
		this.writer = writer;
		this.childEntity = childEntity;
		this.childEntityColumn = childEntityColumn;
	}

	private final JDBCEntityMetaData<?> childEntity;

	private final Column childEntityColumn;

	private final Class<T> entityType;

	private final JDBCEntityReader<T> reader;

	private final Table table;

	private final JDBCEntityWriter<T> writer;

}
