/*
 * An immutable set of six response switches is built from a Builder whose fields start as null,
 * meaning unset. The private constructor turns each null into true, so a format built with no
 * setters enables everything, and a caller only needs to set the parts it wants switched off.
 */
package oracle.dbtools.rest.script.model;

public class ResponseFormatImpl implements ResponseFormat {


    public static class Builder implements ResponseFormat.Builder {

        /**
         * Wrapper Boolean is used so that null can be told apart from an explicit false.
         */
        Boolean resultSetMetaData = null;
        Boolean statementInformation = null;
        Boolean statementText = null;
        Boolean binds = null;
        Boolean response = null;
        Boolean result = null;

        @Override
        public ResponseFormat build() {
            // Every build() call snapshots the current builder fields into a new instance; later
            // setter calls do not affect formats already built.
            return new ResponseFormatImpl(this);
        }

        @Override
        public Builder setResultSetMetaData(Boolean processResultSetMetaData) {
            // Passing null here undoes an earlier call, because build() then falls back to true.
            this.resultSetMetaData = processResultSetMetaData;
            return this;
        }

        @Override
        public Builder setStatementInformation(Boolean processStatementInformation) {
            this.statementInformation = processStatementInformation;
            return this;
        }

        @Override
        public Builder setStatementText(Boolean processStatementText) {
            this.statementText = processStatementText;
            return this;
        }

        @Override
        public Builder setBinds(Boolean processBinds) {
            this.binds = processBinds;
            return this;
        }

        @Override
        public Builder setResponse(Boolean processResponse) {
            this.response = processResponse;
            return this;
        }

        @Override
        public Builder setResult(Boolean processResult) {
            this.result = processResult;
            return this;
        }

    }

    /**
     * These are primitive fields, so the getters never return null once the object is built.
     */
    private final boolean resultSetMetaData;
    private final boolean statementInformation;
    private final boolean statementText;
    private final boolean binds;
    private final boolean response;
    private final boolean result;

    private ResponseFormatImpl(Builder builder){

        // Example: a builder with only setBinds(false) yields binds false and the other five
        // switches true.
        resultSetMetaData = (builder.resultSetMetaData != null) ? builder.resultSetMetaData : true;
        statementInformation = (builder.statementInformation != null) ? builder.statementInformation : true;
        statementText = (builder.statementText != null) ? builder.statementText : true;
        binds = (builder.binds != null) ? builder.binds : true;
        response = (builder.response != null) ? builder.response : true;
        result = (builder.result != null) ? builder.result : true;

    }

    @Override
    public boolean getResultSetMetaData() {
        return resultSetMetaData;
    }

    @Override
    public boolean getStatementInformation() {
        return statementInformation;
    }

    @Override
    public boolean getStatementText() {
        return statementText;
    }

    @Override
    public boolean getBinds() {
        return binds;
    }

    @Override
    public boolean getResponse() {
        return response;
    }

    @Override
    public boolean getResult() {
        return result;
    }

}
