package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.util.Collections;
import java.util.Set;

import oracle.dbtools.common.util.Arrays;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Schema kinds by ORDS and APEX content; the capability checks below all derive from this kind.
 */
public enum SchemaType implements MaybeInjectable {
	
	/* Apex schema, no key store on database side */
	APEX
	/* ORDS schema, has its own key store on database side */
	,ORDS
	/* ORDS schema, has its own key store on database side and is an APEX schema and they share the key store */
	,ORDS_AND_APEX
	/* Not recognized as any kind of schema */
	,UNKNOWN
	;
	
	public boolean hasOwnCryptoKeys() {
		return this == ORDS || this == ORDS_AND_APEX;
	}
	
	public boolean hasPLSQLGateway() {
	  return this == APEX || this == ORDS_AND_APEX;
	}
	
	/**
	 * Reports whether the represented schema offers a means of resolving the names of its
	 *   corresponding tenants. For APEX, that's the WORKSPACE_ID associated to its workspaces.
	 *   ORDS-only schemas do not share this concept.
	 * 
	 * @return <code>true</code> when this schema defines a mechanism for resolving workspace identifiers or names; <code>false</code> otherwise.
	 */
	public boolean hasTenantIdentifier() {
	  return this == APEX || this == ORDS_AND_APEX;
	}

	private static final Set<TypeQualifier<Connection>> APEX_SCHEMA = Arrays.<TypeQualifier<Connection>>asSet(
			NamedConnections.NAMED_APEX_SCHEMA
	);
	private static final Set<TypeQualifier<Connection>> DO_NOT_INJECT = Collections.<TypeQualifier<Connection>>emptySet();
	private static final Set<TypeQualifier<Connection>> ORDS_AND_APEX_SCHEMA = Arrays.<TypeQualifier<Connection>>asSet(
			NamedConnections.CONNECTION, NamedConnections.NAMED_APEX_SCHEMA, NamedConnections.NAMED_ORDS_ENABLED
	);
	private static final Set<TypeQualifier<Connection>> ORDS_ENABLED = Arrays.<TypeQualifier<Connection>>asSet(
			NamedConnections.CONNECTION, NamedConnections.NAMED_ORDS_ENABLED
	);
	
	/**
	 * ORDS-enabled kinds also inject the plain Connection; APEX alone injects only the named APEX
	 * schema connection.
	 */
	@Override public Set<TypeQualifier<Connection>> injectionConstraints() {
		final Set<TypeQualifier<Connection>> constraints;
		
		 switch (this) {
		   case ORDS_AND_APEX:
			   constraints = ORDS_AND_APEX_SCHEMA;
	
			   break;
		   
		   case ORDS:
		     constraints = ORDS_ENABLED;
		     
		     break;
		   
		   case APEX:
			   constraints = APEX_SCHEMA;
			   
			   break;
			   
			 default:
				 constraints = DO_NOT_INJECT;
				
				 break;
		 }
		 
		 return constraints;
	}
	
	@Override public boolean injectsConnection() {
		return this != UNKNOWN;
	}

	public boolean isOrdsEnabled() {
		return (this == ORDS) || (this == ORDS_AND_APEX);
	}
	
	/**
	 * APEX has no key store of its own yet still requires crypto keys, so this differs from
	 * hasOwnCryptoKeys.
	 */
	public boolean requiresCryptoKeys() {
	  return this != UNKNOWN;
	}
	
	/**
	 * UNKNOWN has no stored form and throws IllegalStateException.
	 */
	public String value() {
		String value;
		
		switch (this) {
			case ORDS:
				value = "ORDS";
				
				break;
			
			case APEX:
				value = "APEX";
				
				break;
				
			case ORDS_AND_APEX:
				value = "BOTH";
				
				break;
				
			default:
				throw new IllegalStateException();
		}
		
		return value;
	}
	
	/**
	 * @param text A string representation of an SchemaType instance.
	 * @throws IllegalArgumentException When <var>text</var> would otherwise not represent a valid SchemaType instance.
	 * @return The parsed schema type if one occurred in <var>text</var>; otherwise the schema type appropriate for when no text was parsed.
	 */
	public static SchemaType value(final String text) {
		// Accepts "ORDS_AND_APEX" as well as the stored "BOTH"; only null maps to UNKNOWN, and the
		// match is case-sensitive.
		SchemaType value;
		
		if (text == null) {
			value = UNKNOWN;
		} else if (text.equals("ORDS")) {
			value = ORDS;
		} else if (text.equals("APEX")) {
			value = APEX;
		} else if (text.equals("BOTH") || text.equals("ORDS_AND_APEX")) {
			value = ORDS_AND_APEX;
		} else {
			throw new IllegalArgumentException(text);
		}
		
		return value;
	}

}
