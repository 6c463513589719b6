/*
 * Enumerates pool kinds and maps them to and from pool configuration file names and short tokens.
 * Three kinds carry a name suffix such as "_al". The rest have an empty suffix and cannot be
 * recognized from a file name, so parsing falls back to PLSQL. poolName and basePoolName strip
 * ".xml" and a known suffix, then apply a kind's suffix. For injection, only LOCAL, REMOTE and
 * EMBEDDED request a Connection.
 */
package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.dbtools.plugin.api.types.TypeQualifier;

public enum PoolType implements MaybeInjectable {
	
	/**
	 * The suffix is appended to a base pool name; it is empty for kinds that file names do not
	 * distinguish.
	 */
	APEX_LISTENER("_al")
	,APEX_REST_PUBLIC_USER("_rt")
	,EMBEDDED("")
	,LOCAL("")
	,ORDS_PUBLIC_USER("_pu")
	,PLSQL("")
	,REMOTE("")
	;

  /**
   * Tokens read by of(). PLSQL's "pl" has no case of its own and reaches PLSQL through the default
   * branch.
   */
  public static interface Abbreviations {

    public static final String APEX_LISTENER = "al";
    public static final String APEX_REST_PUBLIC_USER = "rt";
    public static final String EMBEDDED = "em";
    public static final String LOCAL = "lo";
    public static final String ORDS_PUBLIC_USER = "pu";
    public static final String REMOTE = "re";
    public static final String PLSQL = "pl";

  }

	private final String suffix;

	PoolType(final String suffix) {
		this.suffix = suffix;
	}
	
	/**
	 * Example: "sales_al.xml" becomes "sales_al", giving suffix "_al" and APEX_LISTENER.
	 * "sales.xml" has no underscore, so it gives PLSQL. "my_pool.xml" gives "_pool", which matches
	 * nothing, so it also gives PLSQL.
	 */
	public static final PoolType poolType(final CharSequence fileName) {
		PoolType poolType = null;
		final String name = stripFileExtension(fileName);
		
		final String suffix = suffix(name);
				
		if (suffix != null) {
			for (PoolType candidate : PoolType.values()) {
				if (candidate.suffix.isEmpty()) {
					continue;
				}
				
				if (candidate.suffix.equals(suffix)) {
					poolType = candidate;
					
					break;
				}
			}
		}
		
		// Names without a known pool suffix default to PLSQL.
		if (poolType == null) {
			poolType = PLSQL;
		}
		
		return poolType;
	}
	
	private static String stripFileExtension(final CharSequence fileName) {
		String text = fileName.toString();
		
		if (text.endsWith(FILE_EXTENSION)) {
			text = text.substring(0, text.length() - FILE_EXTENSION.length());
		}
		
		return text;
	}
	
	private static String suffix(final String name) {
		final String text;
		// Only the segment after the last underscore counts, and the returned text includes the
		// underscore.
		final int suffix = name.lastIndexOf('_');
		
		if (suffix != -1) {
		  text = name.substring(suffix);
		}
		else {
		  text = null;
		}
		
		return text;
	}
  
  /**
   * token must not be null, since switching on a null String throws NullPointerException. Unknown
   * tokens give PLSQL.
   */
  public static PoolType of(final String token) {
    PoolType poolType = PLSQL;
    
    switch (token) {
      case Abbreviations.APEX_LISTENER:
        poolType = PoolType.APEX_LISTENER;
        break;
        
      case Abbreviations.APEX_REST_PUBLIC_USER:
        poolType = PoolType.APEX_REST_PUBLIC_USER;
        break;
        
      case Abbreviations.ORDS_PUBLIC_USER:
        poolType = PoolType.ORDS_PUBLIC_USER;
        break;
        
      case Abbreviations.EMBEDDED:
        poolType = PoolType.EMBEDDED;
        break;
        
      case Abbreviations.LOCAL:
        poolType = PoolType.LOCAL;
        break;
      
      case Abbreviations.REMOTE:
        poolType = PoolType.REMOTE;
        break;
        
      default:
        poolType = PLSQL;
        break;
    }
    
    return poolType;
  }

	private static final String FILE_EXTENSION = ".xml";
	private static final Set<TypeQualifier<Connection>> DO_NOT_INJECT = Collections.emptySet();
	/**
	 * A single qualifier accepting any provided Connection.
	 */
	private static final Set<TypeQualifier<Connection>> INJECT_NON_LEGACY_POOL = new LinkedHashSet<TypeQualifier<Connection>>(
			Arrays.asList(TypeQualifier.<Connection>provides(Connection.class))
  );
  /**
   * Only the non-empty suffixes; basePoolName strips these and nothing else.
   */
  private static final List<String> SUFFIXES =
      Arrays.asList(APEX_LISTENER.suffix, APEX_REST_PUBLIC_USER.suffix, ORDS_PUBLIC_USER.suffix);

	@Override public Set<TypeQualifier<Connection>> injectionConstraints() {
		final Set<TypeQualifier<Connection>> constraints;
		
		if (this.injectsConnection()) {
			constraints = INJECT_NON_LEGACY_POOL;
		} else {
			constraints = DO_NOT_INJECT;
		}
		
		return constraints;
	}
	
	public boolean injectsConnection() {
		return ! this.isLegacy();
	}

	public boolean isLegacy() {
		// Every kind other than LOCAL, REMOTE and EMBEDDED counts as legacy and therefore injects
		// no connection.
		return (this != LOCAL) && (this != REMOTE) && (this != EMBEDDED);
	}
	
	/**
	 * Example: for APEX_LISTENER, "Sales_rt.xml" reduces to base "Sales", which gives "sales_al".
	 * Only the base part is lower-cased.
	 */
	public String poolName(final String name) {
		final String basePool = basePoolName(name);
		final StringBuilder b = new StringBuilder(name.length());
		
		b.append(basePool.toLowerCase());
		b.append(this.suffix);
		
		return b.toString();
	}
	
	public static String basePoolName(final String name) {
		String basePool = stripFileExtension(name);
		final String suffix = suffix(basePool);
		
		// A name whose last segment is not one of the three suffixes is kept whole, so "my_pool"
		// stays "my_pool". A name with no underscore yields null, which is not contained.
		if (SUFFIXES.contains(suffix)) {
			basePool = basePool.substring(0, basePool.length() - suffix.length());
		}
		
		return basePool;
	}
	
	
	
}
