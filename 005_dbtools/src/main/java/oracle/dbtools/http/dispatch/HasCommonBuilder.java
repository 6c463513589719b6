/*
 * Lets builders change shared settings of an existing instance: the state is copied from it on
 * first access, and each setter advances a version. Subclasses supply how state is read, how an
 * instance is made from state and version, and how state is copied.
 */
package oracle.dbtools.http.dispatch;

import oracle.dbtools.common.builder.CanBuild;
import oracle.dbtools.common.builder.Version;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;

/**
 * Base of the builders of {@link HasCommonMetaData} types: holds a mutable state, taken from an
 * existing instance, and builds a new instance only when the state was modified.
 *
 * @param <T> The type built
 * @param <S> The state type
 */
public abstract class HasCommonBuilder<T extends HasCommonMetaData, S extends CommonState> implements CanBuild<T> {

	protected HasCommonBuilder(T existing) {
		this.existing = existing;
	}

	@Override
	public T build() {
		// An initial version means no setter was called, so the existing instance is returned and
		// none is made.
		if (version.equals(Version.initial())) {
			return existing;
		}
		T built = newInstance(state(), version);
		// The state is swapped for a copy after building, so later setter calls can't alter the
		// instance just built; the version is not reset, so a second build without changes still
		// makes a new instance.
		state = newState(state);
		return built;
	}

	public HasCommonBuilder<T, S> pageSize(int pageSize) {
		state().pageSize = pageSize;
		modified();
		return this;
	}

	public HasCommonBuilder<T, S> pagination(PaginationStrategy strategy) {
		state().pagination = strategy;
		modified();
		return this;
	}

	public HasCommonBuilder<T, S> accepts(String... types) {
		for (String type : types) {
			// Types are appended to those already held, not replaced, and even a call with no
			// types counts as a change.
			state().accepts.add(type);
		}
		modified();
		return this;
	}

	public HasCommonBuilder<T, S> requiresPrivilege(String privilege) {
		state().requiresPrivilege = privilege;
		modified();
		return this;
	}

	public HasCommonBuilder<T, S> transport(TransportPolicy transport) {
		state().transport = transport;
		modified();
		return this;
	}

	public HasCommonBuilder<T, S> hook(DispatchHook hook) {
		state().hook = hook;
		modified();
		return this;
	}

	protected S state() {
		if (state == null) {
			state = existingState(existing);
		}
		return state;
	}

	protected void modified() {
		version = version.next();
	}

	protected abstract S existingState(T instance);

	protected abstract T newInstance(S state, Version version);

	protected abstract S newState(S existing);

	private final T existing;
	private S state;
	private Version version = Version.initial();
}
