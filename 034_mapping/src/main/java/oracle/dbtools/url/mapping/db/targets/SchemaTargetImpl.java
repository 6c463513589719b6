/*
 * Implements SchemaTarget over a wrapped DataSourceTarget, adding workspace id, base path, crypto
 * keys and identity domain in final fields. The Builder keeps those four values itself. Schema,
 * schema type and pool type are instead applied at once by rebuilding its DataSourceTarget, so the
 * order of those setter calls matters. modify seeds a fresh Builder with every current field, so
 * values not set again carry over into the next build.
 */
package oracle.dbtools.url.mapping.db.targets;

import java.math.BigInteger;

import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.HasDataSourceTarget;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;

class SchemaTargetImpl implements SchemaTarget , HasDataSourceTarget {

	static class Builder implements SchemaTarget.Builder {

		Builder(DataSourceTarget target) {
			this.target = target;
		}

		@Override
		public SchemaTargetImpl.Builder apexWorkspaceIdentifier(
				BigInteger apexWorkspaceIdentifier) {
			this.apexWorkspaceIdentifier = apexWorkspaceIdentifier;
			return this;
		}

		@Override
		public SchemaTargetImpl.Builder basePath(String basePath) {
			this.basePath = basePath;
			return this;
		}

		@Override
		public SchemaTarget build() {
			return new SchemaTargetImpl(target, apexWorkspaceIdentifier,
					cryptoKeys, basePath, identityDomain);
		}

		@Override
		public SchemaTargetImpl.Builder cryptoKeys(
				CryptoKeys cryptoKeys) {
			this.cryptoKeys = cryptoKeys;
			return this;
		}

		@Override
		public SchemaTargetImpl.Builder identityDomain(
				IdentityDomain identityDomain) {
			// Null maps to none(), and the field starts as none(), so a built target never returns
			// null from identityDomain().
			this.identityDomain = (identityDomain == null ? IdentityDomain
					.none() : identityDomain);
			return this;
		}

		@Override
		public SchemaTargetImpl.Builder poolType(PoolType poolType) {
			// Applied immediately, so a later schemaType call sees this pool type in its legacy
			// check.
			this.target = target.modify().poolType(poolType).build();
			return this;
		}

		@Override
		public SchemaTargetImpl.Builder schema(String schema) {
			this.target = target.modify().schema(schema).build();
			return this;
		}

		@Override
		public SchemaTargetImpl.Builder schemaType(SchemaType schemaType) {
			DataSourceTarget.Builder b = target.modify();
			b.schemaType(schemaType);
			// The check reads the pool type from before this call. For example, an APEX schema
			// type on a legacy pool switches the pool to APEX_REST_PUBLIC_USER, but a poolType
			// call made afterwards still overrides it.
			if (SchemaType.APEX == schemaType && target.id().poolType().isLegacy()) {
			b.poolType(PoolType.APEX_REST_PUBLIC_USER);
			}
			this.target = b.build();
			return this;
		}

		private BigInteger apexWorkspaceIdentifier;
		private String basePath;
		private CryptoKeys cryptoKeys;
		private IdentityDomain identityDomain = IdentityDomain.none();
		private DataSourceTarget target;

	}

	private final BigInteger apexWorkspaceIdentifier;
	private final String basePath;

	private final CryptoKeys cryptoKeys;

	private final IdentityDomain identityDomain;
	private final DataSourceTarget target;

	private SchemaTargetImpl(DataSourceTarget target,
			BigInteger apexWorkspaceIdentifier,
			CryptoKeys cryptoKeys, String basePath,
			IdentityDomain identityDomain) {
		this.target = target;
		this.apexWorkspaceIdentifier = apexWorkspaceIdentifier;
		this.cryptoKeys = cryptoKeys;
		this.basePath = basePath;
		this.identityDomain = identityDomain;
	}

	public BigInteger apexWorkspaceIdentifier() {
		return apexWorkspaceIdentifier;
	}

	public String basePath() {
		return basePath;
	}

	public CryptoKeys cryptoKeys() {
		return cryptoKeys;
	}

	public DataSourceIdentifier id() {
		return target.id();
	}

	public IdentityDomain identityDomain() {
		return identityDomain;
	}

	public SchemaTargetImpl.Builder modify() {
		// Crypto keys, base path and workspace id may be null and are copied as they are; the
		// target is passed whole, keeping its schema and pool settings.
		return new SchemaTargetImpl.Builder(target).cryptoKeys(cryptoKeys)
				.basePath(basePath)
				.apexWorkspaceIdentifier(apexWorkspaceIdentifier)
				.identityDomain(identityDomain);
	}

	@Override
	public DataSourceTarget target() {
		return target;
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		// Crypto keys are masked with a fixed string, so their value never appears in the text.
		b.append("metadata: cryptoKeys=").append("******")
				.append(", apexWorkspaceIdentifier=")
				.append(apexWorkspaceIdentifier).append(", identityDomain=")
				.append(identityDomain).append(", target=").append(target)
				.append("]");
		return b.toString();
	}

}
