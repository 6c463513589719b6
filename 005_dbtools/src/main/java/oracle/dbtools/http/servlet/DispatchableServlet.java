package oracle.dbtools.http.servlet;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
	 * Handles the request when this servlet can: scores it and, on a match, services it with the
	 * score (the servlet initialised with the configuration first).
	 *
	 * @return true if the request was handled, false when this servlet cannot handle it
	 */
	public default boolean dispatch(ServletConfig config, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		final DispatchScore score = canDispatch(request);
		if (!score.isMatch()) {
			return false;
		}
		init(config);
		service(score, request, response);
		return true;
	}
	
	/**
	 * Request attribute name under which the dispatch score is stored.
	 */
	public final static String DISPATCH_SCORE_ATTRIBUTE = "oracle.dbtools.http.servlet.dispatch.score";
}
