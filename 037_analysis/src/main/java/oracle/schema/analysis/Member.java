/*
 * Named tree node holding a mutable list of children; equals(Member) compares names, treating two
 * null names as equal and a single null as unequal.
 */
package oracle.schema.analysis;

import java.util.ArrayList;
import java.util.List;

public class Member{
private String name=null;
private List <Member> members=new ArrayList<Member>();
public void setName(String name) {
			this.name = name;
	}
public List <Member> getMember() {
		return members;
}
 
public String getName() {
		return name;
}
public boolean equals(Member m)
{
if(m==null)
return false;
if((name==null)||(m.name==null))
if( name==null && m.name==null)
return true;
else
return false;
return name.equals(m.name);
}

}
