/*
 * Holds the settings for one HTTP method of a route: its name, an opaque handle, and the shared
 * common metadata it may inherit. Instances are immutable. Changes go through Builder, which
 * copies an instance into a mutable MethodState, applies setter calls to that state, and builds a
 * new MethodMetaData from it. Identity rests on the name alone, so two entries for the same method
 * with different handles or settings are equal.
 */
package oracle.dbtools.http.dispatch;

import oracle.dbtools.common.builder.Version;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;

public class MethodMetaData implements HasCommonMetaData {

	private final transient CommonMetaData common;
	private final transient Object handle;
	private final String name;

	MethodMetaData(String name, Object handle, CommonMetaData security) {
		this.name = name;
		this.handle = handle;
		this.common = security;
	}

	@Override
	public CommonMetaData common() {
		return this.common;
	}

	/**
	 * Only the name is compared; handle and common metadata are ignored, which keeps this
	 * consistent with hashCode below.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		MethodMetaData other = (MethodMetaData) obj;
		if (this.name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!this.name.equals(other.name)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
		return result;
	}

	/**
	 * Tests a request method against the stored name without regard to case, so "get" matches a
	 * method built as GET. A null argument gives false rather than an exception.
	 */
	public boolean matches(final CharSequence method) {
		if (method == null) {
			return false;
		}
		return this.name.equalsIgnoreCase(method.toString());
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("\t\t");
		builder.append(this.name);
		builder.append(": ");
		builder.append(this.handle);
		builder.append("\n");
		builder.append("\t\tcommon: ");
		builder.append(this.common);
		builder.append("\n");
		return builder.toString();
	}

	Object handle() {
		return this.handle;
	}

	String name() {
		return this.name;
	}

	/**
	 * Starts from a fresh instance with an upper-cased name, no handle and common settings set to
	 * inherit defaults; for example, builder("post") yields a method named POST.
	 */
	public static Builder builder(CharSequence name) {
		return MethodMetaData.builder(new MethodMetaData(name.toString().toUpperCase(), null, CommonMetaData.INHERIT_DEFAULTS));
	}

	public static Builder builder(MethodMetaData existing) {
		return new Builder(existing);
	}

	public static class Builder extends HasCommonBuilder<MethodMetaData, MethodState> {

		protected Builder(MethodMetaData existing) {
			super(existing);
		}

		/**
		 * Each setter writes into the builder's mutable state and calls modified() so the base
		 * builder knows the state changed.
		 */
		public Builder handle(Object handle) {
			((MethodState) this.state()).handle = handle;
			modified();
			return this;
		}

		public Builder name(CharSequence name) {
			((MethodState) this.state()).name = name.toString();
			modified();
			return this;
		}

		@Override
		public Builder pageSize(int pageSize) {
			super.pageSize(pageSize);
			return this;
		}

		@Override
		public Builder pagination(PaginationStrategy strategy) {
			super.pagination(strategy);
			return this;
		}

		@Override
		protected MethodState existingState(MethodMetaData instance) {
			return new MethodState(instance.common(), instance.name(), instance.handle());
		}

		@Override
		protected MethodMetaData newInstance(MethodState state, Version version) {
			return new MethodMetaData(state.name, state.handle, state.common());
		}

		@Override
		protected MethodState newState(MethodState existing) {
			return new MethodState(existing.common(), existing.name, existing.handle);
		}
	}

	private static class MethodState extends CommonState {

		protected MethodState(oracle.dbtools.http.dispatch.CommonMetaData security, String name, Object handle) {
			super(security);
			this.name = name;
			this.handle = handle;
		}

		private Object handle;
		private String name;
	}

}
