/*
 * Holds the parts of an Oracle thin or MySQL JDBC connection string (user, password, server, port,
 * SID or service, wallet path and an optional table after the last ';') and rebuilds connection
 * URLs from them. The parsing constructor detects the prefix and splits off the table. It then
 * runs setUserAndPassFromJDBC and setPortServiceOrSIDFromJDBC; the second cuts its own copy of the
 * url at '@' and relies on server being non-null. The field constructor sets the parts directly
 * and leaves url null, so getJDBCURL falls back to the Oracle form. getFromJDBCString repeats the
 * same parsing in local variables and returns one part by name.
 */
package oracle.schema.analysis.util;

import oracle.schema.analysis.log.AnalysisLogger;

public class JDBCString {
    /**
     * The string given to the parsing constructor, starting at the detected prefix and still
     * holding any ';table' suffix; null after the field constructor.
     */
    private String url;
    private String server;
    private String user;
    private String pass;
    private String schema;
    private String baseTable;
    private String walletPath;
    /**
     * sid and service are kept mutually exclusive by their setters: setting one to a non-empty
     * value clears the other.
     */
    private String sid;
    private String service;
    /**
     * Stays 0 unless a ':port' part is parsed or set, and is then written as ':0' into built URLs
     * that have a server.
     */
    private int port;
    private static final String jdbcPreFix = "jdbc:";
    private static final String oracleJdbcPostFix = "oracle:thin:";
    private static final String mysqlJdbcPostFix = "mysql:";

    private static final String oracleJdbcPreFix = jdbcPreFix + oracleJdbcPostFix; //"jdbc:oracle:thin:";
    private static final String mysqlJdbcPreFix = jdbcPreFix +mysqlJdbcPostFix; //"jdbc:mysql:";
    /**
     * Starts as the Oracle prefix so objects from the field constructor count as Oracle; the
     * parsing constructor overwrites it, with the empty string when neither prefix occurs.
     */
    private String prefix = oracleJdbcPreFix;

    /**
     * create new JDBCString from input string
     * @param url  can be any of 
     *   jdbc:oracle:thin:<URL>
     *   jdbc:mysql:<URL>
     *   optionally followed by ;<table>
     */
    public JDBCString(String url) {
        // server starts empty because setPortServiceOrSIDFromJDBC calls indexOf on it even when no
        // host part is found.
        prefix = "";
        server = "";
        if (url.contains(oracleJdbcPreFix)) {
            prefix = oracleJdbcPreFix ; 
        }
        // Both checks run, so a string containing the MySQL prefix ends up MySQL even if the
        // Oracle prefix also appears.
        if (url.contains(mysqlJdbcPreFix)) {
            prefix = mysqlJdbcPreFix;             
        }
        // Text before the prefix, such as a label in a file name, is dropped; with no prefix found
        // the empty prefix matches at the start and nothing is cut.
        if(!url.startsWith(prefix))
            url= url.substring(url.indexOf(prefix));
        this.url = url;
    
        // Only a ';' after the first character starts the table; e.g.
        // '...:1521:orcl;OAV:DEMO_SALES_FACT' gives baseTable 'OAV:DEMO_SALES_FACT' and leaves the
        // connection part for the parsers below.
        int eoj = url.lastIndexOf(";");
        if (eoj > 0){
            baseTable = url.substring(eoj+1);
            url = url.substring(0,eoj);
        }
        setUserAndPassFromJDBC(url);      
        setPortServiceOrSIDFromJDBC(url);       
    }

    public JDBCString(String server, String user, String pass, String baseTable, String walletPath, 
        String sid, String service, int port) {
        this.server = server;
        this.user = user;
        this.pass = pass;
        this.baseTable = baseTable;
        this.walletPath = walletPath;
        // setService runs after setSid, so when both are non-empty the service is kept and sid is
        // cleared.
        setSid(sid);
        setService(service);
        this.port = port;
    }

    public String getWalletPath() {
        return walletPath;
    }

