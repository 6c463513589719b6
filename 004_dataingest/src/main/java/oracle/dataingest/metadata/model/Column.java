/*
 * Holds one table column's dictionary attributes and the flags that data copy needs, such as a
 * create-table target name and not-null, validated and rely state. Its compare method decides
 * whether a source column can be loaded into a target column: the names and data types must be
 * equal, and then the lengths, precision and scale must be compatible for each type family. When
 * the names differ, compare instead reports how they sort, which a caller can use while it scans a
 * name-sorted target list. The reader classes fill the fields, and the matcher copies them into
 * working columns.
 */
package oracle.dataingest.metadata.model;

import java.util.Comparator;
import java.util.Objects;

/**
 * compare is not a true ordering: it returns -1 for no match, 0 when the source fits the target,
 * and 1 for keep searching. It reads only its two arguments, so callers invoke it as
 * srcColumn.compare(srcColumn, trgColumn).
 */
public class Column implements Comparator<Column> {

  public Column() {
  }

  public Column(String name) {
    this.name = name;
  }

  public Column(String name, String dataType) {
    this.name = name;
    this.dataType = dataType;
  }

  /**
   * Each argument is stored in the field of the same meaning; character_semantics is kept in
   * characterSemantics.
   */
  public Column(String name, String dataType, Integer data_length, Integer char_length, Integer scale,
                Integer precision, String character_semantics, Integer position,
                Boolean nullable, Boolean hasDefaultValue, Integer expandedByteLength) {
    this.name = name;
    this.dataType = dataType;
    this.data_length = data_length;
    this.char_length = char_length;
    this.scale = scale;
    this.precision = precision;
    this.characterSemantics = character_semantics;
    this.position = position;
    this.nullable = nullable;
    this.hasDefaultValue = hasDefaultValue;
    this.expandedByteLength = expandedByteLength;
  }

