/* Stand-in for the maker's data modeler relational column: name, data type, default, optionality, key and check. */
package oracle.dbtools.crest.model.design.relational;

import oracle.dbtools.crest.model.design.constraint.CheckConstraint;

/**
 * A column of a relational table.
 */
public class Column {

    private final String name;
    private String dataType;
    private Integer length;
    private Integer scale;
    private boolean mandatory;
    private boolean primaryKey;
    private String defaultValue;
    private String comment;
    private CheckConstraint check;
    private String constraintName;

    public Column(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The data type, with its length (or precision) and scale where they are given. */
    public void setDataType(String dataType, Integer length, Integer scale) {
        this.dataType = dataType;
        this.length = length;
        this.scale = scale;
    }

    public String getDataType() {
        return dataType;
    }

    public Integer getLength() {
        return length;
    }

    public Integer getScale() {
        return scale;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public CheckConstraint getCheck() {
        return check;
    }

    /** The column's check rule and the name of its constraint (null for a generated one). */
    public void setCheck(CheckConstraint check, String constraintName) {
        this.check = check;
        this.constraintName = constraintName;
    }

    public String getConstraintName() {
        return constraintName;
    }
}
