/*
 * A checked exception that carries the Column lacking a target mapping, which handlers read back
 * with getColumn. The no-argument form has an empty message and a null column.
 */
package oracle.dataingest.model;

import oracle.dataingest.metadata.model.Column;

public class MissingTargetColumnMapException extends Exception
{
  private final Column column;
  private final static long serialVersionUID = 1L;

  public MissingTargetColumnMapException()
  {
    this("", null);
  }

  public MissingTargetColumnMapException(String message, Column column)
  {
    super(message);
    this.column = column;
  }

  public Column getColumn() {
    return column;
  }

}
