/*
 * Describes table-like object metadata as columns: the full set, the key and non-key subsets, and
 * a map of column name aliasing. The nested Builder redeclares the inherited setters with this
 * Builder as return type, so chained calls keep access to the column methods, and build() yields
 * this tabular type. Column is a generator member whose builder sets a name, an alias and a type
 * given either as a Java class or as a DataType.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import java.util.Map;
import java.util.Set;

import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;

public interface JDBCTabularGeneratorMetadata extends JDBCObjectGeneratorMetadata {

	Set<Column> columns();

	Set<Column> keyColumns();
	
	Set<Column> nonKeyColumns();
	
	Map<String, String> columnAliasing();

	/**
	 * Narrowed so callers get the tabular Builder, with its column methods, without a cast.
	 */
	@Override
	Builder modify();
	
	interface Builder extends JDBCObjectGeneratorMetadata.Builder {

		@Override
		Builder add(Iterable<ResourceGeneratorParameter> parameters);
		
		@Override
		Builder add(ResourceGeneratorParameter parameter);
		
		@Override
		Builder aliasing(String aliasing);

		@Override
		Builder content(CharSequence content);

		@Override
		Builder editable(boolean editable);
		
		@Override
		Builder etag(String etag);
		
		@Override
		Builder hasMetadata(boolean hasMetadata);
		
		@Override
		Builder ignoredFields(Iterable<String> ignoredFields);

		@Override
		Builder includeKeyFields(boolean includeKeyFields);
		
		@Override
		Builder keyFields(Iterable<String> keyFields);
		
		@Override
		Builder objectName(String objectName);
		
		@Override
		Builder objectType(JDBCObjectType objectType);

		@Override
		Builder pagination(final int limit, final PaginationStrategy strategy);
        
		@Override
		Builder pagination(final PaginationMetadata pagination);
		
		@Override
		Builder sourceType(String sourceType);

		@Override
		JDBCTabularGeneratorMetadata build();
		
		/**
		 * Takes already-built columns; column(Column) adds one at a time.
		 */
		Builder columns(Iterable<Column> columns);
		
		Builder column(Column column);
		
		/**
		 * Marked deprecated; column(Column) takes a fully built column instead of a name and Java
		 * class.
		 */
		@Deprecated
		Builder column(String name, Class<?> type);
		
	}
	
	interface Column extends JDBCObjectGeneratorMember {
		
		
		/**
		 * Narrowed so a column can be changed through Column.Builder without casting.
		 */
		@Override
		Column.Builder modify();
		
		interface Builder extends JDBCObjectGeneratorMember.Builder {

			@Override
			Column build();
			
			@Override
			Column.Builder name(String name);
			
			@Override
			Column.Builder aliasing(String aliasing);
			
			/**
			 * One of two ways to set the type: a Java class here or a DataType below.
			 */
			@Override
			Column.Builder type(Class<?> type);
			
			@Override
			Column.Builder type(DataType type);
			
		}

	}
	
}
