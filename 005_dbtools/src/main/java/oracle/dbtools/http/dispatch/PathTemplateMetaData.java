/*
 * Describes one route template: its pattern, an optional name, an overlap flag, a path syntax
 * policy, shared common settings, accepted authentication schemes and the per-method metadata. The
 * instance has no setters. Builder copies it into a mutable PatternState, where methods sit in a
 * TreeMap keyed by method name and auth schemes sit in a list. Building turns the map back into an
 * array. Because the map sorts by name, the methods array comes out in ascending name order, so
 * adding the same methods in any order gives equal arrays.
 */
package oracle.dbtools.http.dispatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.common.builder.Version;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.http.annotations.HTTPAuthenticationScheme;
import oracle.dbtools.plugin.api.http.annotations.PathSyntaxPolicy;

public class PathTemplateMetaData implements HasCommonMetaData {

	/**
	 * Reported through hasOverlaps. Neither this flag nor the name takes part in equals or
	 * hashCode.
	 */
	private final boolean overlaps;
	private final CommonMetaData common;
	private final MethodMetaData[] methods;
	private final List<HTTPAuthenticationScheme> authSchemes;
	private final String name;
	private final PathSyntaxPolicy pathValidation;
	private final RoutePattern pattern;

	PathTemplateMetaData(String name, RoutePattern pattern, boolean overlaps, PathSyntaxPolicy pathValidation, CommonMetaData security, List<HTTPAuthenticationScheme> authSchemes, MethodMetaData... methods) {
		this.name = name;
		this.pattern = pattern;
		this.overlaps = overlaps;
		this.pathValidation = pathValidation;
		this.common = security;
		this.methods = methods;
		this.authSchemes = authSchemes;
	}

	@Override
	public CommonMetaData common() {
		return common;
	}

	public boolean hasOverlaps() {
		return this.overlaps;
	}

