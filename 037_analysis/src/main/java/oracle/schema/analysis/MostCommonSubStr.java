/*
 * Estimates a prefix and suffix shared by most of the given names. The constructor counts, for
 * each position up to one past the average non-empty name length, how often each character occurs
 * counting from the front and from the back. The getters then extend the prefix or suffix while
 * the top character at the next position occurs in more than half of all entries, null and empty
 * ones included.
 */
package oracle.schema.analysis;

import java.util.HashMap;

public class MostCommonSubStr {
	private HashMap<Character,Integer> pre[] = null;
	private HashMap<Character,Integer> post[] = null;
	private String[] names=null;
	private int size=0;
	public MostCommonSubStr(String [] list)
	{
		names=list;
		size=getAvrageSize();
		pre= new HashMap[size];
		post= new HashMap[size];
		for(int i=0;i<size;i++)
		{
			pre[i]= new HashMap<Character,Integer>();
			post[i]= new HashMap<Character,Integer>();
		}
		for(String name : names)
		{
			int l=size;
			if((name==null)||name.isEmpty())
				continue;
			if(l>name.length())
				l=name.length();
			if(l>0)
				for(int i=0;i<l;i++)
				{
					int c=pre[i].getOrDefault(name.charAt(i), 0);
					pre[i].put(name.charAt(i), c+1);
					c=post[i].getOrDefault(name.charAt(name.length()-i-1), 0);
					post[i].put(name.charAt(name.length()-i-1), c+1);
					
				}
		}
	}
	public String getMostCommonPrefix() {

		String prefix="";
		
		for(int i=0;i<size;i++)
		{
			Integer max=0;
			Character top=' ';
			for(Character ch :pre[i].keySet())
				if(max<pre[i].get(ch)) {
					top=ch;
					max=pre[i].get(ch);
				}
			// Stops at the first position without a strict majority; e.g. with 5 names a top count
			// of 2 ends the prefix, while 3 extends it.
			if(max<=(names.length/2))
				break;
			prefix+=top;
		}
		return prefix;
	}
	public String getMostCommonPostfix() {
		String postfix="";
		
		for(int i=0;i<size;i++)
		{
			Integer max=0;
			Character top=' ';

			for(Character ch :post[i].keySet())
				if(max<post[i].get(ch)) {
					top=ch;
					max=post[i].get(ch);
				}
			if(max<=(names.length/2))
				break;
			postfix=top+postfix;
		}
		return postfix;
	}
	private int getAvrageSize() {
		int count=0;
		int avr=0;
		for(String name:names)
		{
			if((name==null)||name.isEmpty())
				continue;
			avr+=name.length();
			count++;
		}
		if(count>0)
			avr/=count;
		return avr+1;
	}
}
