package oracle.dbtools.http.dispatch;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.Servlet;
import javax.servlet.ServletRequest;

import oracle.dbtools.dispatch.ChosenDispatcher;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.dispatch.DispatchableChooser;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletAdaptor;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Chooses the servlet that best handles a request, among the {@link DispatchableServlet}s and
 * the servlets annotated with {@link oracle.dbtools.plugin.api.http.annotations.Dispatches}.
 */
@Provides
public class DispatchableServletsChooser {

	@Inject
	DispatchableServletsChooser(Log log, Iterable<Servlet> servlets, Iterable<DispatchableServlet> dispatchable,
			DispatchableServletDependencies deps) {
		List<Dispatchable<ServletRequest>> all = new ArrayList<>();
		for (DispatchableServlet servlet : dispatchable) {
			all.add(servlet);
		}
		for (Servlet servlet : servlets) {
			if (!(servlet instanceof DispatchableServlet)) {
				DispatchMetaData metadata = DispatchMetaData.of(servlet.getClass());
				if (metadata != null) {
					AnnotatedServlet annotated = new AnnotatedServlet(metadata, servlet, deps);
					this.annotated.add(annotated);
					all.add(annotated);
				}
			}
		}
		this.chooser = new DispatchableChooser<>(log, all);
	}

	public ChosenDispatcher<ServletRequest> choose(ServletRequest request) {
		return chooser.choose(request);
	}

	/**
	 * @return The servlets dispatched by their annotations
	 */
	public Iterable<AnnotatedServlet> annotated() {
		return annotated;
	}

	/**
	 * A servlet dispatched by its annotations, with its {@link DispatchMetaData}.
	 */
	public static class AnnotatedServlet extends DispatchableServletAdaptor {

		AnnotatedServlet(DispatchMetaData metadata, Servlet servlet, DispatchableServletDependencies deps) {
			super(metadata, servlet, deps);
			this.metadata = metadata;
		}

		public DispatchMetaData metadata() {
			return metadata;
		}

		private final DispatchMetaData metadata;
		private static final long serialVersionUID = 1L;
	}

	private final List<AnnotatedServlet> annotated = new ArrayList<>();
	private final DispatchableChooser<ServletRequest> chooser;
}
