/*
 * Checks the check-constraint rules in a JSON design document by splicing each rule into a fixed
 * ALTER TABLE ... CHECK statement and parsing it with the SQL Earley parser. getCheckConstraints
 * gathers the rules from the column and table-level arrays, getWrongCheckConstraints keeps those
 * whose statement fails the parse test, and the two public methods render that list as plain text
 * or as a JSON items array. getConstraints builds the same CHelper records from a Table model
 * instead of JSON. No state is kept between calls.
 */
package oracle.dbtools.crest.servlets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.json.JsonArray;
import javax.json.JsonObject;

import oracle.dbtools.common.util.Text;
import oracle.dbtools.crest.model.design.constraint.TableLevelConstraint;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.plsql.SqlEarley;

public class CheckConstraintValidator {

	// key for table check constraints
	// contains: rule - check rule
	private static final String TABLE_CHECK_CONSTRAINTS_KEY = "tableCheckConstraints";
	/**
	 * Key inside each entry of the tableCheckConstraints array.
	 */
	private static final String RULE_KEY = "rule";
	/**
	 * Key of the optional constraint name inside a column entry.
	 */
	private static final String CONSTRAINT_NAME_KEY = "constraintName";
	/**
	 * Serves two arrays: it holds the column name in a columns entry and the constraint name in a
	 * tableCheckConstraints entry.
	 */
	private static final String NAME_KEY = "name";
	/**
	 * Key of the check rule inside a column entry; entries without it are skipped.
	 */
	private static final String CONSTRAINT_VALUE_KEY = "constraintValue";
	private static final String COLUMNS_KEY = "columns";
	
	/**
	 * Grammar symbol names that isValidCheckConstraint turns into parser symbol ids with
	 * getSymbol.
	 */
	private static final String sql_statement = "sql_statement";
	private static final String constraint_clauses = "constraint_clauses";
	private static final String out_of_line_constraint = "out_of_line_constraint";

	/**
	 * Parses a sample statement that has a second statement after the check clause, prints the
	 * parse tree, and prints what isValidCheckConstraint returns for it.
	 */
	public static void main(String[] args) {
		String sql = "ALTER TABLE NEW_TABLE2\r\n" + 
				"ADD CONSTRAINT NEW_TABLE2_CHK1 CHECK \r\n" + 
				"(COLUMN1='1');drop table my_objects;)";
		SqlEarley earley = SqlEarley.getInstance();
		List<LexerToken> src = LexerToken.parse(sql);
		Matrix matrix = new Matrix(earley);
		earley.parse(src, matrix);
		ParseNode root = earley.forest(src, matrix);
		root.printTree();
	
		System.out.println("\n valid - " + isValidCheckConstraint(sql));
		
	}
	
	/**
	 * Returns true only when the parse tree has exactly one sql_statement node and at most one
	 * constraint_clauses and one out_of_line_constraint node. A rule that closes the parenthesis
	 * early and appends another statement yields a second sql_statement node, so the method
	 * returns false. It also returns false for a null root or no statement node.
	 */
	static boolean isValidCheckConstraint(String sql) {
		SqlEarley earley = SqlEarley.getInstance();
		List<LexerToken> src = LexerToken.parse(sql);
		Matrix matrix = new Matrix(earley);
		int sql_st = earley.getSymbol(sql_statement);
		int constr_st = earley.getSymbol(constraint_clauses);
		int out_ofLine_st = earley.getSymbol(out_of_line_constraint);
		try {
			earley.parse(src, matrix);
			ParseNode root = earley.forest(src, matrix);
			
			if(null != root) {
				int st_count = 0, out_count = 0, constr_count = 0;
				for(ParseNode n : root.descendants()) {
					// Because of the else-if chain, a node that contains the statement symbol is
					// counted only as a statement and never as a constraint node.
					if(n.contains(sql_st)) {
						st_count++;
						if(st_count > 1) return false;
					}else if(n.contains(constr_st)) {
						constr_count++;
						if(constr_count > 1) return false;
					}else if(n.contains(out_ofLine_st)) {
						out_count++;
						if(out_count > 1) return false;
					}
				}
				if(st_count == 1) return true;
			}
		}catch(StackOverflowError e) {
			return false;
		}
		return false;
	}
	
    /**
     * Returns an empty string when every rule parses. Otherwise the header comes once, before the
     * first entry; with two bad rules the result is the header followed by two lines of the form
     * name = N , rule = R.
     */
    public static String getWrongCheckConstraintsAsText(JsonObject jdoc){
    	String res = "";
    	List<CHelper> list = getWrongCheckConstraints(jdoc);
    	for(CHelper ch : list){
    		if(res.isEmpty()) {
        		res = "Error in check constraints:\n";
        		res += "\nname = "+ ch.name+" , rule = "+ch.rule;
    		}else {
        		res += "\nname = "+ ch.name+" , rule = "+ch.rule;
    		}
    	}
      	return res;
    }
    
