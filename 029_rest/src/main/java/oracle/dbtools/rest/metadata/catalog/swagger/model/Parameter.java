/*
 * Describes one handler parameter: its name, bind name, source, access method, type, pattern and
 * display order. Equality looks only at the identifying fields and ordering looks only at order.
 * deepCopy copies every field into a new instance, which is what Handler.deepCopy relies on to
 * build an independent map.
 */
package oracle.dbtools.rest.metadata.catalog.swagger.model;

public class Parameter implements Comparable<Parameter>{
	
	public Parameter(){
		
	}
	
	public  boolean implicit = false;
	
	public  String name;
	
	public  String bindName;
	
	public  String sourceType;
	
	public String accessMethod;
	
	public  String paramType;
	
	public String comments;
	
	public String pattern;
	
	public boolean isAutoREST = false;
	
	public Integer order = 0;
	
	@Override
	public String toString(){
		StringBuilder b = new StringBuilder();
		b.append("name: ");
		b.append(this.name);
		b.append(" bindName: ");
		b.append(this.bindName);
		b.append(" sourceType: ");
		b.append(this.sourceType);
		b.append(" accesMethod: ");
		b.append(this.accessMethod);
		b.append(" paramType: ");
		b.append(this.paramType);
		return b.toString();
	}
	
	@Override
	public boolean equals(Object o){
		if(o == null || !(o instanceof Parameter)){
			return false;
		}
		if(!(o instanceof Parameter)){
			return false;
		}
		Parameter other = (Parameter)o;
		Boolean paramTypeEquals = false;
		paramTypeEquals = (this.paramType == null && other.paramType == null) || (this.paramType != null && this.paramType.equals(other.paramType));
		
		if(this.name.equals(other.name)  && this.bindName.equals(other.bindName) && this.sourceType.equals(other.sourceType) && this.accessMethod.equals(other.accessMethod) && paramTypeEquals){
			return true;
		}
		return false;
	}

	@Override
	public int compareTo(Parameter o) {
		return this.order.compareTo(o.order);
	}
	
	public Parameter deepCopy(){
		Parameter newParameter = new Parameter();
		newParameter.comments = this.comments;
		newParameter.accessMethod = this.accessMethod;
		newParameter.bindName = this.bindName;
		newParameter.implicit = this.implicit;
		newParameter.isAutoREST = this.isAutoREST;
		newParameter.name = this.name;
		newParameter.order = this.order;
		newParameter.paramType = this.paramType;
		newParameter.pattern = this.pattern; 
		newParameter.sourceType = this.sourceType;
		
		return newParameter;
	}
}
