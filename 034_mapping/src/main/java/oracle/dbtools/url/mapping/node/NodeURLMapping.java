/*
 * A URL mapping bound to the NodeMapper that cannot be changed, because modify always throws
 * UnsupportedOperationException.
 */
package oracle.dbtools.url.mapping.node;

import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.URLMappingBase;

class NodeURLMapping extends URLMappingBase {

	NodeURLMapping(NodeMapper mapper) {
		super(mapper);			
	}

	@Override
	public URLMapping.Builder modify() {
		throw new UnsupportedOperationException();
	}
		
}
