/*
 * Turns a char array into a String, passing a null array through as null.
 */
package oracle.dbtools.dbapi.dba.pdb.utils;

public class CharUtils {
	public static String chrAtoString(char[] obj) {
		 String str;
		 if (obj != null) {
		      str = String.valueOf(obj);
		 }
		 else {
			 str = null;
		  }
		        
		 return str;
	}
}
