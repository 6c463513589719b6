package oracle.dbtools.http.routes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.util.URLEncoding;

/**
 * One element of a {@link RoutePattern}: a literal segment, a path separator, a glob, or a
 * (compound) named parameter.
 */
public final class PathToken {

	/**
	 * The kinds of token.
	 */
	public enum Type {
		LITERAL, SEPARATOR, GLOB, PARAMETER, COMPOUND_PARAMETER
	}

	private PathToken(Type type, String text, List<String> names, RoutePattern.ParameterModifier modifier) {
		this.type = type;
		this.text = text;
		this.names = names;
		this.modifier = modifier;
	}

	static PathToken literal(String text) {
		return new PathToken(Type.LITERAL, text, Collections.<String>emptyList(), null);
	}

	static PathToken separator() {
		return SEPARATOR;
	}

	static PathToken glob() {
		return GLOB;
	}

	static PathToken parameter(String name, RoutePattern.ParameterModifier modifier) {
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException("Parameter name must not be empty");
		}
		// The names list of a single parameter holds just its own name.
		return new PathToken(Type.PARAMETER, name, Collections.singletonList(name), modifier);
	}

	static PathToken compoundParameter(Iterable<String> names, RoutePattern.ParameterModifier modifier) {
		List<String> list = new ArrayList<>();
		for (String name : names) {
			if (name == null || name.isEmpty()) {
				throw new IllegalArgumentException("Parameter name must not be empty");
			}
			list.add(name);
		}
		// The text is the names joined by commas, e.g. a,b. The names list cannot be modified.
		return new PathToken(Type.COMPOUND_PARAMETER, String.join(",", list), Collections.unmodifiableList(list), modifier);
	}

	public Type type() {
		return type;
	}

	/**
	 * @return The parameter name (the comma separated names of a compound parameter), or the literal text
	 */
	public String name() {
		return text;
	}

	/**
	 * @return The parameter names of a (compound) parameter
	 */
	public List<String> names() {
		return names;
	}

	public RoutePattern.ParameterModifier modifier() {
		return modifier;
	}

	/**
	 * Match this token against {@code path} from {@code offset}, adding any parameter it binds.
	 *
	 * @return The offset following the matched text, or -1 if the token does not match
	 */
	int decode(boolean decode, String path, int offset, ImmutableMultiMap.Builder<String, String> parameters) {
		int length = path.length();
		// end is the next slash at or after offset, or the path length. Each case below rejects an
		// offset past the end.
		int end = offset > length ? -1 : path.indexOf('/', offset);
		if (end == -1) {
			end = length;
		}
		switch (type) {
			case SEPARATOR:
				// A separator consumes exactly one slash.
				return offset < length && path.charAt(offset) == '/' ? offset + 1 : -1;
			case LITERAL:
				// A literal must fill the whole segment up to the next slash. For example, literal
				// ab at offset 1 of /abc fails.
				return offset <= length && path.substring(offset, end).equals(text) ? end : -1;
			case GLOB:
				// A glob consumes the rest of the path, slashes included, and still matches when
				// nothing is left.
				return offset <= length ? length : -1;
			default:
				// An eager parameter takes the rest of the path, slashes included.
				if (modifier == RoutePattern.ParameterModifier.EAGER) {
					end = length;
				}
				// An empty value matches only with the OPTIONAL modifier.
				if (offset > length || (offset == end && modifier != RoutePattern.ParameterModifier.OPTIONAL)) {
					return -1;
				}
				String value = path.substring(offset, end);
				if (type == Type.PARAMETER) {
					parameters.add(text, decode ? URLEncoding.decode(value) : value);
					return end;
				}
				// Limit -1 keeps trailing empty values, so a, against two names binds a and an
				// empty value.
				String[] values = value.split(",", -1);
				// The number of values must equal the number of names; e.g. 1,2,3 for :a,b fails.
				// Nothing is bound on failure.
				if (values.length != names.size()) {
					return -1;
				}
				for (int i = 0; i < values.length; ++i) {
					parameters.add(names.get(i), decode ? URLEncoding.decode(values[i]) : values[i]);
				}
				return end;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PathToken)) {
			return false;
		}
		PathToken other = (PathToken) o;
		// names is not compared because text already joins the names.
		return type == other.type && Objects.equals(text, other.text) && modifier == other.modifier;
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, text, modifier);
	}

	/**
	 * The token in pattern syntax, e.g. {@code /}, {@code *}, {@code :id?} or {@code :a,b}.
	 */
	@Override
	public String toString() {
		switch (type) {
			case PARAMETER:
			case COMPOUND_PARAMETER:
				// The modifier symbol follows the name, e.g. :id*. No modifier gives :id.
				return ":" + text + (modifier == null ? "" : String.valueOf(modifier.symbol()));
			default:
				return text;
		}
	}

	/**
	 * Shared instances; separator() and glob() always return these.
	 */
	private static final PathToken SEPARATOR = new PathToken(Type.SEPARATOR, "/", Collections.<String>emptyList(), null);
	private static final PathToken GLOB = new PathToken(Type.GLOB, "*", Collections.<String>emptyList(), null);

	private final Type type;
	private final String text;
	private final List<String> names;
	private final RoutePattern.ParameterModifier modifier;
}