    /**
     * Returns an empty string, not an empty items array, when there are no errors. Names and rules
     * are JSON-escaped before they are concatenated into the output.
     */
    public static String getWrongCheckConstraintsAsJSON(JsonObject jdoc){
    	String res = "";
    	List<CHelper> list = getWrongCheckConstraints(jdoc);
    	if(list.size() > 0) {
    		res = "{\"items\":[\n";
    		int count = 0;
    		for(CHelper ch : list){
    			// Writes a comma before every object except the first, so the items array stays
    			// valid JSON.
    			if(count == 0) res += "{";
    			else res += "\n,{";
       			String err = "Error in check constraint: name = "+ ch.name+" , rule = "+ch.rule;
    			String statement =" constraint name = "+ ch.name+" , rule = "+ch.rule;
    			// Only column-level rules have a columnName, so only they get the column prefix;
    			// table-level entries start with the constraint name.
    			if(ch.columnName != null) statement = "column = " +ch.columnName + statement;
       			res += "\"response\":["+Text.quoteAsJSONValue(err)+"],\n";
       			res += "\"statementText\":"+Text.quoteAsJSONValue(statement)+",\n";
       			res += "\"errorCode\":-1\n";
    			res += "}";
    			count++;
        	}
         	res += "]}";
    	}
    	return res;
    }

    
    /**
     * Fixed prefix that wraps each rule. The rule COLUMN1 > 0 becomes ALTER TABLE NEW_TABLE2 ADD
     * CONSTRAINT NEW_TABLE2_CHK1 CHECK (COLUMN1 > 0), so the real table and constraint names never
     * affect the parse.
     */
    static String ALTER_TABLE = "ALTER TABLE NEW_TABLE2 ADD CONSTRAINT NEW_TABLE2_CHK1 CHECK (";
    @SuppressWarnings("null")
	static List<CHelper> getWrongCheckConstraints(JsonObject jdoc){
    	List<CHelper> list = new ArrayList<>();
        List<CHelper>checks = getCheckConstraints(jdoc);
        for(CHelper ch : checks) {
        	String statement = ALTER_TABLE + ch.rule+")";
        	if(!isValidCheckConstraint(statement)) {
        		list.add(ch);
        	}
        }
		return list;
    }
    
    /**
     * Builds the rule list from a Table model. Column checks come first, using each check's
     * implementation for the storage design's RDBMS type. Table-level check constraints follow.
     * Empty rules are dropped, and an empty or missing name keeps the default empty name.
     */
    static List<CHelper> getConstraints(Table table, StorageDesign sd){
        List<CHelper>list = new ArrayList<>();
    	for(Iterator it = table.getElementsCollection().iterator();it.hasNext();){
			Column col = (Column)it.next();
			if(col.getCheck() != null){
				String rule = col.getCheck().getImplementation(sd.getRDBMSType()).trim();
				String name = col.getConstraintName();
				if(rule != null && !rule.isEmpty()){
					CHelper ch = new CHelper();
					ch.rule = rule;
					if(name != null && !name.isEmpty()){
						ch.name = name;
					}
					list.add(ch);
				}
			}
		}
		
		for(Iterator it = table.getCheckConstraints().iterator();it.hasNext();){
			TableLevelConstraint tc = (TableLevelConstraint)it.next();
			String rule = tc.getRule().trim();
			String name = tc.getName();
			if(rule != null && !rule.isEmpty()){
				CHelper ch = new CHelper();
				ch.rule = rule;
				if(name != null && !name.isEmpty()){
					ch.name = name;
				}
				list.add(ch);
			}
		}
		return list;
    }

    /**
     * Reads rules from the columns array (constraintValue, name, constraintName) and then from
     * tableCheckConstraints (rule, name). A missing array is skipped, and an empty rule is
     * ignored. Every column entry that has a rule must also have a string name, because getString
     * throws when the key is absent.
     */
    static List<CHelper> getCheckConstraints(JsonObject jdoc){
        List<CHelper>list = new ArrayList<>();
        JsonArray ja = jdoc.getJsonArray(COLUMNS_KEY);
        if( ja != null){
            for(int i = 0;i<ja.size();i++){
                JsonObject job = ja.getJsonObject(i);
                if(job.containsKey(CONSTRAINT_VALUE_KEY)){
                    String rule = job.getString(CONSTRAINT_VALUE_KEY);
                    if(rule != null && !rule.isEmpty()){
                        CHelper ch = new CHelper();
                        ch.columnName = job.getString(NAME_KEY);
                        ch.rule = rule;
                        if(job.containsKey(CONSTRAINT_NAME_KEY)){
                        	 String name = job.getString(CONSTRAINT_NAME_KEY);
                            if(name != null && !name.isEmpty()){
                                ch.name = name;
                            }
                        }
                        list.add(ch);
                    }
                }
            }
        }

        ja = jdoc.getJsonArray(TABLE_CHECK_CONSTRAINTS_KEY);
        if( ja != null){
            for(int i = 0;i<ja.size();i++){
                JsonObject job = ja.getJsonObject(i);
                if(job.containsKey(RULE_KEY)){
                    String rule = job.getString(RULE_KEY);
                    if(rule != null && !rule.isEmpty()){
                        CHelper ch = new CHelper();
                        ch.rule = rule;
                        if(job.containsKey(NAME_KEY)){
                            String name = job.getString(NAME_KEY);
                            if(name != null && !name.isEmpty()){
                                ch.name = name;
                            }
                        }
                        list.add(ch);
                    }
                }
            }
        }
        return list;

    }
    

    /**
     * One rule to check. name defaults to an empty string, so an unnamed rule prints as name =  ,.
     * columnName stays null for table-level rules.
     */
    public static class CHelper{
        public String name ="";
        public String rule;
        public String columnName;
     }

}