  @Override
  public int compare(Column srcColumn, Column trgColumn) {
    /* Compare used for matching a source column to a target column.
       No match = -1
       Match = 0 (source column can be mapped to the target column)
       1 = source name is not lower than target name (keep searching)
       Note: Long and Long Raw columns are never matched.
     */
    int match = 1; // Defaults to "keep searching"
    // The -1 values are placeholders; each type branch overwrites the ones it reads before
    // comparing them.
    int sourcePrecision = -1, sourceScale = -1, targetPrecision = -1, targetScale = -1, sourceDataLength = -1,
        targetDataLength = -1, sourceCharLength = -1, targetCharLength = -1;


    // For table create with a target column name set, only name and data type are compared.

    if (srcColumn.getIsCreateTable()) {
      // For a create-table source with a non-empty target name, that name alone decides the
      // result: an equal name and data type gives 0, anything else gives -1, and the name ordering
      // below is never reached.
      String targetColumnName = srcColumn.getTargetColumnName();
      if (targetColumnName == null || targetColumnName.length() <= 0) {
        // No target column name set: fall through to the regular name and data type match.
      } else if (targetColumnName.equals(trgColumn.getName()) && srcColumn.getDataType().equals(trgColumn.getDataType())) {
        match = 0;
        return match;
      } else {
        match = -1;
        return match;
      }
    }
    
    // First attempt name and data type match.
    if (srcColumn.getName().equals(trgColumn.getName()) && srcColumn.getDataType().equals(trgColumn.getDataType())) {

      // Longs and long raw columns are specifically excluded.

      String columnDataType = srcColumn.getDataType();

      // Returns match (same category) or no match

      switch (columnDataType.toUpperCase()) {

      // LONG and LONG RAW never match, even when the name and type are identical.
      case "LONG":
      case "LONG RAW":
        match = -1;
        break;
        
      // A target length that is equal to or greater than the source (precision and scale) is an (exact) number match.

      case "NUMBER":
        // A precision or scale left null (NUMBER declared without it) counts as 0, as the column
        // reader gives it.
        sourcePrecision = Objects.requireNonNullElse(srcColumn.getPrecision(), 0);
        sourceScale = Objects.requireNonNullElse(srcColumn.getScale(), 0);
        targetPrecision = Objects.requireNonNullElse(trgColumn.getPrecision(), 0);
        targetScale = Objects.requireNonNullElse(trgColumn.getScale(), 0);
        // Source NUMBER(10,2) matches target NUMBER(12,2) but not NUMBER(9,2).
        if (targetPrecision >= sourcePrecision && targetScale >= sourceScale) { // Equal precision and scale seen as match.
          match = 0;
        } else {
          match = -1;
        }
        break;

      case "VARCHAR2":
      case "CHAR":
        String srcCharSemantics = srcColumn.getCharacterSemantics();
        String trgCharSemantics = trgColumn.getCharacterSemantics();
        sourceDataLength = srcColumn.getData_length();
        targetDataLength = trgColumn.getData_length();
        sourceCharLength = srcColumn.getChar_length();
        Integer trgCharLength = trgColumn.getChar_length();
        // When the target has no char length, the source's char length is used in its place, so a
        // char-semantics comparison then passes: a source of 20 is compared with 20.
        targetCharLength = trgCharLength != null ? trgCharLength : sourceCharLength;
        // Cover all definitions that state/imply byte length (NLS_LENGTH_SEMANTICS can be BYTE and CHAR_USED can be B)

        if ((srcCharSemantics.equalsIgnoreCase(BYTE_SEMANTICS) || srcCharSemantics.equalsIgnoreCase("B"))
            && (trgCharSemantics.equalsIgnoreCase(BYTE_SEMANTICS) || trgCharSemantics.equalsIgnoreCase("B"))) {

          // When both columns use byte semantics, byte lengths are compared: VARCHAR2(10 BYTE)
          // fits VARCHAR2(12 BYTE) but not VARCHAR2(8 BYTE).
          if (targetDataLength >= sourceDataLength) {
            match = 0;
          } else {
            match = -1;
          }

        } else if ((srcCharSemantics.equalsIgnoreCase(CHAR_SEMANTICS) || srcCharSemantics.equalsIgnoreCase("C"))
                   && (trgCharSemantics.equalsIgnoreCase(CHAR_SEMANTICS) || trgCharSemantics.equalsIgnoreCase("C"))) {

          // When both columns use char semantics, character counts are compared, not bytes.
          if (targetCharLength >= sourceCharLength) {
            match = 0;
          } else {
            match = -1;
          }

        } else if ((srcCharSemantics.equalsIgnoreCase(BYTE_SEMANTICS) || srcCharSemantics.equalsIgnoreCase("B"))
                   && (trgCharSemantics.equalsIgnoreCase(CHAR_SEMANTICS) || trgCharSemantics.equalsIgnoreCase("C"))) {

          // A byte-semantics source going into a char-semantics target compares the two data
          // lengths directly.
          if (targetDataLength >= sourceDataLength) {
            match = 0;
          } else {
            match = -1;
          }

        } else {
          // Any other semantics combination: compare against the expanded byte length
          if (3 * sourceDataLength < MAX_VARCHAR2_COLUMN_LENGTH) {
            // This case is reached for a char-semantics source with a byte-semantics target, and
            // for any semantics value that is not recognised. The target needs three bytes for
            // each source unit: a source length of 100 needs a target data length of at least 300.
            if (targetDataLength >= CHAR_TO_BYTE_RATIO * sourceDataLength) {
              match = 0;
            } else {
              match = -1;
            }
          } else { // Expanded byte length exceeds the maximum VARCHAR2 length.
            // Once the tripled length reaches 32767 there is no match at all: a source length of
            // 11000 gives 33000.
            match = -1;
          }
        }
        break;

      case "NVARCHAR2":
      case "NCHAR":
        // For national character types, only character lengths are compared.
        sourceCharLength = srcColumn.getChar_length();
        targetCharLength = trgColumn.getChar_length();
        if (targetCharLength >= sourceCharLength) {
          // Expanded length is not used here.
          match = 0;
        } else {
          match = -1;
        }
        break;
        
      case "RAW":
        sourceDataLength = srcColumn.getData_length();
        targetDataLength = trgColumn.getData_length();
        // For RAW, the byte lengths are compared: a RAW(16) source fits a RAW(32) target but not a
        // RAW(8) target.
        if (targetDataLength >= sourceDataLength) {
          match = 0;
        } else {
          match = -1;
        }
        break;
        
      default:
        // Any other type, such as DATE, matches on equal name and data type alone.
        match = 0;
        break;
      }
    } else {
      // This branch is also reached when the names are equal but the types differ; then position
      // is 0 and the result stays 1. A source name that sorts before the target name gives -1, and
      // one that sorts after it gives 1.
      int position = srcColumn.getName().compareTo(trgColumn.getName());
      
      if (position < 0) {
        match = -1;
      }
    }
    return match;
  }

  @Override
  public boolean equals(Object o) {
    // The names and the data types must be equal, with null data types counting as equal to each
    // other. When both lengths are set, this column's length must not exceed the other's, so the
    // relation is one-way: a length of 10 equals a length of 20, but 20 does not equal 10.
    if (o instanceof Column) {
      Column trgColumn = (Column)o;

      return getName().equals(trgColumn.getName()) && Objects.equals(getDataType(), trgColumn.getDataType())
             && (data_length == null || trgColumn.data_length == null ? data_length == trgColumn.data_length
                 : data_length <= trgColumn.data_length);
    } else {
      return false;
    }

  }

  public Integer getChar_length() {
    return char_length;
  }

  public String getCharacterSemantics() {
    return characterSemantics;
  }

  public Integer getColumnType() {
    return columnType;
  }

