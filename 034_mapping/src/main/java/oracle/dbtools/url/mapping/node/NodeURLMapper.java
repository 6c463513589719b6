/*
 * Maps requests to a single node mapping built once from the injected NodeMapper. map returns that
 * same instance whenever the mapper matches and null otherwise, so callers must check for null.
 */
package oracle.dbtools.url.mapping.node;

import javax.inject.Inject;
import javax.servlet.ServletRequest;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.url.mapping.URLMapper;
import oracle.dbtools.url.mapping.URLMapping;

@Provides(NodeURLMapper.class)
public class NodeURLMapper implements URLMapper {
    
    private final NodeURLMapping mapping;
    
    @Inject
    NodeURLMapper(NodeMapper nodeMapper) {
    	this.mapping = new NodeURLMapping(nodeMapper);
    }

    @Override
    public URLMapping map(ServletRequest request) {
        if (mapping.mapper().matches(request)) {
            return mapping;
        }
        return null;
    }
    
}
