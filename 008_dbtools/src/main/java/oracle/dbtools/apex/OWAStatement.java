/*
 * Lists the PL/SQL blocks the gateway runs, each built once as a Statement with named binds and
 * stored with its encoded text. INIT or INIT_OUT loads the CGI environment and resets the htp
 * buffer. GET_PAGE collects the generated page and reports whether a file download was requested.
 * DOWNLOAD_BLOB and DOWNLOAD_BFILE fetch that download's content. Each bind name declared in a
 * builder must match a ":name" placeholder in its SQL.
 */
package oracle.dbtools.apex;

import java.io.InputStream;
import java.io.Reader;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementsProvider;
import oracle.jdbc.OracleBfile;

public enum OWAStatement {

  DOWNLOAD_BFILE ( Statements.DOWNLOAD_BFILE_STMT ),
  DOWNLOAD_BLOB  ( Statements.DOWNLOAD_BLOB_STMT  ),
  GET_PAGE       ( Statements.GET_PAGE_STMT       ),
  INIT           ( Statements.INIT_STMT           ),
  INIT_OUT       ( Statements.INIT_OUT_STMT       );

  private OWAStatement( Statement stmt ) {
    this.stmt = stmt;
    // The encoded text is computed once per constant when the enum is initialised.
    this.text = Statement.encode( stmt );
  }

  public Statement stmt( ) {
    return this.stmt;
  }

  public String text( ) {
    return this.text;
  }

  private final Statement stmt;
  private final transient String text;

  private static final class Statements {

    /**
     * Opens the BFILE before returning it through :content, so the caller receives a readable
     * file.
     */
    private static final String DOWNLOAD_BFILE_SQL =
        "declare l_bfile bfile; " +
        "begin wpg_docload.get_download_bfile(p_bfile=>l_bfile); " +
        "dbms_lob.fileopen(l_bfile); " +
        ":content := l_bfile; " +
        "end;";

    private static final Statement DOWNLOAD_BFILE_STMT =
      StatementsProvider
        .getInstance()
          .call()
            .append( DOWNLOAD_BFILE_SQL )
            .parameter(
                "content"
              , OracleBfile.class
              , ParameterAccess.OUT )
          .build();

    private static final String DOWNLOAD_BLOB_SQL =
        "begin " +
        "wpg_docload.get_download_blob(p_blob=>:content); " +
        "end;";

    private static final Statement DOWNLOAD_BLOB_STMT =
      StatementsProvider
        .getInstance()
          .call()
            .append( DOWNLOAD_BLOB_SQL )
            .parameter(
                "content"
              , InputStream.class
              , ParameterAccess.OUT )
          .build();

    /**
     * Page lines are appended to a varchar2 buffer. When the next line would take the buffer past
     * 32766 bytes, the buffer is flushed into a temporary CLOB created on first use. Empty lines
     * are skipped. While l_buff is still null, lengthb gives null, the comparison is not true, and
     * the line is simply appended. If a CLOB was used, the remainder is flushed and :text is
     * emptied. A value_error on :text moves the buffer into the CLOB as well. :lob is null when no
     * CLOB was needed. nlns starts large so GET_PAGE is not limited, and the loop then uses the
     * count it returns.
     */
    private static final String GET_PAGE_SQL =
      "declare\n" +
      " nlns        number := 99999999999;\n" +
      " l_clob      CLOB;\n" +
      " lines       htp.htbuf_arr;\n" +
      " l_buff      varchar2(32767);\n" +
      " l_clob_init boolean:= false;\n" +
      " l_file      varchar2(5);\n" +
      " l_doc_info  varchar2(1000);\n" +
      "begin\n" +
      " OWA.GET_PAGE(lines, nlns);\n" +
      " if (nlns > 0) then\n" +
      "  for i in 1..nlns loop\n" +
      "   if (length(lines(i)) > 0) then\n" +
      "    if ((lengthb(l_buff) + lengthb(lines(i)))  > 32766) then\n" +
      "     if (NOT l_clob_init) then\n" +
      "      dbms_lob.createtemporary(l_clob, TRUE);\n" +
      "      dbms_lob.open(l_clob, dbms_lob.lob_readwrite);\n" +
      "      l_clob_init:=true;\n" +
      "     end if;\n" +
      "     dbms_lob.writeappend(l_clob,length2(l_buff),l_buff);\n"+
      "     l_buff := lines(i);\n"+
      "    else\n"+
      "     l_buff := l_buff || lines(i);\n"+
      "    end if;\n"+
      "   end if;\n"+
      "  end loop;\n" +
      " end if;\n" +
      " if (l_clob_init) then\n" +
      "  dbms_lob.writeappend(l_clob,length2(l_buff),l_buff);\n" +
      "  l_buff := '';\n"+
      " end if;\n" +
      " begin\n" +
      "  :text := l_buff;\n" +
      " exception when value_error then\n" +
      "  if (not l_clob_init) then\n" +
      "   dbms_lob.createtemporary(l_clob, true);\n" +
      "   dbms_lob.open(l_clob, dbms_lob.lob_readwrite);\n" +
      "   l_clob_init:=true;\n" +
      "  end if;\n" +
      "  dbms_lob.writeappend(l_clob,length2(l_buff),l_buff);\n" +
      " end;\n" +
      " :lob := l_clob;\n" +
      " if (wpg_docload.is_file_download) then\n" +
      "  l_file:='TRUE';\n" +
      "  wpg_docload.get_download_file(l_doc_info);\n" +
      " else\n" +
      "  l_file := 'FALSE';\n" +
      " end if;\n" +
      " :is_file := l_file;\n" +
      " :doc_info := l_doc_info;\n" +
      "end;";

