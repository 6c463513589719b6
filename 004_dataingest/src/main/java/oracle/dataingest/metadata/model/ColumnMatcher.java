/*
 * Pairs source columns with target columns for a data copy. The constructor makes working copies
 * of both lists, marks each copy as a source or target, and sorts both lists by name.
 * generateSourceToTargetColumnMap then walks each source that passes the include and exclude
 * lists, takes the first target for which Column.compare returns 0, and stores the pair in a map
 * ordered by source position. Matched targets are removed from the working list, and if any target
 * left over is neither nullable nor has a default, a MissingTargetColumnMapException is thrown.
 * Both the working target list and the map persist between calls, so the method is meant to run
 * once for each instance.
 */
package oracle.dataingest.metadata.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import oracle.dataingest.model.MissingTargetColumnMapException;

public class ColumnMatcher {
  private List<Column> workingSourceColumns;
  private List<Column> workingTargetColumns;
  private List<String> includeColumnList;
  private List<String> excludeColumnList;

  public ColumnMatcher(List<Column> sourceColumns, List<Column> targetColumns,
                       Map<String, String> sourceNLSParameterValues,
                       Map<String, String> targetNLSParameterValues,
                       List<String> includeColumnList, List<String> excludeColumnList) {

    this.includeColumnList = includeColumnList;
    this.excludeColumnList = excludeColumnList;
    // Used working lists for Column compare()
    // Create working source columns

    workingSourceColumns = new ArrayList<Column>();
    for (Column sc : sourceColumns) {
      Column workingColumn =
        new Column(sc.getName(), sc.getDataType(), sc.getData_length(), sc.getChar_length(), sc.getScale(),
                   sc.getPrecision(), sc.getCharacterSemantics(), sc.getPosition(), sc.isNullable(),
                   sc.getHasDefaultValue(), sc.getExpandedByteLength());
      // The create-table flag and target name are copied from the source, so compare can apply its
      // create-table name override.
      workingColumn.setIsCreateTable(sc.getIsCreateTable());

      workingColumn.setTargetColumnName(sc.getTargetColumnName());
      workingColumn.setColumnType(Column.SOURCE_COLUMN);
      workingSourceColumns.add(workingColumn);
    }

    // Create working target columns

    workingTargetColumns = new ArrayList<Column>();
    for (Column tc : targetColumns) {
      Column workingColumn =
        new Column(tc.getName(), tc.getDataType(), tc.getData_length(), tc.getChar_length(), tc.getScale(),
                   tc.getPrecision(), tc.getCharacterSemantics(), tc.getPosition(), tc.isNullable(),
                   tc.getHasDefaultValue(), tc.getExpandedByteLength());
      // Target copies never carry a create-table override.
      workingColumn.setIsCreateTable(false);
      workingColumn.setTargetColumnName(""); // Not used.
      workingColumn.setColumnType(Column.TARGET_COLUMN);
      workingTargetColumns.add(workingColumn);
    }

    // Sort both working lists by column name
    Collections.sort(workingSourceColumns, new ColumnComparator());
    Collections.sort(workingTargetColumns, new ColumnComparator());

  }

  public SortedMap<Column, Column> generateSourceToTargetColumnMap()
    throws MissingTargetColumnMapException {

    Column targetColumnFound = null;
    for (Column srcColumn : workingSourceColumns) {
      boolean matchFound = false;
      boolean include = false;
      // An empty include list admits every source column; otherwise the name must equal one of the
      // entries, ignoring case.
      if (includeColumnList.size() > 0) {
        for (String includeColumnName : includeColumnList) {
          if (srcColumn.getName().equalsIgnoreCase(includeColumnName)) {
            include = true;
            break;
          }
        }
      } else {
        include = true;
      }
      if (!include) {
        continue;
      }
      boolean exclude = false;
      // Exclusion is checked after inclusion, so a name that appears in both lists is skipped.
      if (excludeColumnList.size() > 0) {
        for (String excludeColumnName : excludeColumnList) {
          if (srcColumn.getName().equalsIgnoreCase(excludeColumnName)) {
            exclude = true;
            break;
          }
        }
      }

      if (exclude) {
        continue;
      }

      // Targets are scanned in name order, and the first one for which compare returns 0 is taken;
      // results of -1 and 1 both just move on to the next target.
      for (Column trgColumn : workingTargetColumns) {
        int matchResult = srcColumn.compare(srcColumn, trgColumn);
        if (matchResult == 0) {
          matchFound = true;
          targetColumnFound = trgColumn;
          break;
        }
      }

      if (matchFound) {
        columnMap.put(srcColumn, targetColumnFound);
        // Removing the matched target means each target serves at most one source, and only
        // unmatched targets remain for the check below.
        workingTargetColumns.remove(targetColumnFound);
      }
    }

    // Leftover target columns must be nullable or have a default value.

    for (Column column: workingTargetColumns) {
      // The first leftover target that is not nullable and has no default stops the whole mapping
      // with an exception naming that column.
      if (column.isNullable() == false && column.getHasDefaultValue() == false) {
        // No mapping found and the column is not nullable so data ingest can not map columns and should fail.
        throw new MissingTargetColumnMapException("Exception: column " + column.getName() +
          " could not be mapped and contains a not null constraint.", column);
      }
    }

    return columnMap;
  }

  /*  
  The SortedMap orders by column position.
  */

  private SortedMap<Column, Column> columnMap = new TreeMap<Column, Column>(new Comparator<Column>() {
      @Override
      public int compare(Column Column1, Column Column2) {
        // Keys are ordered by source position, so two sources with the same position share one map
        // entry and the later put replaces the earlier one.
        return Column1.getPosition().compareTo(Column2.getPosition());
      }
    });

  protected static class ColumnComparator implements Comparator<Column> {
    public int compare(Column c1, Column c2) {
      // Plain String order is case-sensitive, so ABC sorts before abc.
      int result = c1.getName().compareTo(c2.getName());
      return result;
    }
  }
}
