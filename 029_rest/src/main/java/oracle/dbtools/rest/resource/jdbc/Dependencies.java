/*
 * Bundles the logging, JSON, identifier, result-set, pagination and configuration services into
 * one object. Each field is public, final and set once by the constructor, so the bundle can be
 * passed around as a unit.
 */
package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.rest.resource.ResourceIdentifiers;

public class Dependencies {
    
    public final ResourceIdentifiers ids;
    
    public final JSONStreams json;
    
    public final Log log;
    
    public final ResultSets resultSets;
    
    public final Pagination pagination;
    
    public final Configuration conf;
    
    /**
     * The parameter order differs from the field declaration order, so callers must pass the
     * arguments in the constructor's order.
     */
    public Dependencies(Log log, JSONStreams json, ResourceIdentifiers ids, ResultSets resultSets, Pagination pagination, Configuration conf) {
        this.log = log;
        this.json = json;
        this.ids = ids;
        this.resultSets = resultSets;
        this.pagination = pagination;
        this.conf = conf;
    }

}
