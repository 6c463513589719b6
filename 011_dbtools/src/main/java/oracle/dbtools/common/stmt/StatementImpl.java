/*
 * Holds an immutable SQL statement: its text, its type, the columns to return as generated keys,
 * and a map of parameters keyed by ParameterKey, so lookups by name follow SQL identifier case
 * rules. The nested Builder accumulates text, parameters and generated columns; build() takes the
 * text and, for any type other than JDBC, reconciles the declared parameters with the named binds
 * found in the text before creating the statement. Binds referenced but not declared are added
 * with UnknownParameterType, and declared parameters never referenced are dropped. modify() goes
 * the other way, seeding a new Builder from an existing statement.
 */
package oracle.dbtools.common.stmt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Selector;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.raptor.datatypes.DataType;

class StatementImpl
		implements Statement {

	@Override
	public Iterable<String> generatedColumns() {
		return generatedColumns;
	}

	public boolean isEmpty() {
		// Text made only of whitespace counts as empty.
		return text.toString().trim().length() == 0;
	}

	@Override
	public Iterator<String> iterator() {
		// Yields the names as written, with surrounding double quotes removed for quoted names,
		// not the uppercased match form.
		return Iterators.transform(parameters.keySet().iterator(), key -> key.original);
	}

	@Override
	public StatementImpl.Builder modify() {
		// The parameter map is added with its existing keys, so quoted and unquoted names keep
		// their matching rules in the copy.
		StatementImpl.Builder modified = new StatementImpl.Builder(log, type).append(text).parameters(parameters).generatedColumns(generatedColumns);
		return modified;
	}

	@Override
	public Iterable<Parameter> outbound() {
		return Iterables.select(parameters.values(), new Selector<Parameter>() {
			@Override
			public Boolean apply(Parameter x) {
				return x.outbound();
			}});
	}

	@Override
	public Parameter parameter(String name) {
		Parameter p = _parameter(name);
		if (p == null) {
			// Unlike usesParameter, a missing name is an error here rather than a false result.
			throw new IllegalArgumentException("no parameter named: " + name);
		}
		return p;
	}

	@Override
	public String text() {
		return text;
	}

	@Override
	public String toString() {
		return "[" + type + ", " + Statement.encode(this) + ", " +
			Iterators.join(
				Iterators.transform(iterator(), new Transform<String,Parameter>() {
					@Override
					public Parameter apply(String x) {
						return _parameter(x);
					}}),
				", ") +
			"]";
	}

	@Override
	public Type type() {
		return type;
	}

	@Override
	public boolean usesParameter(String...names) {
		// True as soon as any one of the names is declared; false for an empty array.
		for (String name : names) {
			if (usesParameter(name)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean usesParameter(String name) {
		Parameter p = _parameter(name);
		return p != null;
	}

	private Parameter _parameter(String name) {
		// The name is keyed the same way as at declaration, so "empno" finds a parameter declared
		// as EMPNO.
		ParameterKey lookup = ParameterKey.of(name);
		return parameters.get(lookup);
	}

	StatementImpl(Log log,
			Type type,
			String text,
			Iterable<String> generatedColumns,
			Map<ParameterKey,Parameter> parameters) {
		this.log = log;
		this.type = type;
		this.text = text;
		this.generatedColumns = generatedColumns;
		this.parameters = parameters;
	}

	static Statement.Builder builder(Log log, Type type) {
		return new Builder(log, type);
	}

	static class Builder
			implements Statement.Builder {

		@Override
		public StatementImpl.Builder append(char c) {
			text.append(c);
			return this;
		}

		@Override
		public StatementImpl.Builder append(CharSequence text) {
			if (text != null) {
				this.text.append(text);
			}
			return this;
		}

		@Override
		public StatementImpl.Builder append(CharSequence text, int start, int end) {
			return append(text.subSequence(start, end));
		}

		@Override
		public Statement build() {
			String text = this.text.toString();
			ImmutableMap.Builder<ParameterKey,Parameter> parameters = this.parameters;
			// JDBC statements keep exactly the parameters declared on the builder; their text is
			// not scanned for named binds.
			if (type() != Type.JDBC) {
				// This edits the builder's own parameter map, since the local parameters refers to
				// the same object, so the builder keeps the added and removed entries after build.
				undeclaredAndUnusedParameters(log, text, parameters);
			}
			return new StatementImpl(log, type, text, generatedColumns, parameters.build());
		}

		@Override
		public StatementImpl.Builder content(CharSequence text) {
			// Replaces the whole text; declared parameters and generated columns are left as they
			// are.
			this.text.replace(0, this.text.length(), text.toString());
			return this;
		}

		@Override
		public StatementImpl.Builder generatedColumns(Iterable<String> columns) {
			Iterables.add(generatedColumns, columns);
			return this;
		}

		@Override
		public StatementImpl.Builder generatedColumns(String...columns) {
			return generatedColumns(Iterables.iterable(columns));
		}

		@Override
		public StatementImpl.Builder parameter(String name) {
			return parameter(name, String.class);
		}

		@Override
		public StatementImpl.Builder parameter(String name, Class<?> type) {
			return parameter(name, type, ParameterAccess.IN);
		}

		@Override
		public StatementImpl.Builder parameter(String name, Class<?> logicaltype, Class<?> physicaltype) {
			return parameter(name, logicaltype, physicaltype, ParameterAccess.IN);
		}

		@Override
		public StatementImpl.Builder parameter(String name, Class<?> logicaltype, Class<?> physicaltype, ParameterAccess access) {
			Parameter parameter = StatementParameter.builder().name(name).type(logicaltype, physicaltype).access(access).build();
			return parameter(name, parameter);
		}

		@Override
		public StatementImpl.Builder parameter(String name, Class<?> type, ParameterAccess access) {
			Parameter parameter = StatementParameter.builder().name(name).type(type).access(access).build();
			return parameter(name, parameter);
		}

		@Override
		public StatementImpl.Builder parameter(String name, DataType datatype) {
			return parameter(name, datatype, ParameterAccess.IN);
		}

		@Override
		public StatementImpl.Builder parameter(String name, DataType datatype, ParameterAccess access) {
			Parameter parameter = StatementParameter.builder().name(name).type(datatype).access(access).build();
			return parameter(name, parameter);
		}

		@Override
		public StatementImpl.Builder parameter(String name, Parameter parameter) {
			ParameterKey key = ParameterKey.of(name);
			return parameter(key, parameter);
		}

		private StatementImpl.Builder undeclared(ParameterKey key) {
			// Undeclared binds get UnknownParameterType with IN access, so
			// StatementParameterBase.cast later passes their values through unchanged.
			Parameter undeclared = StatementParameter.builder().name(key.original).type(UnknownParameterType.class).access(ParameterAccess.IN).build();
			return parameter(key, undeclared);
		}


		private StatementImpl.Builder parameter(ParameterKey key, Parameter parameter) {
			parameter = normalize(parameter);
			parameters.add(key, parameter);
			return this;
		}

		@Override
		public StatementImpl.Builder parameters(Iterable<? extends Parameter> parameters) {
			for (Parameter parameter : parameters) {
				parameter(parameter.name(), parameter);
			}
			return this;
		}

		public StatementImpl.Builder parameters(Map<ParameterKey,Parameter> parameters) {
			// Adds entries with their keys as given and without normalizing the values, unlike the
			// Iterable overload.
			this.parameters.add(parameters);
			return this;
		}

		@Override
		public StatementImpl.Builder prepend(CharSequence text) {
			// Null or empty text leaves the buffer untouched.
			if (!NullOrEmpty.nullOrEmpty(text)) {
				this.text.insert(0, text);
			}
			return this;
		}

		@Override
		public String toString() {
			return text.toString();
		}

		@Override
		public Type type() {
			return type;
		}

		Builder(Log log, Type type) {
			this.log = log;
			this.type = type;
		}

		private StatementParameter normalize(Parameter parameter) {
			// Instances already of StatementParameter are kept; any other Parameter implementation
			// is rebuilt by copying its name, types, DataType and access.
			if (parameter instanceof StatementParameter) {
				return (StatementParameter) parameter;
			}
			return (StatementParameter) StatementParameter.builder(parameter).build();
		}

		/**
		 * Clears any unused, explicitly-described parameters.
		 */
		private void undeclaredAndUnusedParameters(Log log, String text, ImmutableMap.Builder<ParameterKey,Parameter> parameters) {
			// The snapshot taken here fixes which keys count as declared; keys added by undeclared
			// during the loop are not in it, so they are never treated as unused.
			Map<ParameterKey,Parameter> state = parameters.build();
			Set<ParameterKey> unused = new HashSet<ParameterKey>(state.keySet());
			// If the binds found in the text are a and b while a and c are declared, c stays in
			// unused and is removed below, and b is added as undeclared.
			NamedBinds t = new NamedBinds(text);
			for (String p : t.parameters()) {
				ParameterKey key = ParameterKey.of(p);
				if (state.containsKey(key)) {
					unused.remove(key);
				} else {
					undeclared(key);
				}
			}
			if (!unused.isEmpty() && log.isLoggable(Level.FINE)) {
				log.fine(this + " declares the following explicit parameters, but does not reference them: " + Iterables.join(unused, ", "));
			}
			for (ParameterKey u : unused) {
				parameters.remove(u);
			}
		}

		/** Remove enclosing double-quotes from {@code identifier} */
		static String undoublequote(String identifier) {
			// The length check needs at least one character between the quotes: "A" in quotes
			// gives A, while a pair of bare quotes is returned unchanged.
			if (identifier != null && identifier.length() > 2 && identifier.startsWith("\"") && identifier.endsWith("\"")) {
				return identifier.substring(1, identifier.length()-1);
			}
			return identifier;
		}

		private final List<String> generatedColumns = new ArrayList<String>();
		private final Log log;
		private final ImmutableMap.Builder<ParameterKey,Parameter> parameters = Immutables.maps().builder();
		private final StringBuilder text = new StringBuilder();
		private final Type type;
	}

	/**
	 * Compares parameter names the way SQL identifiers compare: an unquoted name matches by its
	 * uppercase form and a quoted name matches exactly, without its quotes.
	 */
	static class ParameterKey {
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
			ParameterKey other = (ParameterKey) obj;
			// Both sides compare their quoted ? original : match value, so a quoted "EMPNO" equals
			// an unquoted empno, while a quoted "Empno" equals neither.
			return Objects.equals(
					this.quoted ? this.original : this.match,
					other.quoted ? other.original : other.match);
		}

		@Override
		public int hashCode() {
			// Hashes the same value equals compares, keeping the two consistent.
			return Objects.hash(quoted ? original : match);
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("ParameterKey [match=");
			builder.append(match);
			builder.append(", original=");
			builder.append(original);
			builder.append(", quoted=");
			builder.append(quoted);
			builder.append("]");
			return builder.toString();
		}

		static ParameterKey of(String name) {
			Objects.requireNonNull(name);
			// A name counts as quoted only if it both starts and ends with a double quote.
			boolean quoted = name.startsWith("\"") && name.endsWith("\"");
			return of(quoted, name);
		}

		private static ParameterKey of(boolean quoted, String name) {
			// For a quoted name both strings are the inner text; otherwise original keeps the name
			// as given and match is its uppercase form, using the default locale.
			String original = quoted ? name.substring(1, name.length()-1) : name;
			String match = quoted ? original : name.toUpperCase();
			return new ParameterKey(quoted, original, match);
		}

		private ParameterKey(boolean quoted, String original, String match) {
			this.quoted = quoted;
			this.original = original;
			this.match = match;
		}

		private final String match;
		private final transient String original;
		private final boolean quoted;
	}

	private final Iterable<String> generatedColumns;
	private final Log log;
	private final Map<ParameterKey,Parameter> parameters;
	private final String text;
	private final Type type;
}