    public void setWalletPath(String walletPath) {
        this.walletPath = walletPath;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        // A null or empty sid leaves both sid and service unchanged.
        if(sid==null || sid.isEmpty())
            return;
        this.sid = sid;
        service=null;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        if(service==null || service.isEmpty())
            return;
        this.service = service;
        sid = null;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * get JDBC url based on mysql or oracle
     * @return
     */
    public String getJDBCURL() {
        // Only the stored url decides the flavour, so an object built with the field constructor
        // has a null url and gets the Oracle form.
        if (url != null && url.startsWith(mysqlJdbcPreFix))
            return getMysqlJDBCURL();
        else return getOracleJDBCURL();
    } 
    
    /**
     * generate ORACLE style JDBC url based on data in object
     * @return url oracle jdbc url
     */
    public String getOracleJDBCURL() {
        String url = oracleJdbcPreFix;
        if (user!=null) {
            url+=user;
            if (pass!=null)
                url+="/"+pass;
        }
        if (server !=null &&  sid!= null)
            url+="@"+server+":"+port+":"+sid;
        else if (server!=null && !server.isEmpty() &&  service !=null) 
            url+="@//"+server+":"+port+"/"+service;
        // A wallet path adds a second '@service?TNS_ADMIN=path' part after whatever host part was
        // written.
        if (walletPath != null) {
            url += "@" + service + "?TNS_ADMIN=" + walletPath;
        }
        return url;        
    }    
    
    public String getMysqlJDBCURL() {
        String url = mysqlJdbcPreFix;
        if (server !=null)
            url+="//"+server + ":" + port + "/" + service + "?";
        if (user!=null) {
            url+="user="+user;
            if (pass!=null)
                url+="&password="+pass;
        }    
        return url;
    }

    /**
     * generate JDBC url without user name and password based on JDBCString object
     * @return oracle url style without appened user and pass
     */
    public String getJDBCURLNoUserPass() {
        // The prefix set by the parsing constructor decides the output; with the field constructor
        // the prefix defaults to the Oracle prefix and the Oracle branch runs.
        String url = prefix;
        // An empty prefix, left when the parsed string had neither prefix, takes the MySQL-style
        // branch below.
        if (prefix.equals(oracleJdbcPreFix)) {
            if (server!=null && !server.isEmpty() && sid != null) 
                url += "@" + server + ":" + port + ":" + sid;
            else if (server!=null && !server.isEmpty() &&  service != null) 
                url += "@//" + server + ":" + port + "/" + service;   
            if (walletPath != null) {
                url += "@" + service + "?TNS_ADMIN=" + walletPath;
            }
        }
        else {
            url += "//" + server + ":" + port + "/" + service;
        }
        return url;
    }   
    
    public boolean isOracle() {
        // Both this test and isMysql fail when the parsing constructor found no prefix, since the
        // prefix is then empty.
        return prefix.endsWith(oracleJdbcPostFix);
    }
    
    public boolean isMysql() {
        return prefix.endsWith(mysqlJdbcPostFix);                
    }
    
    /**
     * Works on its own copy of url, cut to start at the first '@'; when no branch matches, sid,
     * service and server keep their values and port stays unchanged.
     */
    private void setPortServiceOrSIDFromJDBC(String url) {
        int loc=0;
        if (url.contains("@") && !url.startsWith("@")) {
            url = url.substring(url.indexOf("@"));
        }
        if (url.startsWith("@")) {
            if(url.startsWith("@//")) {
                // For '@//localhost:1521/orcl' the service is 'orcl' and the text between '@//'
                // and the last '/' is 'localhost:1521', which is split into host and port below.
                service = url.substring ( loc =  url.lastIndexOf("/") + 1 ); //"@//localhost:1521/orcl";
                server = url.substring(3, loc-1);
            }   
            else if(url.contains("?TNS_ADMIN=")) {
                // For '@svc?TNS_ADMIN=/path' the wallet path is everything after the first '=' and
                // the service is 'svc'; no server is set, so port keeps its value.
                walletPath = url.substring(url.indexOf("=") + 1); //"TNS_ADMIN=";
                service = url.substring(url.indexOf("@")+1, url.indexOf("?"));
            }
            else {
                // For '@dbhost.example:1521:orcl' the text after the last ':' is the SID, and the
                // text between '@' and that ':' is 'dbhost.example:1521'.
                sid = url.substring(loc = url.lastIndexOf(":")+1);
                server = url.substring(1,loc-1);
            }
        }
        else if(prefix.equals(mysqlJdbcPreFix)) {
            if (url.contains("?user=")) {
            // MySQL form '//host:3306/db?user=...': the service lies between the last '/' and the
            // last '?', and the server starts two characters past the prefix to skip '//'.
            service = url.substring ( loc =  url.lastIndexOf("/") + 1 , url.lastIndexOf("?")); 
            server = url.substring(2 + prefix.length(), loc-1);                                                    
            }
        }
 
        // A non-numeric port text makes Integer.valueOf throw NumberFormatException, which
        // propagates out of the constructor.
        int ind=server.indexOf(":");
        if(ind>0) {
            port = Integer.valueOf(server.substring(ind+1, server.length()));
            server = server.substring(0, ind);
        }
    }

    private void setUserAndPassFromJDBC(String url) {
        // Oracle form user[/pass]@...; with nothing between prefix and '@' the user becomes the
        // empty string, and the upper-case schema is set only when a password is present.
        if(url.contains("@")) {
            if(url.startsWith("@"))
                return;                 
            int shtrudel=url.indexOf("@");
            String userPass = url.substring(prefix.length(), shtrudel);
            int slash=userPass.indexOf("/");
            if (slash<=0)
                user = userPass;
            else {
                user = userPass.substring(0,slash);
                pass = userPass.substring(slash+1);
                schema = user.toUpperCase();
            }
        }
        else if(url.contains("?user=")) {
            // MySQL form ...?user=u&password=p: for 'u&password=p' the user is 'u' and the
            // password is 'p' once its 'password=' label is stripped.
            int start=url.indexOf("?user=");
            String userPass = url.substring(start + "?user=".length());
            int ampercent=userPass.indexOf("&");
            if (ampercent<=0)
                user = userPass;
            else {
                user = userPass.substring(0,ampercent);
                pass = userPass.substring(ampercent+1).replaceFirst("^password=", "");
                schema = user.toUpperCase();
            }
        }
    }

    public String getBaseTable() {
        return baseTable;
    }

    public void setBaseTable(String baseTable) {
        this.baseTable = baseTable;
    }

    /**
     * Always returns null; the parsed table is read through getBaseTable.
     */
    public String getTable() {
        return null;
    }

    public static String combineNameFromJDBCString(String filename) {
        JDBCString jObj = new JDBCString(filename);
        String table = jObj.getBaseTable();
        // Uses the table text after its first ':' and the server up to its first '.'; the sample
        // string in main gives 'JDBC_dbhost_demo_DEMO_SALES_FACT', and a string without a table
        // ends in 'null'.
        if (table != null && table.contains(":"))
            table=table.substring(table.indexOf(":")+1);
        String user = jObj.getUser();
        String server = jObj.getServer();
           if(server.contains("."))
            server=server.substring(0, server.indexOf("."));
            

        return "JDBC_" + server + "_" + user + "_" + table;
    }

    /**
     * pass values as input  file name or url
     * get one parameter user, pass, schema, url or table
     * @param get
     * @param url
     * @return  parameter value
     */
    private static String getFromJDBCString(String get, String url ) {
        // Every part starts as an empty string, so a part the string lacks comes back as "" rather
        // than null.
        String prefix ="";
        String server = "";;
        String user = "";
        String pass = "";
        String schema = "";
        String baseTable = "";
        String service ="";
        String walletPath = "";
        String sid ="";

        if (url.contains(oracleJdbcPreFix)) {
            prefix = oracleJdbcPreFix ; 
        }
        if (url.contains(mysqlJdbcPreFix)) {
            prefix = mysqlJdbcPreFix;             
        }

        if(!url.startsWith(prefix))
            url= url.substring(url.indexOf(prefix));
    
        int eoj = url.lastIndexOf(";");
        if (eoj > 0){
            baseTable = url.substring(eoj+1);
            url = url.substring(0,eoj);
        }

 
        
        if(url.contains("@")) {
            if(!url.startsWith("@")) {
                int shtrudel=url.indexOf("@");
                String userPass = url.substring(prefix.length(), shtrudel);
                int slash=userPass.indexOf("/");
                if (slash<=0)
                    user = userPass;
                else {
                    user = userPass.substring(0,slash);
                    pass = userPass.substring(slash+1);
                    schema = user.toUpperCase();
                }
            }
        }
        else if(url.contains("?user=")) {
            int start=url.indexOf("?user=");
            String userPass = url.substring(start + "?user=".length());
            int ampercent=userPass.indexOf("&");
            if (ampercent<=0)
                user = userPass;
            else {
                user = userPass.substring(0,ampercent);
                pass = userPass.substring(ampercent+1).replaceFirst("^password=", "");
                schema = user.toUpperCase();
            }
        }

        int loc=0;
        if (url.contains("@") && !url.startsWith("@")) {
            url = url.substring(url.indexOf("@"));
        }
        if (url.startsWith("@")) {
            if(url.startsWith("@//")) {
                service = url.substring ( loc =  url.lastIndexOf("/") + 1 ); //"@//localhost:1521/orcl";
                server = url.substring(3, loc-1);
            }   
            else if(url.contains("?TNS_ADMIN=")) {
                walletPath = url.substring(url.indexOf("=") + 1); //"TNS_ADMIN=";
                service = url.substring(url.indexOf("@")+1, url.indexOf("?"));
            }
            else {
                sid = url.substring(loc = url.lastIndexOf(":")+1);
                server = url.substring(1,loc-1);
            }
        }
        else if(prefix.equals(mysqlJdbcPreFix)) {
            if (url.contains("?user=")) {
            service = url.substring ( loc =  url.lastIndexOf("/") + 1 , url.lastIndexOf("?")); 
            server = url.substring(2 + prefix.length(), loc-1);                                                    
            }
        }
 
        int ind=server.indexOf(":");
        if(ind>0) {
            // port is parsed only to validate it
            Integer.valueOf(server.substring(ind+1, server.length()));
            server = server.substring(0, ind);
        }

        // Keys match ignoring case. 'url' returns the string as trimmed above, e.g.
        // '@dbhost.example:1521:orcl' for an Oracle string with '@'. Any other key returns null.
        if(get.equalsIgnoreCase("user"))
            return user;
        else if (get.equalsIgnoreCase("pass"))
            return pass;
        else if (get.equalsIgnoreCase("schema"))
            return schema;
        else if (get.equalsIgnoreCase("table"))
            return baseTable;
        else if (get.equalsIgnoreCase("service"))
            return service;
        else if (get.equalsIgnoreCase("sid"))
            return sid;
        else if (get.equalsIgnoreCase("url"))
            return url;
        else 
            return null;
    }
    
    
    /**
     * Logs the parts of a sample Oracle string; user, pass and schema come out as demo, demo and
     * DEMO.
     */
    static void main(String[] args) {
        String jdbcString = "jdbc:oracle:thin:demo/demo@dbhost.example:1521:orcl;OAV:DEMO_SALES_FACT";
        AnalysisLogger.log(jdbcString);
        AnalysisLogger.log(getFromJDBCString("user", jdbcString));
        AnalysisLogger.log("user:"+ getFromJDBCString("user", jdbcString));        
        AnalysisLogger.log("pass:"+ getFromJDBCString("pass", jdbcString));        
        AnalysisLogger.log("schema"+ getFromJDBCString("schema", jdbcString));        
        AnalysisLogger.log("url"+ getFromJDBCString("url", jdbcString));
        

    }
}
