/*
 * A set of name/value pairs, possibly several per name, together with its encoded text form, which
 * toString returns; Builder collects the pairs.
 */
package oracle.dbtools.auth.crypto;

import oracle.dbtools.common.builder.CanBuild;
import oracle.dbtools.common.util.MultiAssociativeArray;

public interface CryptoMessage {

	public interface Builder extends CanBuild<CryptoMessage> {

		public Builder add( String name, String value );


		public Builder add( MultiAssociativeArray<String, String> values );

	}


	public MultiAssociativeArray<String, String> payload();


	@Override
	public String toString();

}
