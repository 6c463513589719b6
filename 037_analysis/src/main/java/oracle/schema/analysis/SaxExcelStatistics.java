/*
 * Accumulates per-row histograms from ReaderRow values: how many rows have each header field count
 * and each actual field count, the first and last row number recorded for each header count, and
 * how often each index is a row's first and last cell. The arrays are indexed by these counts or
 * indexes and double in length, filling new slots, whenever an incoming value would not fit. The
 * getters return the live arrays, which may be longer than the largest value recorded.
 */
package oracle.schema.analysis;

import java.util.Arrays;

import oracle.schema.analysis.readers.ReaderRow;

public class SaxExcelStatistics {
	private int rowCellActualCountStatistics[]=null;
	private int rowCellCountStatistics[]=null;
	private long rowCellFirstStatistics[]=null;
	private long rowCellLastStatistics[]=null;
	private int rowFirstCellStatistics[]=null;
	private int rowLastCellStatistics[]=null;	
	private int styleStatistics[]=null;
	private int styleSize=0;
	private long rowCount=0;
	private int countRows=0;
	
	
	
	public int getCountRows() {
		return countRows;
	}
	/**
	 * The first allocation of 8 slots ignores the fill value, so rowCellFirstStatistics is set to
	 * -1 here; -1 marks a header count not yet seen.
	 */
	public SaxExcelStatistics() {
		reSizeStatisticArrays();
		styleStatistics= new int[8];
		Arrays.fill(rowCellFirstStatistics, -1);
	}
	public SaxExcelStatistics(int countRows) {
		this();
		this.countRows=countRows;
		
	}
	private int[] reSizeIntArray(int[] arr,int fill) {
		int tmp[];
		int i=0;
		if((arr!=null)&&(arr.length!=0))
		{
			tmp=new int[arr.length*2];
			for(int t :arr)
				tmp[i++]=t;
			while(i<tmp.length)
				tmp[i++]=fill;
		}
		else
			tmp=new int[8];
		return tmp;
	}	

	private long[] reSizeIntArray(long[] arr,int fill) {
		long tmp[];
		int i=0;
		if((arr!=null)&&(arr.length!=0))
		{
			tmp=new long[arr.length*2];
			for(long t :arr)
				tmp[i++]=t;
			while(i<tmp.length)
				tmp[i++]=fill;
		}
		else
			tmp=new long[8];
		return tmp;
	}
	public int[] getRowFirstCellStatistics() {
		return rowFirstCellStatistics;
	}
	public int[] getRowLastCellStatistics() {
		return rowLastCellStatistics;
	}
	
	
	private void reSizeStatisticArrays() {
		rowCellActualCountStatistics=reSizeIntArray(rowCellActualCountStatistics,0);
		rowCellCountStatistics=reSizeIntArray(rowCellCountStatistics,0);
		rowCellFirstStatistics=reSizeIntArray(rowCellFirstStatistics,-1);
		rowCellLastStatistics=reSizeIntArray(rowCellLastStatistics,0);
		rowFirstCellStatistics=reSizeIntArray(rowFirstCellStatistics,0);
		rowLastCellStatistics=reSizeIntArray(rowLastCellStatistics,0);
	}
	public void addRowStatistics(ReaderRow row) {

		
		int cellCount=row.getNumberOfHeaderFields();
		int cellActualCount=row.getNumberOfFields();
		int firstCellIndex=row.getFirstCellNum();
		int lastCellIndex=row.getLastCellNum();
		long currentRow=row.getRowNum();		
		addRowStatistics(cellCount,cellActualCount,firstCellIndex,lastCellIndex,currentRow);
	}
	private void addRowStatistics(int cellCount,int cellActualCount,int firstCellIndex,int lastCellIndex, long currentRow) {
		// Keeps doubling until both the header count and the last cell index fit; e.g. cellCount
		// 20 with length 8 resizes to 16, then to 32.
		while((cellCount>=rowCellCountStatistics.length)||
				(lastCellIndex>=rowCellCountStatistics.length))
			reSizeStatisticArrays();
		
		rowCellActualCountStatistics[cellActualCount]++;
		rowCellCountStatistics[cellCount]++;
		// A negative slot means no earlier row had this header count, so the first row number is
		// kept while the last one is overwritten on each call.
		if(rowCellFirstStatistics[cellCount]<0)
			rowCellFirstStatistics[cellCount]=currentRow;
		rowCellLastStatistics[cellCount]=currentRow;
		if(rowCount<currentRow)
			rowCount=currentRow;
		// A negative first cell index is not counted.
		if(firstCellIndex>=0)		
			rowFirstCellStatistics[firstCellIndex]++;
		rowLastCellStatistics[lastCellIndex]++;		
	}
	public int[] getStyleStatistics() {
		return styleStatistics;
	}
	public int[] getRowCellCountStatistics() {
		return rowCellCountStatistics;
	}
	public int[] getRowCellActualCountStatistics() {
		return rowCellActualCountStatistics;
	}
	public long[] getRowCellFirstStatistics() {
		return rowCellFirstStatistics;
	}
	public long[] getRowCellLastStatistics() {
		return rowCellLastStatistics;
	}
	
	
}
