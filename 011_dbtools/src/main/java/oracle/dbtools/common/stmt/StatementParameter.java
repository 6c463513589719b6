/*
 * Represents one immutable statement parameter: the name, physical type and DataType live in a
 * DataIdentifier, while the logical type and access mode are kept here. A private Builder fills a
 * DataIdentifier builder alongside those two fields; the static builder methods start it empty or
 * copied from an existing parameter, and modify() reopens a built one.
 */
package oracle.dbtools.common.stmt;

import oracle.dbtools.raptor.datatypes.DataType;

public class StatementParameter
		extends StatementParameterBase {

	@Override
	public final ParameterAccess access() {
		return access;
	}

	@Override
	public final String name() {
		return dataIdentifier.name();
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("[");
		b.append(name());
		b.append(", ");
		b.append(access());
		b.append(", ");
		b.append(type());
		b.append("]");
		return b.toString();
	}

	@Override
	public final Class<?> type() {
		return dataIdentifier.type();
	}

	@Override
	public final Class<?> logicalType() {
		return logicalType;
	}

	@Override
	public final DataType datatype() {
		return dataIdentifier.datatype();
	}

	@Override
	public final Statement.Parameter.Builder modify() {
		// The logical type is copied directly, so the physical type and DataType carried by the
		// DataIdentifier builder are kept as they are.
		Builder builder = new Builder(dataIdentifier.modify());
		builder.logicalType = logicalType;
		return builder.access(access);
	}

	private StatementParameter(DataIdentifier dataIdentifier,
			Class<?> logicalType,
			ParameterAccess access) {
		this.dataIdentifier = dataIdentifier;
		this.logicalType = logicalType;
		this.access = access;
	}

	private final DataIdentifier dataIdentifier;
	private final Class<?> logicalType;
	private final ParameterAccess access;

	private static class Builder
			implements Statement.Parameter.Builder
	{

		@Override
		public Statement.Parameter build() {
			return new StatementParameter(
				dataIdentifierBuilder.build(),
				logicalType,
				access != null ? access : ParameterAccess.IN);
		}

		@Override
		public Builder name(String name) {
			dataIdentifierBuilder.name(name);
			return this;
		}

		@Override
		public Builder access(ParameterAccess access) {
			this.access = access;
			return this;
		}

		@Override
		public Builder type(Class<?> logicalType) {
			// The physical type comes from a PhysicalType annotation on the logical type when
			// present; otherwise both types are the same class.
			return type(logicalType, StatementParameter.lookupPhysicalType(logicalType));
		}

		@Override
		public Builder type(Class<?> logicalType, Class<?> physicalType) {
			dataIdentifierBuilder.type(physicalType);
			this.logicalType = logicalType;
			return this;
		}

		@Override
		public Builder type(DataType datatype) {
			dataIdentifierBuilder.type(datatype);
			// A non-null DataType clears the logical type, so a parameter described by a DataType
			// has a null logicalType; a null DataType leaves it as it was.
			if (datatype != null) {
				logicalType = null;
			}
			return this;
		}

		private Builder(DataIdentifier.Builder dataIdentifierBuilder) {
			this.dataIdentifierBuilder = dataIdentifierBuilder;
		}

		private Builder() {
			this(DataIdentifierImpl.builder());
		}

		private Builder(Statement.Parameter existing) {
			this();
			this.name(existing.name());
			// The order matters: copying the types first and the DataType second means a parameter
			// that has a DataType ends up with a null logical type, as type(DataType) gives.
			this.type(existing.logicalType(), existing.type());
			this.type(existing.datatype());
			this.access(existing.access());
		}

		private final DataIdentifier.Builder dataIdentifierBuilder;
		private Class<?> logicalType;
		private ParameterAccess access;
	}

	/** Looks up {@link PhysicalType} annotation for logicalType, or returns logicalType, if not annotated.  Do not use, except in {@link Builder#type(Class)}. */
	private static Class<?> lookupPhysicalType(Class<?> logicalType) {
		// Null passes through as null, and an unannotated class is its own physical type.
		if (logicalType != null) {
			PhysicalType physicalType = logicalType.getAnnotation(PhysicalType.class);
			if (physicalType != null) {
				return physicalType.value();
			}
		}
		return logicalType;
	}

	public static Statement.Parameter.Builder builder() {
		return new Builder();
	}

	public static Statement.Parameter.Builder builder(Statement.Parameter parameter) {
		return new Builder(parameter);
	}

	public static Statement.Parameter.Builder builder(Statement.Parameter parameter, ParameterAccess access) {
		// Copies the parameter, then overrides only its access.
		return builder(parameter).access(access);
	}
}