	/**
	 * Compares the common settings, the methods array element by element, the auth schemes, the
	 * path policy and the pattern. The method arrays are compared in order, which works because
	 * builders emit them sorted by name.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		PathTemplateMetaData other = (PathTemplateMetaData) obj;
		if (this.common == null) {
			if (other.common != null) {
				return false;
			}
		} else if (!this.common.equals(other.common)) {
			return false;
		}
		if (!Arrays.equals(this.methods, other.methods)) {
			return false;
		}
		if (!Arrays.equals(toArray(authSchemes), toArray(other.authSchemes))) {
			return false;
		}
		if (this.pathValidation != other.pathValidation) {
			return false;
		}
		if (this.pattern == null) {
			if (other.pattern != null) {
				return false;
			}
		} else if (!this.pattern.equals(other.pattern)) {
			return false;
		}
		return true;
	}

	/**
	 * Converts the scheme list to an array so it can be compared and hashed with the Arrays
	 * utilities, which check both the elements and their order.
	 */
	private HTTPAuthenticationScheme[] toArray(List<HTTPAuthenticationScheme> list) {
		return list.toArray(new HTTPAuthenticationScheme[0]);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.common == null) ? 0 : this.common.hashCode());
		result = prime * result + Arrays.hashCode(this.methods);
		result = prime * result + Arrays.hashCode(toArray(this.authSchemes));
		result = prime * result + ((this.pathValidation == null) ? 0 : this.pathValidation.hashCode());
		result = prime * result + ((this.pattern == null) ? 0 : this.pattern.hashCode());
		return result;
	}

	public MethodMetaData[] methods() {
		return this.methods;
	}

	public List<HTTPAuthenticationScheme> authSchemes() {
		return this.authSchemes;
	}

	public String name() {
		return this.name;
	}

	public PathSyntaxPolicy pathValidation() {
		return this.pathValidation;
	}

	public RoutePattern pattern() {
		return this.pattern;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("\t");
		builder.append(this.pattern);
		builder.append("\n\tcommon: ");
		builder.append(this.common);
		builder.append("\n\tmethods:\n");
		for (MethodMetaData method : this.methods) {
			builder.append(method);
		}
		builder.append("\n\tauth schemes:\n");
		for (HTTPAuthenticationScheme authScheme : this.authSchemes) {
			builder.append(authScheme);
		}
		return builder.toString();

	}

	public static Builder builder(PathTemplateMetaData existing) {
		return new Builder(existing);
	}

	/**
	 * Seeds a builder with an unnamed template for the pattern: no overlaps, path checking set to
	 * CHECK, inherited defaults, a null scheme list and no methods.
	 */
	public static Builder builder(RoutePattern pattern) {
		return PathTemplateMetaData.builder(new PathTemplateMetaData(null, pattern, false, PathSyntaxPolicy.CHECK, CommonMetaData.INHERIT_DEFAULTS, null));
	}

	public static class Builder extends HasCommonBuilder<PathTemplateMetaData, PatternState> {

		private Builder(PathTemplateMetaData existing) {
			super(existing);
		}

		/**
		 * Methods are keyed by name, so adding a second method with the same name, say GET twice,
		 * replaces the first instead of adding a duplicate.
		 */
		public Builder add(MethodMetaData method) {
			((PatternState) this.state()).methods.put(method.name(), method);
			modified();
			return this;
		}

		public Builder authScheme(HTTPAuthenticationScheme authScheme) {
			((PatternState) this.state()).authScheme.add(authScheme);
			modified();
			return this;
		}

		/**
		 * Stays true until a method has been added; auth schemes and other settings don't count.
		 */
		public boolean isEmpty() {
			return ((PatternState) this.state()).methods.isEmpty();
		}

		public Builder pathValidation(PathSyntaxPolicy pathValidation) {
			((PatternState) this.state()).pathValidation = pathValidation;
			modified();
			return this;
		}

		/**
		 * PatternState copies the instance's methods into its own map and its schemes into its own
		 * list, so builder edits change the new state and not the source instance's array.
		 */
		@Override
		protected PatternState existingState(PathTemplateMetaData instance) {
			return new PatternState(instance.common(), instance.name(), instance.pattern(), instance.pathValidation(), instance.authSchemes, instance.methods());
		}

		/**
		 * Turns the sorted method map into an array in name order; the scheme list is passed on as
		 * the state holds it.
		 */
		@Override
		protected PathTemplateMetaData newInstance(PatternState state, Version version) {
			return new PathTemplateMetaData(state.name, state.pattern, state.overlaps, state.pathValidation, state.common(), state.authScheme, state.methods.values().toArray(new MethodMetaData[state.methods.size()]));
		}

		@Override
		protected PatternState newState(PatternState existing) {
			return new PatternState(existing.common(), existing.name, existing.pattern, existing.pathValidation, existing.authScheme, existing.methods.values().toArray(new MethodMetaData[existing.methods.size()]));
		}

		/**
		 * Null and empty names both end up as null, so an empty string is never stored as a name.
		 */
		public Builder name(String name) {
			if (NullOrEmpty.nullOrEmpty(name)) {
				((PatternState) this.state()).name = null;
			} else {
				((PatternState) this.state()).name = name;
			}
			modified();
			return this;
		}

		public Builder overlaps(boolean overlaps) {
			((PatternState) this.state()).overlaps = overlaps;
			return this;
		}
	}

	private static class PatternState extends CommonState {

		/**
		 * Mutable working copy used by Builder. The constructor loads the methods into the
		 * name-keyed map and, when the scheme list is null, leaves the scheme list empty.
		 */
		PatternState(CommonMetaData security, String name, RoutePattern pattern, PathSyntaxPolicy pathValidation, List<HTTPAuthenticationScheme> authSchemes, MethodMetaData... methods) {
			super(security);
			this.name = name;
			this.pattern = pattern;
			this.pathValidation = pathValidation;
			for (MethodMetaData method : methods) {
				this.methods.put(method.name(), method);
			}
			if (authSchemes != null) {
				for (HTTPAuthenticationScheme authScheme : authSchemes) {
					this.authScheme.add(authScheme);
				}
			}
		}

		private final Map<String, MethodMetaData> methods = new TreeMap<String, MethodMetaData>();
		private PathSyntaxPolicy pathValidation = PathSyntaxPolicy.CHECK;
		private final RoutePattern pattern;
		private String name;
		private final List<HTTPAuthenticationScheme> authScheme = new ArrayList<HTTPAuthenticationScheme>();
		private boolean overlaps;
	}

}