  public int getData_length() {
    return data_length;
  }

  public String getDataType() {
    return dataType;
  }

  public Integer getExpandedByteLength() {
    return expandedByteLength;
  }

  public Boolean getHasDefaultValue() {
    return hasDefaultValue;
  }

  public Boolean getIsCreateTable() {
    return isCreateTable;
  }

  public String getName() {
    return name;
  }

  public Integer getPosition() {
    return position;
  }

  public Integer getPrecision() {
    return precision;
  }

  public Integer getScale() {
    return scale;
  }

  public String getTargetColumnName() {
    return targetColumnName;
  }

  @Override
  public int hashCode() {
    return name.hashCode() + dataType.hashCode() + characterSemantics.hashCode();
  }

  public Boolean isNullable() {
    return nullable;
  }

  public void setChar_length(Integer char_length) {
    this.char_length = char_length;
  }

  public void setCharacterSemantics(String varchar2_semantics) {
    this.characterSemantics = varchar2_semantics;
  }

  public void setColumnType(Integer columnType) {
    this.columnType = columnType;
  }

  public void setData_length(int size) {
    this.data_length = size;
  }

  public void setDataType(String dataType) {
    this.dataType = dataType;
  }

  public void setExpandedByteLength(Integer expandedByteLength) {
    this.expandedByteLength = expandedByteLength;
  }

  public void setHasDefaultValue(Boolean hasDefaultValue) {
    this.hasDefaultValue = hasDefaultValue;
  }

  public void setIsCreateTable(Boolean isCreateTable) {
    this.isCreateTable = isCreateTable;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setNullable(Boolean nullable) {
    this.nullable = nullable;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public void setPrecision(Integer precision) {
    this.precision = precision;
  }

  public void setScale(Integer scale) {
    this.scale = scale;
  }

  public void setTargetColumnName(String targetColumnName) {
    this.targetColumnName = targetColumnName;
  }

  public Boolean getIsRely() {
    return isRely;
  }

  public void setIsRely(Boolean isRely) {
    this.isRely = isRely;
  }

  public Boolean getIsValidated() {
    return isValidated;
  }

  public void setIsValidated(Boolean isValidated) {
    this.isValidated = isValidated;
  }

  public Boolean getIsNotNullConstraint() {
    return isNotNullConstraint;
  }

  public void setIsNotNullConstraint(Boolean isNotNullConstraint) {
    this.isNotNullConstraint = isNotNullConstraint;
  }


  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Name: ");
    builder.append(name);
    builder.append(" Data Type: ");
    builder.append(dataType);
    builder.append(" Data Length: ");
    builder.append(data_length);
    builder.append(" Char Length: ");
    builder.append(char_length);
    builder.append(" Data Scale: ");
    builder.append(scale);
    builder.append(" Data Precision: ");
    builder.append(precision);
    builder.append(" Character Semantics: ");
    builder.append(characterSemantics);
    builder.append(" Ordinal Position: ");
    builder.append(position);
    builder.append(" Nullable: ");
    builder.append(nullable);
    builder.append(" Has Default Value: ");
    builder.append(hasDefaultValue);
    builder.append(" Expanded Byte Length: ");
    builder.append(expandedByteLength);
    return builder.toString();
  }

  /**
   * Starts as SOURCE_COLUMN; ColumnMatcher sets the type explicitly on every working copy it
   * makes.
   */
  private Integer columnType = Column.SOURCE_COLUMN;
  
  // Column properties for all user_tab_columns
  private String dataType;
  private String name;
  private Integer data_length;
  private Integer char_length;
  private Integer scale;
  private Integer precision;
  private String characterSemantics;
  private Integer position;
  private Boolean nullable;
  private Boolean hasDefaultValue;
  private Integer expandedByteLength;
  /**
   * An empty targetColumnName means compare uses no create-table name override. The not-null flag
   * starts false, validated starts true and rely starts false, and TableConstraintReader applies
   * the same validated and rely defaults when it reads nulls.
   */
  private Boolean isCreateTable = false;
  private String targetColumnName = "";
  private Boolean isNotNullConstraint = false;
  private Boolean isRely = false;
  private Boolean isValidated = true;
  /**
   * Ceiling in bytes for the expanded length used in compare's mixed-semantics case.
   */
  private final static int MAX_VARCHAR2_COLUMN_LENGTH = 32767;
  /**
   * Bytes allowed for each source unit in that case.
   */
  private final static int CHAR_TO_BYTE_RATIO = 3;
  private final static String CHAR_SEMANTICS = "CHAR";
  private final static String BYTE_SEMANTICS = "BYTE";

  /**
   * These two values are the tags stored in columnType to mark a working copy as a source or a
   * target.
   */
  public final static int SOURCE_COLUMN = 1;
  public final static int TARGET_COLUMN = 2;
  
}
