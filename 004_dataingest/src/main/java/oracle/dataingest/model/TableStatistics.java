/*
 * Holds table statistics in two forms: the input row count and average row length as unparsed
 * strings, and the output values as a Long and an Integer. Each field stays null until set, and
 * nothing here converts the strings into the numeric values.
 */
package oracle.dataingest.model;

public class TableStatistics
{
  private String inputNumberOfRowsStr;
  private String inputAverageRowLengthStr;
  /**
   * Boxed types, so null means not yet computed, unlike a zero count.
   */
  private Long   outputNumberOfRows;
  private Integer outputAverageRowLength;

  public String getInputAverageRowLengthStr()
  {
    return inputAverageRowLengthStr;
  }

  public String getInputNumberOfRowsStr()
  {
    return inputNumberOfRowsStr;
  }

  public Integer getOutputAverageRowLength()
  {
    return outputAverageRowLength;
  }

  public Long getOutputNumberOfRows()
  {
    return outputNumberOfRows;
  }

  public void setInputAverageRowLengthStr(String inputAverageRowLengthStr)
  {
    this.inputAverageRowLengthStr = inputAverageRowLengthStr;
  }

  public void setInputNumberOfRowsStr(String inputNumberOfRowsStr)
  {
    this.inputNumberOfRowsStr = inputNumberOfRowsStr;
  }

  public void setOutputAverageRowLength(Integer outputAverageRowLength)
  {
    this.outputAverageRowLength = outputAverageRowLength;
  }

  public void setOutputNumberOfRows(Long outputNumberOfRows)
  {
    this.outputNumberOfRows = outputNumberOfRows;
  }

}
