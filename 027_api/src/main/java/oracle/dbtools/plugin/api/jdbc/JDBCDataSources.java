package oracle.dbtools.plugin.api.jdbc;

/**
 * Aggregates zero or more {@link JDBCDataSource JDBCDataSources}.
 */
public interface JDBCDataSources {

   /**
    * The default source to use in the absence of any aggregation name.
    * @return The default data source or maybe {@code null}
    */
   JDBCDataSource defaultDataSource();
   
   /**
    * Obtains the named data source.
    * @param name The source name to resolve.
    * @return The named data source or maybe {@code null}
    */
   JDBCDataSource dataSource(String name);

}
