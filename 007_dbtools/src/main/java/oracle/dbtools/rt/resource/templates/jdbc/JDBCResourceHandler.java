/*
 * Holds the template a JDBC-backed resource handler belongs to, and a builder that fills that
 * handler. The builder's module() writes into the template's module field, so template() must be
 * called before module().
 */
package oracle.dbtools.rt.resource.templates.jdbc;

import oracle.dbtools.rt.resource.templates.v2.ResourceHandler;
import oracle.dbtools.rt.resource.templates.v2.ResourceModule;

/**
 * Adds only the template field to ResourceHandler; everything else comes from the base builder.
 */
class JDBCResourceHandler extends ResourceHandler {
    
    JDBCResourceTemplate template;
    
    /**
     * Fills a JDBCResourceHandler made by newHandler().
     */
    static class Builder extends ResourceHandler.Builder<JDBCResourceHandler> {

        Builder template(JDBCResourceTemplate template) {
            this.handler.template = template;
            return this;
        }
        
        @Override
        protected JDBCResourceHandler newHandler() {
            return new JDBCResourceHandler();
        }
    
        public Builder module(ResourceModule module) {
            this.handler.template.module = module;
            return this;
        }
        
    }
    
    static Builder jdbcBuilder() {
        return new Builder();
    }
    
}
