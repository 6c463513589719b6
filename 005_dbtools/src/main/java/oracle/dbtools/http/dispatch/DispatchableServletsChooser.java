package oracle.dbtools.http.dispatch;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServlet;

import com.google.common.collect.Iterables;

import oracle.dbtools.common.di.Dependencies;
import oracle.dbtools.common.di.Factory;
import oracle.dbtools.dispatch.ChosenDispatcher;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.dispatch.DispatchableChooser;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletAdaptor;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Chooses the servlet that best handles a request, among the {@link DispatchableServlet}s and
 * the servlets annotated with {@link oracle.dbtools.plugin.api.http.annotations.Dispatches}.
 * The annotated servlets are known by their types, and a servlet is made only once chosen, so
 * that building this chooser makes no servlet.
 */
@Provides
public class DispatchableServletsChooser {

	@Inject
	DispatchableServletsChooser(Log log, Dependencies dependencies, InstanceLocator locator, Factory factory,
			Provider<DispatchableServletDependencies> deps) {
		this.log = log;
		this.locator = locator;
		this.factory = factory;
		this.deps = deps;
		// a servlet type provides the type it extends or implements directly
		Set<Class<?>> types = new LinkedHashSet<>();
		// LinkedHashSet drops a type found under more than one servlet type and keeps discovery
		// order. That order breaks score ties in choose().
		for (Class<?> servletType : SERVLET_TYPES) {
			Iterables.addAll(types, dependencies.providers(servletType));
		}
		for (Class<?> type : types) {
			// DispatchableServlets already compete as located instances in choose(), so they are
			// not entered again by type.
			if (!DispatchableServlet.class.isAssignableFrom(type)) {
				DispatchMetaData metadata = DispatchMetaData.of(type);
				if (metadata != null) {
					annotated.add(new AnnotatedServlet(metadata, type));
				}
			}
		}
	}

	public ChosenDispatcher<ServletRequest> choose(ServletRequest request) {
		List<Dispatchable<ServletRequest>> all = new ArrayList<>();
		// Instances are located on every call; nothing here caches them.
		for (DispatchableServlet servlet : locator.select(TypeQualifier.provides(DispatchableServlet.class))) {
			all.add(servlet);
		}
		// the annotated servlets compete as the templates of one servlet do: the closest template wins
		// (a built-in match ends the chooser's search, so the first of them would win otherwise)
		AnnotatedServlet closest = null;
		DispatchScore best = DispatchScore.CANNOT_DISPATCH;
		for (AnnotatedServlet servlet : annotated) {
			DispatchScore score = servlet.canDispatch(request);
			// The comparison is strict, so on equal scores the earlier type in annotated keeps its
			// place. Null and non-matching scores are ignored.
			if (score != null && score.isMatch() && score.compareTo(best) > 0) {
				closest = servlet;
				best = score;
			}
		}
		// At most one annotated servlet, the closest, joins the others.
		if (closest != null) {
			all.add(closest);
		}
		ChosenDispatcher<ServletRequest> chosen = new DispatchableChooser<>(log, all).choose(request);
		// Only a chosen annotated type is instantiated, through factory.newInstance, once for each
		// request it wins.
		if (chosen.dispatcher() instanceof AnnotatedServlet) {
			AnnotatedServlet servlet = (AnnotatedServlet) chosen.dispatcher();
			DispatchScore score = chosen.score();
			// The winning score is kept. The adaptor gets the metadata and dependencies from the
			// provider for this call.
			chosen = new ChosenDispatcher<>(score, new DispatchableServletAdaptor(servlet.metadata(),
					(Servlet) factory.newInstance(servlet.type()), deps.get()));
		}
		return chosen;
	}

	/**
	 * @return The servlets dispatched by their annotations
	 */
	public Iterable<AnnotatedServlet> annotated() {
		return annotated;
	}

	/**
	 * A servlet type dispatched by its annotations, with its {@link DispatchMetaData}.
	 */
	public static class AnnotatedServlet implements Dispatchable<ServletRequest> {

		AnnotatedServlet(DispatchMetaData metadata, Class<?> type) {
			this.metadata = metadata;
			this.type = type;
		}

		@Override
		public DispatchScore canDispatch(ServletRequest request) {
			return metadata.canDispatch(request);
		}

		public DispatchMetaData metadata() {
			return metadata;
		}

		Class<?> type() {
			return type;
		}

		@Override
		public String toString() {
			return type.getName();
		}

		private final DispatchMetaData metadata;
		private final Class<?> type;
	}

	private static final Class<?>[] SERVLET_TYPES = { Servlet.class, HttpServlet.class, HttpServletBase.class };
	/**
	 * Written only by the constructor; choose() only reads it.
	 */
	private final List<AnnotatedServlet> annotated = new ArrayList<>();
	private final Provider<DispatchableServletDependencies> deps;
	private final Factory factory;
	private final Log log;
	private final InstanceLocator locator;
}
