package oracle.dbtools.ords.embed;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.InstanceLocator;

/**
 * Main entry point for REST Data Services applications.
 * 
 * <p>
 * A REST Data Services application wraps all information pertaining to a given
 * project, or comparable notion of modular application elements.
 */
public interface RestDataServicesApplication extends Closeable {

    /**
     * Fluent API builder for {@link RestDataServicesApplication}.
     */
    public interface Builder {

        /**
         * Return the constructed {@link RestDataServicesApplication}.
         * 
         * @return application
         */
        public RestDataServicesApplication build();

        /**
         * Optional properties override on top of
         * {@link EmbedContext#getProperties()}.
         * 
         * @param name property name
         * @param value property value
         * @return builder
         */
        public Builder override(String name, String value);

        /**
         * Optional properties override on top of
         * {@link EmbedContext#getProperties()}.
         * 
         * @param properties overrides
         * @return builder
         */
        public default Builder override(Map<String, String> properties) {
            // Entries are applied one at a time in the map's iteration order; a null map throws
            // NullPointerException.
            for (Map.Entry<String, String> prop : properties.entrySet()) {
                String name = prop.getKey();
                String value = prop.getValue();
                // Each entry goes through the single-pair override, so every value, null included,
                // follows that method's rules.
                override(name, value);
            }
            // Returns this builder regardless of what the single-pair override returned.
            return this;
        }

        /**
         * Set the {@link EmbedContext}, a required element.
         * 
         * @param ctx embed context
         * @return builder
         */
        public Builder embedContext(WebEmbedContext ctx);

        /**
         * Set operation mode, mainly used for customizing REST APIs behavior.
         * 
         * @param mode operation mode
         * @return builder
         * @see OperationMode
         */
        public Builder operationMode(OperationMode mode);

        /**
         * Add dependency injection module.
         * 
         * @param module dependency injection module
         * @return builder
         */
        Builder add(DependencyInjectionModule module);
    }

    /**
     * The injector/instancer to use when creating components relevant to this
     * project.
     * 
     * @return instance locator
     */
    public InstanceLocator instanceLocator();

    /**
     * Handle servlet request.
     * 
     * @param req servlet request
     * @param res servlet response
     * @throws IOException response error
     * @throws ServletException general request error
     */
    public void service(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException;
}
