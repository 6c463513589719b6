package oracle.dbtools.http.servlet;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;

/**
 * Servlet that first reports how well it can handle a request, then is serviced with the winning
 * score.
 */
public interface DispatchableServlet extends Servlet, Dispatchable<ServletRequest>
{
	public DispatchScore canDispatch(ServletRequest request);
	
	public void service(DispatchScore score, ServletRequest request, ServletResponse response) throws ServletException, IOException;
	
	/**
	 * Request attribute name under which the dispatch score is stored.
	 */
	public final static String DISPATCH_SCORE_ATTRIBUTE = "oracle.dbtools.http.servlet.dispatch.score";
}
