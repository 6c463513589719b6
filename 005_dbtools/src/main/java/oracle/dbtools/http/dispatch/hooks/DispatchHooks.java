/*
 * Builds the hook chain from the injected hooks plus those supplied by factories, and runs it for
 * each request. If the matched target's metadata names its own hook, a per-request copy of the
 * chain with that hook appended is run instead. The shared chain is never modified.
 */
package oracle.dbtools.http.dispatch.hooks;

import java.io.IOException;
import java.util.Objects;

import javax.inject.Inject;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.dispatch.HasCommonMetaData;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides(DispatchHooks.class)
public class DispatchHooks implements DispatchHook {
	private final DispatchHookChain hooks;

	@Inject
	DispatchHooks(Log log, Iterable<DispatchHook> hooks, Iterable<HasDispatchHook> hookFactories) {
		DispatchHookChain availableHooks = new DispatchHookChain(log, hooks);
		DispatchHookChain.Builder modified = availableHooks.modify();

		for (HasDispatchHook factory : hookFactories) {
			DispatchHook hook = factory.dispatchHook();
			// Factories may return null to contribute nothing; such results are skipped.
			if (hook != null) {
				modified.add(hook);
			}
		}

		this.hooks = modified.build();
	}

	@Override
	public HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response) throws ServletResponseException, IOException {
		DispatchHook metadataHook = this.hook(request);
		// The metadata hook is appended last, so it runs after every injected and factory hook.
		return metadataHook == null ? this.hooks.before(servlet, request, response) : this.hooks.modify().add(metadataHook).build().before(servlet, request, response);
	}

	protected DispatchHook hook(HttpServletRequest request) {
		DispatchScore score = this.score(request);
		if (score instanceof HasCommonMetaData) {
			DispatchHook hook = ((HasCommonMetaData)score).common().hook();
			return hook;
		}
		return null;
	}

	protected final DispatchScore score(HttpServletRequest request) {
		// Same lookup as DispatchHookBase.score; a missing score attribute throws
		// NullPointerException.
		return Objects.requireNonNull((DispatchScore)request.getAttribute("oracle.dbtools.http.servlet.dispatch.score"));
	}
}
