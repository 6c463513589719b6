/*
 * Publishes the application's JDBCDataSources to DataSourceMap when the servlet context starts: it
 * reads the ApplicationContext stored as a servlet context attribute, acquires the JDBCDataSources
 * service from it and passes that to DataSourceMap.setJDBCDataSources.
 */
package oracle.dbtools.standalone;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSources;

public class DataSourceMapInitializer implements ServletContextListener {

    /**
     * Nothing is cleared on shutdown, so DataSourceMap keeps the last reference.
     */
    @Override
    public void contextDestroyed(final ServletContextEvent sce) {
    }

    @Override
    public void contextInitialized(final ServletContextEvent sce) {
        final ServletContext servletContext = sce.getServletContext();
        final ApplicationContext applicationContext =
            (ApplicationContext) servletContext.getAttribute(ApplicationContext.APPLICATION_CONTEXT);

        final JDBCDataSources dataSources =
            applicationContext.services().acquire(JDBCDataSources.class);

        DataSourceMap.setJDBCDataSources(dataSources);
    }

}
