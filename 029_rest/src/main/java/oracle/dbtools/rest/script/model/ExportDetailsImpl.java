/*
 * Immutable export settings are assembled from a mutable Builder: each setter stores a value or
 * null, and the private constructor, reached only through build(), replaces null with a default
 * for every option except the three names. Builder fields use wrapper types (Boolean, Number) so
 * that null can mean not set, while the built object keeps primitive booleans that can never be
 * null. The data, query and table names have no default and stay null when unset, so callers must
 * handle null from dataName(), queryName() and tableName().
 */
package oracle.dbtools.rest.script.model;

public class ExportDetailsImpl implements ExportDetails {

    //parameters with default values.
    private final String format;
    private final String lineTerminator;
    private final String leftEnclosure;
    private final String rightEnclosure;
    private final String delimiter;
    private final String encoding;
    private final String dataName;
    private final String queryName;
    private final String tableName;
    private final boolean isQuerySaved;
    private final boolean isDeployCloud;
    private final boolean isSeparateDataFile;
    private final boolean header;
    private final boolean isInsertCommit;
    private final boolean isCompressed;
    private final Number rowInterval;

    /**
     * Defaults used when a builder field is null: format CSV, delimiter comma, encoding UTF8, both
     * enclosures and the line terminator an empty string, every flag false, and rowInterval zero.
     */
    private ExportDetailsImpl(ExportDetailsImpl.Builder builder) {

        format = (builder.format != null) ? builder.format : "CSV";
        lineTerminator = (builder.lineTerminator != null) ? builder.lineTerminator : "";
        leftEnclosure = (builder.leftEnclosure != null) ? builder.leftEnclosure : "";
        rightEnclosure = (builder.rightEnclosure != null) ? builder.rightEnclosure : "";
        // The null test guards the unboxing, so a builder that never called header() yields false
        // rather than a NullPointerException.
        header = (builder.header != null) ? builder.header : false;
        delimiter = (builder.delimiter != null) ? builder.delimiter : ",";
        isSeparateDataFile = (builder.isSeparateDataFile != null) ? builder.isSeparateDataFile : false;
        encoding = (builder.encoding != null) ? builder.encoding : "UTF8";
        // Names have no fallback: a null in the builder stays null here.
        dataName = (builder.dataName != null) ? builder.dataName : null;
        isQuerySaved = (builder.isQuerySaved != null) ? builder.isQuerySaved : false;
        queryName = (builder.queryName != null) ? builder.queryName : null;
        isDeployCloud = (builder.isDeployCloud != null) ? builder.isDeployCloud : false;
        tableName = (builder.tableName != null) ? builder.tableName : null;
        isInsertCommit = (builder.isInsertCommit != null) ? builder.isInsertCommit : false;
        // The literal 0 is boxed to an Integer, so the default rowInterval() is an Integer while a
        // caller-supplied value keeps its own Number subclass; compare through intValue() or
        // longValue(), not equals() against a Long.
        rowInterval = (builder.rowInterval != null) ? builder.rowInterval : 0;
        isCompressed = (builder.isCompressed != null) ? builder.isCompressed : false;

    }

    @Override
    public boolean header() {
        return header;
    }

    @Override
    public String leftEnclosure() {
        return leftEnclosure;
    }

    @Override
    public String rightEnclosure() {
        return rightEnclosure;
    }

    @Override
    public String format() {
        return format;
    }

    @Override
    public String lineTerminator() {
        return lineTerminator;
    }

    @Override
    public String delimiter() {
        return delimiter;
    }

    @Override
    public boolean separateDataFile() {
        return isSeparateDataFile;
    }

    @Override
    public String encoding() {
        return encoding;
    }

    @Override
    public String dataName() {
        return dataName;
    }

    @Override
    public boolean isQuerySaved() {
        return isQuerySaved;
    }

    @Override
    public String queryName() {
        return queryName;
    }

    @Override
    public boolean isDeployCloud() {
        return isDeployCloud;
    }

    @Override
    public String tableName() {
        return tableName;
    }

    @Override
    public Number rowInterval() {
        return rowInterval;
    }

    @Override
    public boolean isInsertCommit() {
        return isInsertCommit;
    }

    @Override
    public boolean isCompressed() {
        return isCompressed;
    }

    /**
     * Mutable collector of export options. Its setters are declared only on this class, not on
     * ExportDetails.Builder, and each returns the builder for chaining. Passing null to a setter
     * restores that option's default at build time.
     */
    public static class Builder implements ExportDetails.Builder{
        private String format;
        private String lineTerminator;
        private String leftEnclosure;
        private String rightEnclosure;
        private String delimiter;
        private String encoding;
        private String dataName;
        private String queryName;
        private String tableName;
        private Boolean isQuerySaved;
        private Boolean isDeployCloud;
        private Boolean isSeparateDataFile;
        private Boolean header;
        private Boolean isInsertCommit;
        private Boolean isCompressed;
        /**
         * Any Number subclass is accepted and stored as given, with no range check.
         */
        private Number rowInterval;

        @Override
        public ExportDetails build() {
            // Each call builds a new, independent instance from the current field values, so one
            // builder can be adjusted and built again.
            return new ExportDetailsImpl(this);
        }

        public Builder header(Boolean header) {
            this.header = header;
            return this;
        }
        public Builder leftEnclosure(String leftEnclosure) {
            this.leftEnclosure = leftEnclosure;
            return this;
        }
        public Builder rightEnclosure(String rightEnclosure) {
            this.rightEnclosure = rightEnclosure;
            return this;
        }
        public Builder format(String format) {
            this.format = format;
            return this;
        }
        public Builder lineTerminator(String lineterminator) {
            this.lineTerminator = lineterminator;
            return this;
        }
        public Builder delimiter(String delimiter) {
            this.delimiter = delimiter;
            return this;
        }
        /**
         * This sets the value reported by separateDataFile(), stored in the field named
         * isSeparateDataFile.
         */
        public Builder separateDataFile(Boolean isSeparateDataFile) {
            this.isSeparateDataFile = isSeparateDataFile;
            return this;
        }
        public Builder encoding(String encoding) {
            this.encoding = encoding;
            return this;
        }
        public Builder dataName(String dataName) {
            this.dataName = dataName;
            return this;
        }
        public Builder isQuerySaved(Boolean isQuerySaved) {
            this.isQuerySaved = isQuerySaved;
            return this;
        }

        public Builder queryName(String queryName) {
            this.queryName = queryName;
            return this;
        }
        public Builder isDeployCloud(Boolean isDeployCloud) {
            this.isDeployCloud = isDeployCloud;
            return this;
        }
        public Builder tableName(String tableName) {
            this.tableName = tableName;
            return this;
        }
        public Builder rowInterval(Number rowInterval) {
            this.rowInterval = rowInterval;
            return this;
        }
        public Builder isInsertCommit(Boolean isInsertCommit) {
            this.isInsertCommit = isInsertCommit;
            return this;
        }
        public Builder isCompressed(Boolean isCompressed) {
            this.isCompressed = isCompressed;
            return this;
        }

    }


}
