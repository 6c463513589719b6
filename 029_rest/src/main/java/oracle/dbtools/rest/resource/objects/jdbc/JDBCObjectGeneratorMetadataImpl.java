/*
 * Holds a database object's name, object type and optional alias, and hands most other metadata
 * queries to a wrapped JDBCResourceGeneratorMetadata. Instances come from the nested Builder,
 * which forwards the shared settings to a wrapped metadata builder and keeps the three
 * object-specific values itself; build() joins both into one immutable-field instance. modify()
 * runs the other way: it starts a Builder from the wrapped metadata's own modify() and copies the
 * object fields back in. members() is always empty, and equality and hashing use all four fields.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import java.util.Set;

import oracle.dbtools.common.aliasing.Aliasable;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.generator.json.JDBCResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.json.JDBCResourceGeneratorMetadataImpl;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;

public class JDBCObjectGeneratorMetadataImpl implements JDBCObjectGeneratorMetadata {
	
	/**
	 * May be null; alias() then falls back to objectName.
	 */
	private final String aliasing;
	/**
	 * Every delegating getter dereferences this directly, so those getters throw
	 * NullPointerException when it is null, even though equals and hashCode tolerate null.
	 */
	private final JDBCResourceGeneratorMetadata metadata;
	private final String objectName;
	private final JDBCObjectType objectType;
	
	/**
	 * Package-private, so outside callers reach it only through Builder.build().
	 */
	JDBCObjectGeneratorMetadataImpl(final String objectName, 
			final JDBCObjectType objectType,
			final String aliasing, 
			final JDBCResourceGeneratorMetadata metadata) {
		super();
		this.objectName = objectName;
		this.objectType = objectType;
		this.aliasing = aliasing;
		this.metadata = metadata;
	}
	
	@Override
	public String alias() {
		// With aliasing "emp" and objectName "EMPLOYEES" this returns "emp"; with aliasing null it
		// returns "EMPLOYEES".
		return aliasing != null? aliasing: objectName;
	}
	
	/**
	 * Returns the raw setting, which may be null, unlike alias().
	 */
	@Override
	public String aliasing() {
		return aliasing;
	}
	
	@Override
	public Iterable<String> allowedOrigins() {
		return metadata.allowedOrigins();
	}

	@Override
	public ResourceHandlerContent content() {
		return metadata.content();
	}

	@Override
	public String describedBy() {
		return metadata.describedBy();
	}

	@Override
	public boolean editable() {
		return metadata.editable();
	}

	/**
	 * Requires the exact same class, so a subclass instance is never equal; each of the four
	 * fields is compared with a null-aware check.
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
		final JDBCObjectGeneratorMetadataImpl other = (JDBCObjectGeneratorMetadataImpl) obj;
		if (aliasing == null) {
			if (other.aliasing != null) {
				return false;
			}
		} else if (!aliasing.equals(other.aliasing)) {
			return false;
		}
		if (metadata == null) {
			if (other.metadata != null) {
				return false;
			}
		} else if (!metadata.equals(other.metadata)) {
			return false;
		}
		if (objectName == null) {
			if (other.objectName != null) {
				return false;
			}
		} else if (!objectName.equals(other.objectName)) {
			return false;
		}
		if (objectType == null) {
			if (other.objectType != null) {
				return false;
			}
		} else if (!objectType.equals(other.objectType)) {
			return false;
		}
		return true;
	}

	@Override
	public String etag() {
		return metadata.etag();
	}

	/**
	 * Resolves the component's alias through the wrapped metadata; this object's own aliasing
	 * field plays no part.
	 */
	@Override
	public String getAlias(final Aliasable component) {
		return metadata.getAlias(component);
	}

	/**
	 * Combines the same four fields equals compares, so equal instances share a hash; the field
	 * order differs from equals, which does not matter for the contract.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (objectType == null? 0: objectType.hashCode());
		result = prime * result + (objectName == null? 0: objectName.hashCode());
		result = prime * result + (aliasing == null? 0: aliasing.hashCode());
		result = prime * result + (metadata == null? 0: metadata.hashCode());
		return result;
	}

	@Override
	public boolean hasMetadata() {
		return metadata.hasMetadata();
	}

	@Override
	public Set<String> ignoredFields() {
		return metadata.ignoredFields();
	}

	@Override
	public boolean includeKeyFields() {
		return metadata.includeKeyFields();
	}

	@Override
	public Set<String> keyFields() {
		return metadata.keyFields();
	}

	@Override
	public Iterable<? extends JDBCObjectGeneratorMember> members() {
		// Plain object metadata exposes no members, so an empty immutable set is returned on every
		// call.
		return Immutables.sets().empty();
	}

	@Override
	public Builder modify() {
		// Seeding from metadata.modify() carries the shared settings over; the three object fields
		// are then copied so the result can rebuild an equal instance if nothing is changed.
		return new Builder(metadata.modify())
			.objectName(objectName)
			.objectType(objectType)
			.aliasing(aliasing);
	}
	
	@Override
	public String objectName() {
		return objectName;
	}
	
	@Override
	public JDBCObjectType objectType() {
		return objectType;
	}
	
	@Override
	public PaginationMetadata pagination() {
		return metadata.pagination();
	}

	@Override
    public Iterable<ResourceGeneratorParameter> parameters() {
        return metadata.parameters();
    }

	@Override
	public RoutePattern pattern() {
		return metadata.pattern();
	}

	@Override
	public String resourceBundle() {
		return metadata.resourceBundle();
	}
	
	@Override
	public String sourceType() {
	    return metadata.sourceType();
	}
	
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("JDBCObjectGeneratorMetadataImpl [metadata=");
		builder.append(metadata);
		builder.append(", objectType=");
		builder.append(objectType);
		builder.append(", objectName=");
		builder.append(objectName);
		builder.append(", aliasing=");
		builder.append(aliasing);
		builder.append("]");
		return builder.toString();
	}
	
	@Override
	public boolean uses(final String parameterName) {
		return metadata.uses(parameterName);
	}
	
	/**
	 * A new builder starts with objectType TABLE and with objectName and aliasing null.
	 */
	public static JDBCObjectGeneratorMetadata.Builder builder() {
		return new Builder(JDBCResourceGeneratorMetadataImpl.builder());
	}
	
	/**
	 * Chained setters return this; shared settings go straight into the wrapped builder, and only
	 * name, type and alias live here until build().
	 */
	private static class Builder implements JDBCObjectGeneratorMetadata.Builder {
		
		private String aliasing;
		private final JDBCResourceGeneratorMetadata.Builder metadata;
		private String objectName;
		/**
		 * Stays TABLE unless objectType(...) is called; passing null stores null.
		 */
		private JDBCObjectType objectType = JDBCObjectType.TABLE;
		
		Builder(final JDBCResourceGeneratorMetadata.Builder metadata) {
			super();
			this.metadata = metadata;
		}

		@Override
		public Builder add(final Iterable<ResourceGeneratorParameter> parameters) {
			metadata.add(parameters);
			return this;
		}

		@Override
		public Builder add(final ResourceGeneratorParameter parameter) {
			metadata.add(parameter);
			return this;
		}

		@Override
		public Builder aliasing(final String aliasing) {
			this.aliasing = aliasing;
			return this;
		}

		@Override
		public Builder allowedOrigins(final String... origins) {
			metadata.allowedOrigins(origins);
			return this;
		}
		
		@Override
		public JDBCObjectGeneratorMetadata build() {
			// The wrapped metadata is built at this call, and name, type and alias are copied into
			// final fields, so later setter calls on this builder do not change instances already
			// built.
			return new JDBCObjectGeneratorMetadataImpl(objectName, objectType, aliasing, metadata.build());
		}

		@Override
		public Builder content(final CharSequence content) {
			metadata.content(content);
			return this;
		}

		@Override
		public Builder content(final ResourceHandlerContent content) {
			metadata.content(content);
			return this;
		}

		@Override
		public Builder describedBy(final String describedBy) {
			metadata.describedBy(describedBy);
			return this;
		}

		@Override
		public Builder editable(final boolean editable) {
			metadata.editable(editable);
			return this;
		}

		@Override
		public Builder etag(final String etag) {
			metadata.etag(etag);
			return this;
		}

		@Override
		public Builder hasMetadata(final boolean hasMetadata) {
			metadata.hasMetadata(hasMetadata);
			return this;
		}

		@Override
		public Builder ignoredFields(final Iterable<String> ignoredFields) {
			metadata.ignoredFields(ignoredFields);
			return this;
		}

		@Override
		public Builder includeKeyFields(final boolean includeKeyFields) {
			metadata.includeKeyFields(includeKeyFields);
			return this;
		}

		@Override
		public Builder keyFields(final Iterable<String> keyFields) {
			metadata.keyFields(keyFields);
			return this;
		}	

		@Override
		public Builder objectName(final String objectName) {
			this.objectName = objectName;
			return this;
		}
		
		@Override
		public Builder objectType(final JDBCObjectType objectType) {
			this.objectType = objectType;
			return this;
		}

		@Override
		public Builder pagination(int limit, PaginationStrategy strategy) {
			metadata.pagination(limit, strategy);
			return this;
		}

		@Override
		public Builder pagination(final PaginationMetadata pagination) {
			metadata.pagination(pagination);
			return this;
		}
		
		@Override
		public Builder pattern(final RoutePattern pattern) {
			metadata.pattern(pattern);
			return this;
		}

		/**
		 * Removes a parameter by name from the wrapped builder's parameters.
		 */
		@Override
		public Builder remove(final String parameterName) {
			metadata.remove(parameterName);
			return this;
		}

		@Override
		public Builder resourceBundle(final String resourceBundle) {
			metadata.resourceBundle(resourceBundle);
			return this;
		}
		
		@Override
		public Builder sourceType(final String sourceType) {
		    metadata.sourceType(sourceType);
		    return this;
		}
		
	}
	
}
