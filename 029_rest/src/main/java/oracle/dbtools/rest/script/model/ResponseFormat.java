/*
 * Six on/off switches for what a statement response includes (result set metadata, statement
 * information and text, binds, response and result), set through a builder whose setters take
 * nullable Boolean values.
 */
package oracle.dbtools.rest.script.model;

public interface ResponseFormat {
    boolean getResultSetMetaData();
    boolean getStatementInformation();
    boolean getStatementText();
    boolean getBinds();
    boolean getResponse();
    boolean getResult();

    interface Builder {
        ResponseFormat build();
        Builder setResultSetMetaData(Boolean processResultSetMetaData);
        Builder setStatementInformation(Boolean processStatementInformation);
        Builder setStatementText(Boolean processStatementText);
        Builder setBinds(Boolean processBinds);
        Builder setResponse(Boolean processResponse);
        Builder setResult(Boolean processResult);
    }
}
