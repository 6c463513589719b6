/*
 * Read-only export options covering format, delimited-text layout, encoding, names, and commit and
 * compression flags; the Builder interface only builds, so values are set on a concrete builder.
 */
package oracle.dbtools.rest.script.model;

public interface ExportDetails {
    boolean header();
    String leftEnclosure();
    String rightEnclosure();
    String format();
    String lineTerminator();
    String delimiter();
    boolean separateDataFile();
    String encoding();
    String dataName();
    boolean isQuerySaved();
    String queryName();
    boolean isDeployCloud();
    String tableName();
    Number rowInterval();
    boolean isInsertCommit();
    boolean isCompressed();

    public interface Builder {
        ExportDetails build();
    }
}
