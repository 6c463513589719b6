/*
 * Builds a name hierarchy under one root Member and flattens it for output. add finds the parent
 * by name, creating it under the root if absent, then attaches the child, moving an existing node
 * of that name from elsewhere instead of duplicating it. Lookups ignore double quotes in names and
 * search depth-first, children before the node itself. toString, toParentChildren and
 * toStringArray walk the same structure to give an indented listing, parent-to-children pairs, or
 * leaf names.
 */
package oracle.schema.analysis;

import java.util.ArrayList;
import java.util.List;

import oracle.schema.analysis.util.Pair;

public class MemberTree {
private Member root=null;
public Member getRoot()
{
return root;
}
public MemberTree(String name) {
root=new Member();
root.setName(name);
}
public Member find(String name) throws Exception
{
return find(name,root);
}
 public Member find(String name,Member top) throws Exception {
	return find(name,top,0); 
	}

/**
 * Children are searched before top, so a deeper match wins over top itself; nesting past 256
 * levels throws instead of recursing further.
 */
public Member find(String name,Member top,int depth) throws Exception {
	if(depth>255)
		throw new Exception("Invalid hierarchy structure");
	depth++;
	Member t;
	for( Member i : top.getMember())
		if((t=find(name,i,depth))!=null)
			return t;
	if(equalStripQuotes(top.getName(),name))
		return top;
	return null;
}

private boolean equalStripQuotes(String name1, String name2) {
	if((name1==null)||(name2==null))
		return false;
	return name1.replace("\"","").equals(name2.replace("\"",""));
}

public Member add(String name, String parrent) throws Exception {
	Member par= find(parrent);
	if(par==null)
	{
		par = new Member();
		par.setName(parrent);
		root.getMember().add(par);
		}
	// A name equal to its parent only ensures the parent exists; no node is added under itself.
	if(!name.equals(parrent))
	{
		Member child = find(name, par);
		if (child == null) {
			// Not below par, so search the whole tree; a node found elsewhere is detached and
			// reattached here, keeping each name in one place.
			child = find(name);
			if(child==null) {
				child = new Member();
				child.setName(name);
			}
			else { //We have the child as a child of another member;
				disconnect( child);
			}
			par.getMember().add(child);
		}
	}
	return find(name,par);
}

public void add(ArrayList<String> names, String parrent) throws Exception {
	if(names!=null)
		for(String name : names)
		{
			if(name==null)
				continue;
			add(name, parrent);
		}
}

private boolean disconnect(Member child) {
	return disconnect(child,root);
}
private boolean disconnect(Member child,Member top) {
	List<Member> members=top.getMember();
	// contains and remove use equals(Object), which Member does not override, so only this exact
	// instance matches; the search stops at the first parent holding it.
	if(members.contains(child))
	{
		members.remove(child);
		return true;
	}			
	for(Member t:members)
		if(disconnect(child,t))
			return true;
	return false;
}


public List <Member> getMembers() {
		return root.getMember();
}



@Override
public String toString() {
	if(root==null)
		return "";
	return root.getName()+"\n"+toString(root," ");
}

private String toString(Member top,String indent) {
	String str="";
	if(top==null)
		return "";
	for(Member t :top.getMember())
	{
		if(t==null)
			continue;
		str+=indent+t.getName()+"\n"+toString(t,indent+" ");
	}
	return str;
}

/**
 * Gives top's own name with its direct child names first, then the pairs of each non-leaf
 * descendant depth-first; e.g. root->A->B yields [(root,[A]), (A,[B])]. A null top yields null.
 */
public  ArrayList<Pair<String, ArrayList<String> >> toParentChildren(Member top)
{
	ArrayList<Pair<String, ArrayList<String> >>parentChildrenLists = new  ArrayList<Pair<String, ArrayList<String> >>();
	ArrayList<String> children = new ArrayList<String>();
	if(top==null)
		return null;
	String parent = top.getName();
	for(Member t :top.getMember())
	{
		if(t==null)
			continue;
		children.add(t.getName());
		if((t.getMember()!=null) && !(t.getMember().isEmpty()))
			{
			ArrayList<Pair<String,ArrayList<String>>> parentChildrenList = 
					toParentChildren(t);
			parentChildrenLists.addAll(parentChildrenLists.size(),parentChildrenList);
			}
	}
	
	
	Pair<String,ArrayList<String>> parentChildren=
			new Pair<String,ArrayList<String>>(parent,children);
	ArrayList<Pair<String,ArrayList<String>>> parentChildrenList	=
			new ArrayList<Pair<String,ArrayList<String>>>();
	parentChildrenList.add(parentChildren);
	parentChildrenList.addAll(parentChildrenLists);
	return parentChildrenList;
	
	
}

public ArrayList<String> toStringArray(Member top) {
	ArrayList<String> array=new ArrayList<String>();
	for(Member t :top.getMember())
	{
		if(t==null)
			continue;
		if((t.getMember()!=null) && !(t.getMember().isEmpty()))
			array.addAll(toStringArray(t));
		else
			array.add(t.getName());
	}
	return array;
	
}
public ArrayList<String> toStringArray() {
	return toStringArray(root);
}


}
