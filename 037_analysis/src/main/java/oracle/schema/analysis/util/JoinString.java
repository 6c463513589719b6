package oracle.schema.analysis.util;

public class JoinString {
    private String table1;
    private String column1;
    private String table2;
    private String column2;
    private String join;
    
    /**
     * parse a join string of the form table1.column1=table2.column2 (names may be double quoted)
     * @param join 
     */
    public JoinString(String join) {
        // The second side is parsed first, from the end of the string, because quoted names may
        // themselves contain '.' or '='.
        this.join=join;
        int loc=join.lastIndexOf(".");
        // For a quoted column2, the split point is the '.' just before the column's opening quote.
        if(join.endsWith("\""))
            loc = join.substring(0,join.length()-1).lastIndexOf("\"")-1;
        int loc2=join.lastIndexOf("=");
        // For a quoted table2, loc2 is moved to the '=' just before the table's opening quote.
        if(join.substring(0,loc).endsWith("\""))
            loc2 = join.substring(0,loc-1).lastIndexOf("\"")-1;
        column2 = join.substring(loc+1);
        table2 = join.substring(loc2+1, loc);
        loc=join.indexOf(".");
        // For a quoted table1, the split point is the '.' just after its closing quote; e.g.
        // "\"A.B\".C=T.D" gives table1 "\"A.B\"".
        if (join.startsWith("\""))
            loc = join.substring(1,loc2).indexOf("\"") + 2;
        column1= join.substring(loc+1, loc2);
        table1 = join.substring(0,loc);
    }

    /**
     * create join col
     * @param table1
     * @param column1
     * @param table2
     * @param column2 
     */
    public JoinString(String table1, String column1, String table2, String column2) {
        this.table1=SQLOperations.addDoubleQuoteForOracle(table1);
        this.column1=SQLOperations.addDoubleQuoteForOracle(column1);
        this.table2=SQLOperations.addDoubleQuoteForOracle(table2);
        this.column2=SQLOperations.addDoubleQuoteForOracle(column2);
        // The names are stored after quoting by SQLOperations.addDoubleQuoteForOracle, and join is
        // built from the stored names.
        join = this.table1+"."+this.column1+"="+this.table2+"."+this.column2;
    }

    /**
     * static method to get table 1 . col 1
     * @param join
     * @return 
     */    
    public static String  getTableColumn1(String join) {
        // Each static helper parses the whole string again; a string with no '.' makes substring
        // throw.
        JoinString js = new JoinString(join); 
        return js.table1+"."+js.column1;        
    }

    /**
     * static method to get table 1
     * @param join
     * @return 
     */    
    public static String  getTable1(String join) {
        JoinString js = new JoinString(join); 
        return js.table1;
    }


    /**
     * static method to get  col 1
     * @param join
     * @return 
     */    
    public static String  getColumn1(String join) {
        JoinString js = new JoinString(join); 
        return js.column1;        
    }    

    /**
     * static method to get table 2 . col 2
     * @param join
     * @return 
     */    
    public static String  getTableColumn2(String join) {
        JoinString js = new JoinString(join); 
        return js.table2+"."+js.column2;
        
    }

    /**
     * static method get table 2
     * @param join
     * @return 
     */    
    public static String  getTable2(String join) {
        JoinString js = new JoinString(join); 
        return js.table2;
        
    }
    
    /**
     * static method to get col 2
     * @param join
     * @return 
     */    
    public static String  getColumn2(String join) {
        JoinString js = new JoinString(join); 
        return js.column2;
        
    }    
}
