/*
 * Describes where a mapped request runs: a data source identifier plus workspace id, base path,
 * crypto keys and identity domain. Changes go through modify, whose Builder setters return the
 * builder for chaining, and build then yields a new SchemaTarget.
 */
package oracle.dbtools.url.mapping.db.targets;

import java.math.BigInteger;

import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;

public interface SchemaTarget {

	static interface Builder {

		Builder apexWorkspaceIdentifier(BigInteger apexWorkspaceIdentifier);

		Builder basePath(String basePath);

		SchemaTarget build();

		Builder cryptoKeys(CryptoKeys cryptoKeys);

		Builder identityDomain(IdentityDomain identityDomain);

		Builder schema(String schema);

		Builder schemaType(SchemaType schemaType);

		Builder poolType(PoolType poolType);

	}

	BigInteger apexWorkspaceIdentifier();

	String basePath();

	CryptoKeys cryptoKeys();

	DataSourceIdentifier id();

	IdentityDomain identityDomain();

	Builder modify();

}
