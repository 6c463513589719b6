/*
 * Decides whether a request is handled by this node instead of by a tenant. It passes the request
 * to the dispatchable servlets chooser and reports a match exactly when the chosen dispatcher's
 * score says it is one. The class is application scoped and provided under its own class so other
 * components can inject it.
 */
package oracle.dbtools.url.mapping.node;

import javax.inject.Inject;
import javax.servlet.ServletRequest;

import oracle.dbtools.dispatch.ChosenDispatcher;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.dispatch.DispatchableServletsChooser;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMapperImpl;

/**
 * Matches any request that one of the dispatchable servlets is able to handle.
 */
@ApplicationScoped
@Provides(NodeMapper.class)
public class NodeMapper extends RequestMapperImpl {

    private final InstanceLocator locator;
    private final DispatchableServletsChooser servlets;
    
    @Inject
    NodeMapper(Log log, InstanceLocator locator, DispatchableServletsChooser servlets) {
        // ANY_ROUTE is passed to the base, and the match decision here rests on the chooser's
        // score in matches.
        super(ANY_ROUTE);
        this.locator = locator;
        this.servlets = servlets;
        
    }

    @Override
    public boolean matches(ServletRequest request) {
    	
    	ChosenDispatcher<ServletRequest> chosen = servlets.choose(request);
        
        DispatchScore score = chosen.score();
        if (score.isMatch()) {
        	return true;
        } 
    	
        return false;
    }

}
