/*
 * A plain bean that pairs a source column and its data type with a target column and its type,
 * plus a flag that marks the pair as a merge key. Strings start null and the flag starts false,
 * and the setters do no checking.
 */
package oracle.dataingest.model;

public class SourceTargetColumnMapperObject
{
  private String sourceColumn;
  private String sourceDataType;
  private String targetColumn;
  private String targetDataType;
  /**
   * False until setMergeKey(true).
   */
  private boolean mergeKey;

  public String getSourceColumn()
  {
    return sourceColumn;
  }

  public String getSourceDataType()
  {
    return sourceDataType;
  }

  public String getTargetColumn()
  {
    return targetColumn;
  }

  public String getTargetDataType()
  {
    return targetDataType;
  }

  public boolean isMergeKey()
  {
    return mergeKey;
  }

  public void setMergeKey(boolean mergeKey)
  {
    this.mergeKey = mergeKey;
  }

  public void setSourceColumn(String sourceColumn)
  {
    this.sourceColumn = sourceColumn;
  }

  public void setSourceDataType(String sourceDataType)
  {
    this.sourceDataType = sourceDataType;
  }

  public void setTargetColumn(String targetColumn)
  {
    this.targetColumn = targetColumn;
  }

  public void setTargetDataType(String targetDataType)
  {
    this.targetDataType = targetDataType;
  }

}
