/*
 * Holds one handler's settings and its parameters keyed by name in a sorted map. deepCopy builds a
 * new Handler, copying the scalar fields by reference and each Parameter through
 * Parameter.deepCopy, so the copy's parameter map and its entries can be changed without touching
 * the original.
 */
package oracle.dbtools.rest.metadata.catalog.swagger.model;

import java.util.Map;
import java.util.TreeMap;

public class Handler {
	public  int id;
	public  String sourceType;
	public  String method;
	public  String mimesAllowed;
	public  Integer itemsPerPage;
	public  String source;
	public  String comments;
	public  Map<String, Parameter> parameters =  new TreeMap<String, Parameter>();
	
	public Handler deepCopy(){
		Handler newHandler = new Handler();
		newHandler.comments = this.comments;
		newHandler.id = this.id;
		newHandler.itemsPerPage = this.itemsPerPage;
		newHandler.method = this.method;
		newHandler.mimesAllowed = this.mimesAllowed;
		newHandler.source = this.source;
		newHandler.sourceType = this.sourceType;
		
		// A null or empty source map leaves the copy with its own fresh empty TreeMap rather than
		// null.
		if(this.parameters != null && this.parameters.keySet().size()>0){
			for(String param : this.parameters.keySet()){
				Parameter newParam = this.parameters.get(param).deepCopy();
				newHandler.parameters.put(param, newParam);
			}
		}
		
		return newHandler;
	}
	
}