    /**
     * The four OUT binds match :text, :lob, :is_file and :doc_info; is_file comes back as the
     * string 'TRUE' or 'FALSE', not a boolean.
     */
    private static final Statement GET_PAGE_STMT =
      StatementsProvider
        .getInstance()
          .call()
            .append( GET_PAGE_SQL )
            .parameter(
                "text"
              , String.class
              , ParameterAccess.OUT )
            .parameter(
                "lob"
              , Reader.class
              , ParameterAccess.OUT )
            .parameter(
                "is_file"
              , String.class
              , ParameterAccess.OUT )
            .parameter(
                "doc_info"
              , String.class
              , ParameterAccess.OUT )
          .build();

    /**
     * Passes the header names and values as owa.vc_arr arrays with their count, then resets htp
     * and sets HTBUF_LEN to 63.
     */
    private static final String INIT_SQL =
      "declare\n" +
        " nm owa.vc_arr := :header_names;\n" +
        " vl owa.vc_arr := :header_values;\n" +
      "begin\n" +
        " owa.init_cgi_env( :num_headers, nm, vl );\n" +
        " htp.init;\n" +
        " htp.HTBUF_LEN := 63;\n" +
       "end;";

    /**
     * Like INIT_SQL, but also returns the session id. It reads patch_applied from apex_release; if
     * name resolution or the query fails, the error is swallowed and :patch stays 'N'.
     */
    private static final String INIT_OUT_SQL =
       "declare\n" +
        " nm owa.vc_arr := :header_names;\n" +
        " vl owa.vc_arr := :header_values;\n" +
        " l_patch varchar2(10) := 'N'; \n" +
        " schema  VARCHAR2(30); \n" +
        " part1   VARCHAR2(30); \n" +
        " part2   VARCHAR2(30); \n" +
        " dblink  VARCHAR2(30); \n" +
        " part1_type  NUMBER(10); \n" +
        " object_num  NUMBER(10); \n" +
       "begin\n" +
        " owa.init_cgi_env( :num_headers, nm, vl );\n" +
        " htp.init;\n" +
        " htp.HTBUF_LEN := 63;\n" +
        " :sid := sys_context('USERENV','SID');\n" +
        "  declare\n" +
        "   l_sql varchar(200) := 'select patch_applied from apex_release';\n" +
        "   begin\n" +
        "    dbms_utility.name_resolve('APEX_RELEASE', 0, schema, part1, part2, dblink, part1_type, object_num);\n" +
        "    execute immediate l_sql into l_patch;\n" +
        "   exception\n" +
        "    when others then\n" +
        "     null;\n" +
        "   end;\n" +
        " :patch := l_patch;\n" +
       "end;";

    /**
     * num_headers must match the length of both arrays passed to owa.init_cgi_env.
     */
    private static final Statement INIT_STMT =
      StatementsProvider
        .getInstance()
          .call()
            .append( INIT_SQL )
            .parameter(
              "num_headers"
              , Integer.class
              , ParameterAccess.IN )
            .parameter(
              "header_names"
              , String[].class
              , ParameterAccess.IN )
            .parameter(
              "header_values"
              , String[].class
              , ParameterAccess.IN )
          .build();

    private static final Statement INIT_OUT_STMT =
     StatementsProvider
      .getInstance()
        .call()
          .append( INIT_OUT_SQL )
          .parameter(
            "num_headers"
            , Integer.class
            , ParameterAccess.IN )
          .parameter(
            "header_names"
            , String[].class
            , ParameterAccess.IN )
          .parameter(
            "header_values"
            , String[].class
            , ParameterAccess.IN )
          .parameter(
            "sid"
            , String.class
            , ParameterAccess.OUT )
          .parameter(
            "patch"
            , String.class
            , ParameterAccess.OUT )
        .build();

  }

}
